/*
 * Plain, non-toggling setting row that uses dm_preference_view_layout. On bind it is styled the
 * same way as the check-box variant: the separator is hidden on API 18 and below, all-caps is
 * turned off where supported, and the title gets a fixed colour. Unlike the check-box variant, the
 * summary is not restyled.
 */
package org.telnotia.player.gui.preferences;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.telnotia.player.R;

public class DMPreferenceView extends Preference {
    public DMPreferenceView(Context context) {
        super(context);
        initLayout();
    }

    public DMPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public DMPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout() {
        setLayoutResource(R.layout.dm_preference_view_layout);
    }

    /**
     * Silences lint's resource-type check for this method.
     */
    @SuppressWarnings("ResourceType")
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        View separator = holder.findViewById(R.id.separator);
        if (android.os.Build.VERSION.SDK_INT <= 18) {
            separator.setVisibility(View.GONE);
        }
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            title.setAllCaps(false);
        }
        title.setTextColor(Color.parseColor("#de000000"));
    }

}
