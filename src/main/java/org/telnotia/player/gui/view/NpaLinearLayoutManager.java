package org.telnotia.player.gui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager without predictive item animations ("Npa"). The lists hand their
 * adapters new data without a matching notify call at times (setList with notify false), and
 * predictive animations would then look up positions that no longer exist.
 */
public class NpaLinearLayoutManager extends LinearLayoutManager {

    public NpaLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
