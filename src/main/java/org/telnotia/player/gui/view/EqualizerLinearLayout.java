package org.telnotia.player.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The cover over the equalizer controls while the equalizer is off: visible, it takes every touch,
 * so the controls beneath cannot be used.
 */
public class EqualizerLinearLayout extends LinearLayout {

    public EqualizerLinearLayout(Context context) {
        super(context);
    }

    public EqualizerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
