package org.telnotia.player.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The seek bar used in online video playback.
 * It ignores touch input and only displays progress.
 */
public class OnlineVideoSeekBar extends AppCompatSeekBar {
    public OnlineVideoSeekBar(Context context) {
        super(context);
    }

    public OnlineVideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineVideoSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
