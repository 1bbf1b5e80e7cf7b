/*
 * Check-box setting drawn with its own layout. Every constructor sets
 * dm_checkbox_preference_layout, and each bind restyles the title and summary and stores the row's
 * check box. Because that box ignores taps, onClick copies the preference's checked state into it
 * after the superclass toggles the value.
 */
package org.telnotia.player.gui.preferences;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.telnotia.player.R;

public class DMCheckBoxPreference extends CheckBoxPreference {
    private static String TAG = "DMCheckBoxPreference";
    private CheckBox checkBox;

    public DMCheckBoxPreference(Context context) {
        super(context);
        initLayout();
    }

    public DMCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public DMCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout() {
        setLayoutResource(R.layout.dm_checkbox_preference_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        // Kept in a field so onClick() can reach it. It stays null until the first bind.
        checkBox = (CheckBox) holder.findViewById(android.R.id.checkbox);
        // Taps go to the row, not the box, so the preference's onClick is the only place the state
        // changes.
        checkBox.setClickable(false);
        View separator = holder.findViewById(R.id.separator);
        // Hidden on API 18 and below; from API 19 up it keeps the layout's visibility.
        if (android.os.Build.VERSION.SDK_INT <= 18) {
            separator.setVisibility(View.GONE);
        }
        // setAllCaps exists from API 14, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            title.setAllCaps(false);
            summary.setAllCaps(false);
        }
        // Set on each bind, so it overrides any title colour from the layout.
        title.setTextColor(Color.parseColor("#de000000"));
    }

    @Override
    protected void onClick() {
        // The superclass flips and stores the value first, so isChecked() below already returns
        // the new state.
        super.onClick();
        // keep the custom check box in sync with the stored state
        if (isChecked()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
    }
}
