/*
 * Robolectric tests for the settings screen hosted in SecondaryActivity. Each test clicks a
 * preference row by its key through click(), which runs the main looper so posted work finishes.
 * It then checks the fragment now shown, the next started intent, the latest dialog, a
 * preference's state, or what MediaDatabase holds. setUp must run first: it resets the preference
 * store, creates the playback service, builds the activity with the settings extra, and only then
 * looks the fragment up in the placeholder. The helpers use the fields setUp assigns.
 */
package org.telnotia.player.gui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.TwoStatePreference;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.gui.SecondaryActivity;
import org.telnotia.player.host.MediaHost;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaLibrary;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SecondaryActivity activity;
    private SettingsFragment settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the cleared store is in place before the activity
        // reads it; each test starts from default values, e.g. rate_already absent and read as
        // false.
        PreferenceStore.PREFS.edit().clear().commit();
        // The playback service of this run, not one left by an earlier test.
        Robolectric.buildService(PlaybackService.class).create();
        Intent intent = new Intent(app, SecondaryActivity.class)
                .putExtra(SecondaryActivity.KEY_FRAGMENT, SecondaryActivity.SETTINGS);
        // setup() drives create, start and resume, and the KEY_FRAGMENT extra makes the activity
        // put the settings fragment in its placeholder.
        activity = Robolectric.buildActivity(SecondaryActivity.class, intent).setup().get();
        // The fragment transaction is queued on the paused main looper; shown() can only find the
        // fragment after this idle.
        idle();
        settings = (SettingsFragment) shown();
    }

    /**
     * In Robolectric's paused looper mode, posted tasks run only when the looper is idled, so
     * every click and back press is followed by this call before anything is checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    private void click(String key) {
        // findPreference returns null for an unknown key, so a mistyped key fails here with a
        // NullPointerException rather than at an assertion.
        settings.findPreference(key).performClick();
        idle();
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls return the
        // launches in order, and null once none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void licenseAndPrivacyRowsOpenTheirScreens() {
        assertEquals("Setting", activity.getSupportActionBar().getTitle());
        click("key_license");
        assertTrue(shown() instanceof LicenseFragment);
        assertEquals("License", activity.getSupportActionBar().getTitle());
        // Back pops the license screen, so the settings fragment that the settings field still
        // refers to is shown again before the privacy row is clicked.
        activity.onBackPressed();
        idle();
        click("privacy_policy");
        assertTrue(shown() instanceof PrivacyPolicyFragment);
        assertEquals("Privacy Policy", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void shareFeedbackAndRateRowsStartTheirIntents() {
        click("share_app");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share action is wrapped in a chooser, so the real ACTION_SEND intent is read from
        // the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

        click("help_feedback");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        click("rate_app");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Button) dialog.findViewById(R.id.rate_ok)).performClick();
        // The rate_ok click is followed by an idle so the market intent, the rate_already flag and
        // the dismissal are all done before they are checked.
        idle();
        assertEquals("market", nextStarted().getData().getScheme());
        assertTrue(PreferenceStore.getBoolean("rate_already", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitRowRestartsTheAppAfterConfirmation() {
        click("exit_reboot_app");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Button) dialog.findViewById(R.id.btn_confirm_yes)).performClick();
        // No idle precedes this read: the test expects the yes button to start MainActivity within
        // the click itself.
        Intent restart = nextStarted();
        assertNotNull(restart);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void headsetDetectionRowEnablesPlayOnInsertion() {
        TwoStatePreference detection = (TwoStatePreference) settings.findPreference("enable_headset_detection");
        // The initial state is read rather than assumed, so the test holds for either default; two
        // clicks must bring the dependent row back to its first enabled state.
        boolean before = detection.isChecked();
        click("enable_headset_detection");
        assertEquals(!before, detection.isChecked());
        assertEquals(!before, settings.findPreference("enable_play_on_headset_insertion").isEnabled());
        click("enable_headset_detection");
        assertEquals(before, settings.findPreference("enable_play_on_headset_insertion").isEnabled());
    }

    @Test
    public void clearRowsEmptyThePlayedHistoryAndTheMediaDatabase() {
        MediaDatabase db = MediaDatabase.getInstance();
        db.emptyDatabase();
        db.clearHistory();
        MediaWrapper video = new MediaWrapper(Uri.parse("file:///sdcard/Movies/clip.mp4"), 0);
        // The clip goes into both the media table and the history, so the two clear rows can be
        // told apart: the first must empty only the history.
        db.addMedia(video);
        db.addHistory(video);

        click("clear_played_history");
        assertTrue(db.getVideoHistory().isEmpty());
        assertFalse(db.getMediaList().isEmpty());

        click("clear_media_database");
        assertTrue(db.getMediaList().isEmpty());
    }

    @Test
    public void rescanRowStoresTheDevicesMedia() throws Exception {
        MediaDatabase db = MediaDatabase.getInstance();
        db.emptyDatabase();
        try (InputStream in = getClass().getResourceAsStream("/media/song.mp3")) {
            Files.copy(in, new File(folder.getRoot(), "song.mp3").toPath());
        }
        // The folder holds only song.mp3, and the test expects the rescan to store exactly that
        // one file.
        MediaHost.install(app, folder.getRoot());

        click("auto_rescan");
        // Polls at most 100 times at 100 ms, about 10 s, while the library still works or nothing
        // is stored yet; each pass idles the main looper so callbacks from the scan can run. On
        // timeout the loop simply ends and the assertions below fail.
        for (int i = 0; i < 100 && (MediaLibrary.getInstance().isWorking() || db.getMediaList().isEmpty()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(1, db.getMediaList().size());
        assertTrue(db.getMediaList().get(0).getLocation().endsWith("/song.mp3"));
    }
}
