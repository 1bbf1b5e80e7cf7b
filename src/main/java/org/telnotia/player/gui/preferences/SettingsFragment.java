/*
 * Main settings screen, built from the dm_preference XML. onPreferenceTreeClick dispatches on the
 * tapped row's key to: rescans, database and history clearing, the exit-and-restart dialog,
 * rating, sharing, feedback mail, and the license and privacy screens. Clearing posts its work to
 * a Handler and notifies every registered IDMRefrshable; a delayed message then starts a fresh
 * scan. Two flags block repeated rescan or clear taps until the fragment starts or stops again. On
 * each start and each toggle, the headset-detection switch is pushed to the running
 * PlaybackService and enables or disables the play-on-insertion row.
 */
package org.telnotia.player.gui.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.MediaStoreScanner;
import org.telnotia.player.gui.SecondaryActivity;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaLibrary;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Set after the first rescan tap, so later taps do nothing until onStart or onStop resets it.
     */
    private boolean rescanRequested = false;
    /**
     * Set once a clear is requested. It also blocks rescan taps, so a second scan is not started
     * while the clear is pending.
     */
    private boolean clearRequested = false;
    private MediaLibrary mediaLibrary;
    private MediaDatabase database;
    /**
     * Static, so it is shared by every instance of this fragment and outlives each one. A screen
     * removes its entry with removeRefreshListener when it is destroyed.
     */
    private static List<IDMRefrshable> listeners = new ArrayList<>();
    /**
     * Cached from getContext() on first use in onCreatePreferences, onStart or showExitDialog.
     */
    private Context context;

    @Override
    public void onCreatePreferences(Bundle bundle, String key) {
        if (context == null) {
            context = getContext();
        }
        addPreferencesFromResource(R.xml.dm_preference);
        database = MediaDatabase.getInstance();
    }

    /**
     * Built with no Looper argument, so it runs its posts and messages on the thread that creates
     * the fragment. Both clear methods post here, and the clear tap also queues the rescan message
     * here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The same code that clear_media_database sends with a one-second delay. It scans
                // with mode 0, the mode used when the library holds no media.
                case 1000 * 10 + 21:

                    scanMedia(0);
                    break;
            }
        }

    };

    /**
     * The list is static, so an entry persists across fragment instances until it is removed.
     * Adding the same listener twice makes it receive each refresh twice.
     */
    public static void addRefreshListener(IDMRefrshable refrshable) {
        listeners.add(refrshable);
    }

    public static void removeRefreshListener(IDMRefrshable refrshable) {
        listeners.remove(refrshable);
    }

    /**
     * mode goes straight to MediaLibrary.globalScanMedias. onPreferenceTreeClick passes 0 for an
     * empty library and 1 otherwise.
     */
    private void scanMedia(int mode) {
        mediaLibrary = MediaLibrary.getInstance();
        // skip when a scan is already running
        if (!MediaStoreScanner.videoScanning && !MediaStoreScanner.audioScanning) {
            mediaLibrary.globalScanMedias(mode);
        }

    }

    /**
     * Does nothing while no PlaybackService instance exists; onStart applies the switch value
     * again on the next visit.
     */
    public void setHeadsetDetection(boolean headsetDetection) {
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            service.setHeadsetDetectionEnabled(headsetDetection);
        }
    }

    private void notifyRefreshables() {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                // Listeners are called in the order they were registered, and each receives the
                // same fixed code.
                listeners.get(i).DMRefresh(10011);
            }
        }
    }

    /**
     * Swaps LicenseFragment into the activity's fragment_placeholder with slide animations. The
     * change goes on the back stack, so Back returns to the settings.
     */
    private void showLicense() {
        Fragment licenseFragment = new LicenseFragment();
        FragmentTransaction secondaryFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        secondaryFragmentTransaction.setCustomAnimations(R.anim.anim_enter_right, R.anim.anim_leave_left, R.anim.anim_enter_right, R.anim.anim_leave_left);
        secondaryFragmentTransaction.replace(R.id.fragment_placeholder, licenseFragment);
        secondaryFragmentTransaction.addToBackStack(null);
        secondaryFragmentTransaction.commit();
    }

    /**
     * Posting defers the database empty, the refresh and the stop until the handler's thread
     * finishes the current click.
     */
    private void clearDatabase() {
        try {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    database.emptyDatabase();
                    notifyRefreshables();
                    // Stops playback when a service instance exists; if there is none, only the
                    // clear and refresh happen.
                    PlaybackService service = PlaybackService.getInstance();
                    if (service != null) {
                        service.stop();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts run in order. During a database clear this one queues after clearDatabase's work, so
     * history is cleared after the media database has been emptied.
     */
    private void clearPlayedHistory() {
        try {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    database.clearHistory();
                    notifyRefreshables();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the confirm dialog from dm_exit_confirm. The button listeners can be set after show()
     * because the views come from the inflated layout, which is already in hand.
     */
    private void showExitDialog() {
        if (context == null) {
            context = getContext();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View confirm = inflater.inflate(R.layout.dm_exit_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, R.style.playlist_dialog2);
        builder.setCancelable(true);
        builder.setView(confirm);
        final AlertDialog dialog = builder.create();
        dialog.show();
        TextView tv_info = (TextView) confirm.findViewById(R.id.tv_info);
        tv_info.setText(getString(R.string.exit_reboot_app));
        Button btn_no = (Button) confirm.findViewById(R.id.btn_confirm_no);
        Button btn_yes = (Button) confirm.findViewById(R.id.btn_confirm_yes);

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) {
                    service.stop();
                }
                // Playback is stopped first, then AppUtils restarts the app from the current
                // activity.
                AppUtils.restartApp(getActivity());
            }
        });
    }

    private void rateApp() {
        AppUtils.showRateDialog(getActivity());
    }

    /**
     * Opens a mail composer with the app version in the subject. Any failure, such as no mail app,
     * is only logged.
     */
    private void sendFeedback() {
        try {
            String version = null;
            // Reads the versionName of this app's own package; flag 0 requests no extra package
            // data.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
            // A null or empty name becomes "". The subject then ends in "report " rather than
            // "report null".
            if (version == null || version.length() <= 0) {
                version = "";
            }
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a mailto: URI limits the handlers to mail apps.
            sendIntent.setData(Uri.parse("mailto:support@videoplayer.example"));

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Free Video Player feedback report " + version);
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPrivacyPolicy() {
        Fragment privacyPolicyFragment = new PrivacyPolicyFragment();
        FragmentTransaction secondaryFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        secondaryFragmentTransaction.setCustomAnimations(R.anim.anim_enter_right, R.anim.anim_leave_left, R.anim.anim_enter_right, R.anim.anim_leave_left);
        secondaryFragmentTransaction.replace(R.id.fragment_placeholder, privacyPolicyFragment);
        secondaryFragmentTransaction.addToBackStack(null);
        secondaryFragmentTransaction.commit();

    }

    /**
     * Keys are compared case-insensitively, and at most one branch runs per tap.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();

        if (key.equalsIgnoreCase("auto_rescan")) {
            // A rescan runs at most once per start-stop cycle, and never while a clear is pending.
            if (!rescanRequested && !clearRequested) {
                // Mode 0 when the database lists no media, for example right after a clear; mode 1
                // when it already holds some.
                if (MediaDatabase.getInstance().getMediaList().size() == 0) {
                    scanMedia(0);
                } else {
                    scanMedia(1);
                }
                rescanRequested = true;
            }

        } else if (key.equalsIgnoreCase("clear_media_database")) {
            // Order matters here. Both clears are posted first, and the rescan message is delayed
            // 1000 ms, so the scan runs after the emptied database and history.
            if (!clearRequested) {
                clearRequested = true;
                clearDatabase();
                clearPlayedHistory();
                handler.sendEmptyMessageDelayed(1000 * 10 + 21, 1000);
            }

        } else if (key.equalsIgnoreCase("clear_played_history")) {
            clearPlayedHistory();
        } else if (key.equalsIgnoreCase("exit_reboot_app")) {
            showExitDialog();
        } else if (key.equalsIgnoreCase("rate_app")) {
            rateApp();
        } else if (key.equalsIgnoreCase("share_app")) {
            AppUtils.shareApp(getContext());
        } else if (key.equalsIgnoreCase("help_feedback")) {
            sendFeedback();
        } else if (key.equalsIgnoreCase("privacy_policy")) {
            showPrivacyPolicy();
        } else if (key.equalsIgnoreCase("enable_headset_detection")) {
            // Preference click handling toggles the switch before this callback, so isChecked()
            // already holds the new value.
            boolean headsetDetection = ((TwoStatePreference) preference).isChecked();
            setHeadsetDetection(headsetDetection);
            // The play-on-insertion row can only be changed while detection is on.
            findPreference("enable_play_on_headset_insertion")
                    .setEnabled(headsetDetection);
        } else if (key.equalsIgnoreCase("enable_play_on_headset_insertion")) {
            // nothing to do here
        } else if (key.equalsIgnoreCase("key_license")) {
            showLicense();
        }

        // Always defers to the superclass, which also opens any fragment set on the preference.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (context == null) {
            context = getContext();
        }
        SecondaryActivity activity = (SecondaryActivity) getActivity();
        activity.getSupportActionBar().setTitle("Setting");
        // Pushes the stored switch value to the service on every start, so a service created since
        // the last toggle also receives it.
        boolean headsetDetection = ((TwoStatePreference) findPreference("enable_headset_detection")).isChecked();
        setHeadsetDetection(headsetDetection);
        findPreference("enable_play_on_headset_insertion")
                .setEnabled(headsetDetection);

        // Resetting both flags re-arms the rescan and clear rows for this visit.
        rescanRequested = false;
        clearRequested = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also cleared on stop, so a rescan or clear from this visit does not block taps when the
        // screen returns.
        clearRequested = false;
        rescanRequested = false;
    }
}
