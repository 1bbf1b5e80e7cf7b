/*
 * Runs the equalizer screen for the Equalizer held by MediaPlayerController: a switch turns it on
 * and off, a spinner picks a preset, and one bar per band sets levels by hand. User presets live
 * in the default SharedPreferences through PreferenceStore: a name list under EQ_USER_DEFINE, plus
 * one float array of band values stored under each name. Each onStart reads the saved on/off state
 * and calls fillViews, which builds the preset list and the band bars; onStop drops the listeners
 * and bars so the next onStart can rebuild them. Switch changes and bar drags reach the screen as
 * local broadcasts handled by receiver, which stays registered from onActivityCreated to
 * onDestroy. onPause stores the on/off state, the chosen preset index and that preset's band
 * values.
 */
package org.telnotia.player.gui.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import com.player.control.MediaPlayerController;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.view.EqualizerBar;
import org.telnotia.player.gui.view.EqualizerLinearLayout;
import org.telnotia.player.interfaces.OnEqualizerBarChangeListener;
import org.telnotia.player.util.EqualizerSettings;
import org.telnotia.player.util.PreferenceStore;
import org.telnotia.player.util.Toaster;

public class EqualizerFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "EqualizerFragment";
    /**
     * Preference key for the array of user preset names; each of those names is itself a key for
     * that preset's band values.
     */
    public static final String EQ_USER_DEFINE = "eq_user_define";
    private Equalizer mEqualizer = null;
    private SwitchCompat switchButton;
    private Spinner equalizer_presets;
    private SeekBar preamp;
    /**
     * One bar per band, in band order; saveEqualizer reads levels from this list by index.
     */
    private ArrayList<EqualizerBar> barList = new ArrayList<>();
    private LinearLayout bands_layout;
    private boolean switchEnable;
    private EqualizerLinearLayout eqCover;
    private String currentPresetName;
    /**
     * Spinner position of the current pick, and an index into presetList; onPause stores it as the
     * preset.
     */
    private int currentSelection;
    private Button eqSave, eqRename;
    private ArrayAdapter<String> adapter;
    /**
     * Spinner contents, in a fixed order: system presets first, then user presets, then "Custom"
     * last, so positions line up with presetSystemList and with the stored preset index.
     */
    private ArrayList<String> presetList = new ArrayList<>();
    private ArrayList<String> userDefineList = new ArrayList<>();
    private ArrayList<String> presetSystemList = new ArrayList<>();
    /**
     * Read once, when the fragment is built; mPresetListener does nothing while this is null.
     */
    private PlaybackService mService = PlaybackService.getInstance();
    /**
     * Set when a bar drag moves the spinner to "Custom", so that selection keeps the dragged
     * levels and does not load a preset over them.
     */
    private boolean byDrag;
    private MediaPlayerController mMediaPlayerController;
    private LocalBroadcastManager broadcastManager;
    private IntentFilter intentFilter;


    /**
     * Gets the shared equalizer as soon as the fragment is created. On a null result or an
     * exception mEqualizer stays null, and fillViews then builds no views.
     */
    public EqualizerFragment() {
        try {
            mMediaPlayerController = MediaPlayerController.getInstance();
            mEqualizer = mMediaPlayerController.getEqualizer();
            if (mEqualizer == null) {
                Toaster.showToast("Equalizer can't be initialized", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from every onStart. Loads the preset names, syncs the switch and the equalizer, fills
     * the spinner and adds the band bars.
     */
    private void fillViews() {
        FragmentActivity activity = getActivity();
        if (activity == null || mEqualizer == null)
            return;

        // When the equalizer reports at least one preset, this resets presetList to the system
        // names, so the user names and "Custom" added below do not pile up over repeated onStart
        // calls.
        getEqualizerPresets();
        getUserDefine();

        // Set while no change listener is attached (onStop clears it), so restoring the saved
        // state sends no broadcast.
        switchButton.setChecked(switchEnable);
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override

            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (mMediaPlayerController != null) {
                    if (mEqualizer != null) {
                        // The equalizer is handed back to the controller before it is switched,
                        // both here and when re-enabling below.
                        mMediaPlayerController.setEqualizer(mEqualizer);
                        mEqualizer.setEnabled(isChecked);
                    }
                }
                // The receiver below keeps switchEnable, the cover and the buttons in step.
                Intent intent = new Intent("com.sample.player.gui.audio.EqualizerFragment");
                // Flag 0 tells receiver this is a switch change and not a band drag.
                intent.putExtra("action_flag", 0);
                intent.putExtra("switch_enable", isChecked);
                broadcastManager.sendBroadcast(intent);
            }
        });

        // Applies the saved state straight to the equalizer; only the enabling path hands it to
        // the controller again.
        if (switchEnable) {
            if (mMediaPlayerController != null) {
                if (mEqualizer != null) {
                    mMediaPlayerController.setEqualizer(mEqualizer);
                    mEqualizer.setEnabled(true);
                }
            }
        } else {
            if (mMediaPlayerController != null) {
                if (mEqualizer != null) {
                    mEqualizer.setEnabled(false);
                }
            }
        }

        // "Custom" is always the last entry; receiver and saveEqualizer depend on that position.
        presetList.add("Custom");

        String[] strings = new String[presetList.size()];
        // The adapter gets a copy of the list as an array, so later changes to presetList show
        // only after updatePresetList builds a new adapter.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, presetList.toArray(strings));
        equalizer_presets.setAdapter(adapter);

        int equalizer_preset_pref = EqualizerSettings.getPreset(activity);
        // The selection is delayed until the spinner has handled its new adapter. The listener is
        // attached inside the delayed task, just before the saved index is selected.
        equalizer_presets.post(new Runnable() {
            @Override
            public void run() {
                currentSelection = equalizer_preset_pref;
                // Expects the stored index to still fit presetList.
                currentPresetName = presetList.get(currentSelection);
                equalizer_presets.setOnItemSelectedListener(mPresetListener);
                equalizer_presets.setSelection(equalizer_preset_pref, false);

            }
        });


        short i;
        // Bars are added in band order, so child i of bands_layout is the bar for band i;
        // mPresetListener relies on that when it copies levels across.
        short bands = mEqualizer.getNumberOfBands();
        for (i = 0; i < bands; i++) {
            EqualizerBar equalizerBar = new EqualizerBar(getActivity(), mEqualizer, i);
            equalizerBar.setEqualizer(mEqualizer);
            // Starts from the equalizer's current level for this band, in millibels.
            equalizerBar.setValue(mEqualizer.getBandLevel(i));
            equalizerBar.setListener(new BandListener(i));
            barList.add(equalizerBar);
            bands_layout.addView(equalizerBar);
            // A weight of 1 on each bar splits the row evenly across all bands.
            equalizerBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        }
    }

    /**
     * Handles three kinds of pick: "Custom", a system preset (the first presetSystemList.size()
     * positions) or a user preset. It updates the bars, then enables or disables Save and Rename.
     */
    private final AdapterView.OnItemSelectedListener mPresetListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mService != null) {
                short bands = mEqualizer.getNumberOfBands();
                // Name and index are set before the drag check, so onPause and Rename also see a
                // "Custom" pick that came from a drag.
                currentPresetName = presetList.get(position);
                currentSelection = position;
                if (presetList.get(position).equals("Custom")) {
                    // A drag-driven "Custom" pick keeps the levels and button state as they are
                    // and clears the flag for the next pick.
                    if (byDrag) {
                        byDrag = false;
                        return;
                    }
                    // A plain pick of "Custom" applies the fixed preset index given here, then
                    // copies the new levels into the bars.
                    mEqualizer.usePreset((short) 3);
                    for (short i = 0; i < bands; i++) {
                        EqualizerBar bar = (EqualizerBar) bands_layout.getChildAt(i);
                        if (bar != null)
                            bar.setValue(mEqualizer.getBandLevel(i));
                    }
                } else if (position < presetSystemList.size()) {
                    // Since system names come first, a position below the system count is also the
                    // platform preset number.
                    mEqualizer.usePreset((short) position);
                    for (short i = 0; i < bands; i++) {
                        EqualizerBar bar = (EqualizerBar) bands_layout.getChildAt(i);
                        if (bar != null)
                            bar.setValue(mEqualizer.getBandLevel(i));
                    }
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // A user preset is read from the float array saved under its name and pushed
                    // through setValueByUser, one entry per band. For 5 bands, eqValue[0] to
                    // eqValue[4] are used, so the stored array needs at least that many entries.
                    float[] eqValue = PreferenceStore.loadFloatArray(sharedPreferences, presetList.get(position));
                    for (int i = 0; i < bands; i++) {
                        EqualizerBar bar = (EqualizerBar) bands_layout.getChildAt(i);
                        if (bar != null) {
                            bar.setValueByUser(eqValue[i]);
                        }
                    }
                }

                // Save and Rename are on only for names not in the system list, such as user
                // presets and "Custom". The check below then turns Rename off again for "Custom",
                // so it can be saved as a new preset but not renamed.
                if (presetSystemList.indexOf(presetList.get(position)) == -1) {
                    eqSave.setClickable(true);
                    eqSave.setBackgroundResource(R.drawable.dm_round_rect_bg);
                    eqRename.setClickable(true);
                    eqRename.setBackgroundResource(R.drawable.dm_round_rect_bg);
                } else {
                    eqSave.setClickable(false);
                    eqRename.setClickable(false);
                    eqSave.setBackgroundResource(R.drawable.dm_round_rect_bg_inactive);
                    eqRename.setBackgroundResource(R.drawable.dm_round_rect_bg_inactive);

                }
                if ("Custom".equalsIgnoreCase(currentPresetName)) {
                    eqRename.setClickable(false);
                    eqRename.setBackgroundResource(R.drawable.dm_round_rect_bg_inactive);
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Fills presetSystemList from the equalizer, in preset-number order, and resets presetList to
     * a copy of it. If the count is zero or the query throws, both lists keep their old contents.
     */
    private void getEqualizerPresets() {
        if (mEqualizer != null) {
            short presets;
            try {
                presets = mEqualizer.getNumberOfPresets();
                if (presets <= 0) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            presetSystemList.clear();
            for (short i = 0; i < presets; i++) {
                String preset = mEqualizer.getPresetName(i);
                presetSystemList.add(preset);
            }
            presetList.clear();
            presetList.addAll(presetSystemList);

        }

    }

    /**
     * Appends the saved user preset names to presetList in their stored order. Call it after
     * getEqualizerPresets so they follow the system names. If nothing is stored, userDefineList
     * keeps its old contents and nothing is appended.
     */
    private void getUserDefine() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String[] userDefines = PreferenceStore.loadStringArray(sharedPreferences, EQ_USER_DEFINE);
        if (userDefines != null) {
            userDefineList.clear();
            userDefineList.addAll(Arrays.asList(userDefines));
            presetList.addAll(userDefineList);
        }
    }

    /**
     * Only finds the views and hooks up the two buttons; the data arrives in onStart through
     * fillViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.equalizer, container, false);
    switchButton = (SwitchCompat) view.findViewById(R.id.equalizer_button);
        equalizer_presets = (Spinner) view.findViewById(R.id.equalizer_presets);
        preamp = (SeekBar) view.findViewById(R.id.equalizer_preamp);
        bands_layout = (LinearLayout) view.findViewById(R.id.equalizer_bands);
        eqCover = (EqualizerLinearLayout) view.findViewById(R.id.eq_cover);
        eqSave = (Button) view.findViewById(R.id.eq_save);
        eqRename = (Button) view.findViewById(R.id.eq_rename);
        eqSave.setOnClickListener(this);
        eqRename.setOnClickListener(this);
        return view;
}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so broadcasts are handled between onStop
        // and onStart as well.
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.sample.player.gui.audio.EqualizerFragment");
        intentFilter.addAction(EqualizerBar.ACTION_PROGRESS_CHANGED);
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0: the equalizer was switched on or off, 1: a band was dragged by the user
            switch (intent.getIntExtra("action_flag", -1)) {
                case 1:
                    // Jumps to "Custom", the last entry; byDrag is then read by mPresetListener
                    // when it handles that pick.
                    equalizer_presets.setSelection(presetList.size() - 1);
                    byDrag = true;
                    break;
                case 0:
                    // Keeps the saved state, the equalizer and the cover in line with the switch;
                    // the cover is shown only while the equalizer is off.
                    boolean enable = intent.getBooleanExtra("switch_enable", false);
                    switchEnable = enable;
                    if (mEqualizer != null) {
                        mEqualizer.setEnabled(switchEnable);
                    }
                    if (enable) {
                        eqCover.setVisibility(View.GONE);
                    } else {
                        eqCover.setVisibility(View.VISIBLE);
                    }
                    // Same enabling rule as in mPresetListener, "Custom" included, re-applied
                    // after the switch changes, using the name of the current pick.
                    if (presetSystemList.indexOf(currentPresetName) == -1) {
                        eqSave.setClickable(true);
                        eqSave.setBackgroundResource(R.drawable.dm_round_rect_bg);
                        eqRename.setClickable(true);
                        eqRename.setBackgroundResource(R.drawable.dm_round_rect_bg);
                    } else {
                        eqSave.setClickable(false);
                        eqRename.setClickable(false);
                        eqSave.setBackgroundResource(R.drawable.dm_round_rect_bg_inactive);
                        eqRename.setBackgroundResource(R.drawable.dm_round_rect_bg_inactive);

                    }
                    if ("Custom".equalsIgnoreCase(currentPresetName)) {
                        eqRename.setClickable(false);
                        eqRename.setBackgroundResource(R.drawable.dm_round_rect_bg_inactive);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the Save and Rename buttons use the fragment as their click handler.
        switch (v.getId()) {
            case R.id.eq_save:
                saveEqualizer();
                break;
            case R.id.eq_rename:
                renameEqualizer();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a dialog to rename the current user preset. On confirm it moves the stored values to
     * the new name, swaps the name in the stored list, rebuilds the spinner and selects the
     * renamed entry.
     */
    private void renameEqualizer() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.equalizer_rename, null);
        AlertDialog.Builder renameDialog = new AlertDialog.Builder(getContext(), R.style.playlist_dialog2);
        renameDialog.setView(view);
        renameDialog.setCancelable(true);
        final AlertDialog dialog = renameDialog.create();
        dialog.show();
        final EditText newNameInput = (EditText) view.findViewById(R.id.new_name_input);
        final Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        final Button ok = (Button) view.findViewById(R.id.btn_ok);
        final TextView warning = (TextView) view.findViewById(R.id.warning);
        // Starts from the current name, with the cursor at its end.
        newNameInput.setText(currentPresetName);
        newNameInput.setSelection(currentPresetName.length());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new name is trimmed, and an empty name is ignored. A name already in
                // presetList, whether system, user or "Custom", shows the warning and leaves the
                // dialog open.
                String newName = newNameInput.getText().toString().trim();
                String oldName = currentPresetName;
                if (!TextUtils.isEmpty(newName)) {
                    if (!presetList.contains(newName)) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The band values move from the old key to the new one through a single
                        // editor, along with the name list below.
                        float[] values = PreferenceStore.loadFloatArray(sharedPreferences, oldName);
                        editor.remove(oldName);
                        PreferenceStore.saveFloatArray(editor, newName, values);
                        String[] names = PreferenceStore.loadStringArray(sharedPreferences, EQ_USER_DEFINE);
                        // The name is replaced where it stands, so the renamed preset keeps its
                        // place among the user presets.
                        for (int i = 0; names != null && i < names.length; i++) {
                            if (names[i].equals(oldName)) {
                                names[i] = newName;
                            }
                        }
                        PreferenceStore.saveStringArray(editor, EQ_USER_DEFINE, names);
                        Toast.makeText(getContext(), "Rename Success", Toast.LENGTH_SHORT).show();
                        // The list is rebuilt before the lookup, so the index belongs to the new
                        // adapter; if the name is not found, the first entry is chosen.
                        updatePresetList();
                        dialog.cancel();
                        int index = presetList.indexOf(newName);
                        if (index != -1) {
                            equalizer_presets.setSelection(index);
                        } else {
                            equalizer_presets.setSelection(0);
                        }
                    } else {
                        warning.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Greys out OK and makes it unclickable while the trimmed text is empty. beforeTextChanged
        // sees the old text and afterTextChanged the new, so afterTextChanged decides the final
        // state.
        newNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    ok.setTextColor(Color.parseColor("#61000000"));
                    ok.setClickable(false);
                } else {
                    ok.setClickable(true);
                    ok.setTextColor(Color.parseColor("#ffc01248"));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    ok.setTextColor(Color.parseColor("#61000000"));
                    ok.setClickable(false);
                } else {
                    ok.setClickable(true);
                    ok.setTextColor(Color.parseColor("#ffc01248"));
                }
            }
        });
    }

    /**
     * Opens a dialog to store the current bar levels as a new user preset under a typed name, then
     * selects it in the rebuilt spinner.
     */
    private void saveEqualizer() {
        Toast.makeText(getContext(), "You Click Save", Toast.LENGTH_SHORT).show();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.playlist_dialog2);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.create_equalizer, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final EditText presetNameInput = (EditText) view.findViewById(R.id.preset_name_input);
        final TextView presetWarning = (TextView) view.findViewById(R.id.preset_warning);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        final Button ok = (Button) view.findViewById(R.id.btn_ok);
        // Same enabling of OK as in the rename dialog, based on the trimmed text.
        presetNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    ok.setTextColor(Color.parseColor("#61000000"));
                    ok.setClickable(false);
                } else {
                    ok.setClickable(true);
                    ok.setTextColor(Color.parseColor("#ffc01248"));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    ok.setTextColor(Color.parseColor("#61000000"));
                    ok.setClickable(false);
                } else {
                    ok.setClickable(true);
                    ok.setTextColor(Color.parseColor("#ffc01248"));
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String presetName = presetNameInput.getText().toString().trim();
                if (!TextUtils.isEmpty(presetName)) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Any name already listed, including system names and "Custom", is refused
                    // with the warning, and the dialog stays open.
                    if (presetList.contains(presetName)) {
                        presetWarning.setVisibility(View.VISIBLE);
                    } else {
                        presetWarning.setVisibility(View.GONE);
                        // The name is added to the end of the user list, and the whole list is
                        // stored again.
                        userDefineList.add(presetName);
                        String[] strings = new String[userDefineList.size()];
                        SharedPreferences.Editor e = sharedPreferences.edit();
                        PreferenceStore.saveStringArray(e, EQ_USER_DEFINE, userDefineList.toArray(strings));
                        dialog.cancel();
                        // The array has one slot per band, filled in bar order; barList holds one
                        // bar per band, so index i is band i.
                        float[] values = new float[mEqualizer.getNumberOfBands()];
                        for (int i = 0; i < barList.size(); i++) {
                            values[i] = barList.get(i).getValue();
                        }
                        // The values are stored under the preset name itself, which is the key
                        // mPresetListener reads.
                        PreferenceStore.saveFloatArray(sharedPreferences.edit(), presetName, values);
                        updatePresetList();
                        // The new name is the last user entry, just before "Custom". Example: 3
                        // system, 1 older user, the new one and "Custom" give a size of 6, so
                        // index 4.
                        equalizer_presets.setSelection(presetList.size() - 2);
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Rebuilds presetList in the same order as fillViews and gives the spinner a new adapter; the
     * item listener already attached stays in place.
     */
    private void updatePresetList() {
        presetList.clear();
        getEqualizerPresets();
        getUserDefine();
        presetList.add("Custom");
        String[] strings = new String[presetList.size()];
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, presetList.toArray(strings));
        equalizer_presets.setAdapter(adapter);
    }

    /**
     * Applies one bar's changes to its band; index is the band number given in fillViews.
     */
    private class BandListener implements OnEqualizerBarChangeListener {

        private int index;

        public BandListener(int index) {
            this.index = index;
        }

        @Override
        public void onProgressChanged(float value) {
            try {
                if (mMediaPlayerController != null) {
                    if (mEqualizer != null) {
                        short equalizerMinLevel = mEqualizer.getBandLevelRange()[0];
                        // The bar value counts hundreds of millibels above the band's minimum.
                        // Example: a minimum of -1500 and a value of 12.5 give -1500 + 1250 =
                        // -250; the cast to short drops any fraction.
                        mEqualizer.setBandLevel((short) index, (short) (equalizerMinLevel + value * 100));
                        mMediaPlayerController.setEqualizer(mEqualizer);
                    }
                }
                // Any level change makes Save available, whatever preset was picked.
                eqSave.setBackgroundResource(R.drawable.dm_round_rect_bg);
                eqSave.setClickable(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onStart() {
    super.onStart();
    // Assumes the host is an AppCompatActivity with a support action bar.
    AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle("Equalizer");
    // The cover is set before the bars are built, from the saved state and not from the equalizer
    // itself.
    switchEnable = EqualizerSettings.isEnabled(getContext());
    if (switchEnable)
        eqCover.setVisibility(View.GONE);
    else
        eqCover.setVisibility(View.VISIBLE);

    fillViews();
}


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated.
        broadcastManager.unregisterReceiver(receiver);
        presetSystemList.clear();
        userDefineList.clear();
        presetList.clear();

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Persists the on/off state and the preset. The listeners stay, so the screen still works
     * when it resumes without having been stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        // switchEnable is kept up to date by receiver whenever the switch changes.
        EqualizerSettings.setEnabled(getContext(), switchEnable);
        // "Custom" (the last index) is not stored as a preset, so the previously saved preset
        // index and values stay in place; so do they when there is no preset list at all (no
        // equalizer).
        if (currentSelection < presetList.size() - 1) {
            // Example: with [Normal, Rock, MyEq, Custom], index 2 takes the user branch below and
            // index 3 ("Custom") skips all of this.
            EqualizerSettings.setPreset(getContext(), currentSelection);
            float[] values;
            if (currentSelection < presetSystemList.size()) {
                // For a system preset, the preset is applied again and its levels are read back as
                // floats into "equalizer_values".
                mEqualizer.usePreset((short) currentSelection);
                short bands = mEqualizer.getNumberOfBands();
                values = new float[bands];
                for (short i = 0; i < bands; i++) {

                    values[i] = mEqualizer.getBandLevel(i);

                }
                PreferenceStore.saveFloatArray(PreferenceManager.getDefaultSharedPreferences(getContext()).edit(), "equalizer_values", values);
            } else {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // For a user preset, its stored array is copied under "equalizer_values"
                // unchanged.
                values = PreferenceStore.loadFloatArray(sharedPreferences, presetList.get(currentSelection));
                PreferenceStore.saveFloatArray(sharedPreferences.edit(), "equalizer_values", values);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are removed first, so clearing or re-setting views cannot feed changes back
        // into the equalizer; fillViews in onStart sets them again.
        switchButton.setOnCheckedChangeListener(null);
        equalizer_presets.setOnItemSelectedListener(null);
        preamp.setOnSeekBarChangeListener(null);
        // Bars and barList are emptied together so the next fillViews adds exactly one bar per
        // band.
        bands_layout.removeAllViews();
        barList.clear();

    }


}
