/*
 * A horizontal scroll container whose intercept step catches any exception thrown by the
 * superclass, prints it, and reports no interception, so the child view keeps the touch.
 */
package org.telnotia.player.gui.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class EqualizerBarLayout extends HorizontalScrollView {

	public EqualizerBarLayout(Context context) {
		super(context);
		init();
	}
	
	public EqualizerBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean res = false;
		try{
			res = super.onInterceptTouchEvent(ev);
		}catch (Exception e){
			e.printStackTrace();
		}
		return res;
	}

}
