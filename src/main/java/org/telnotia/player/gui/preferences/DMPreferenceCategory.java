/*
 * Header for a group of settings with its own layout. Each constructor sets
 * layout_preference_category. Every bind turns off all-caps on the title where the API allows it,
 * then gives the title a fixed text colour.
 */
package org.telnotia.player.gui.preferences;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import org.telnotia.player.R;

public class DMPreferenceCategory extends PreferenceCategory {

    private Context context;

    public DMPreferenceCategory(Context context) {
        super(context);
        this.context = context;
        setLayoutResource(R.layout.layout_preference_category);
    }

    public DMPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setLayoutResource(R.layout.layout_preference_category);
    }

    public DMPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setLayoutResource(R.layout.layout_preference_category);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // setAllCaps exists from API 14, so older devices keep the layout's caps setting.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            title.setAllCaps(false);
        }
        // Parsed from an #AARRGGBB string on every bind, so it overrides any colour set in the
        // layout.
        title.setTextColor(Color.parseColor("#fffd4459"));
    }
}
