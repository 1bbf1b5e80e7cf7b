package org.telnotia.player.gui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The pull-to-refresh container of the media lists, declared in their layouts.
 */
public class PlayerSwipeRefreshLayout extends SwipeRefreshLayout {

    public PlayerSwipeRefreshLayout(Context context) {
        super(context);
    }

    public PlayerSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
