/*
 * Tests the dialogs that MainActivity raises when it starts. A rate prompt appears on the second
 * start but not the first, and not again right after it was cancelled. With the system's
 * always-finish-activities setting on, a warning dialog appears instead of that prompt. setUp
 * clears the preferences so the start count begins at zero. Each startMain call builds and sets up
 * a new MainActivity and idles the looper, which counts as one start.
 */
package org.telnotia.player.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import org.telnotia.player.host.Devices;
import org.telnotia.player.R;
import org.telnotia.player.gui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsStartChecksTest {

    @Before
    public void setUp() throws Exception {
        // The app's services, bound as a device binds them.
        Devices.bindServices(RuntimeEnvironment.getApplication());
        PreferenceStore.PREFS.edit().clear().commit();
    }

    private static void startMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogComesOnTheSecondStartOnly() {
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
        startMain();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(R.id.rate_ok));
        // Clears the last dialog so the null check after the third start sees only a dialog from
        // that start; rate is still held for the click.
        ShadowDialog.reset();
        // Not rated and postponed less than a day ago: no third prompt yet.
        rate.findViewById(R.id.rate_cancel).performClick();
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dontKeepActivitiesWarningReplacesTheRatePrompt() {
        Application app = RuntimeEnvironment.getApplication();
        // 1 switches on ALWAYS_FINISH_ACTIVITIES, the setting that finishes activities as soon as
        // they leave the screen.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 1);
        // A stored count of 1 makes this the second start, the one that would otherwise show the
        // rate prompt. The dialog found has btn_ok and no rate_ok.
        PreferenceStore.saveInt("app_start_times", 1);
        startMain();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertNotNull(warning.findViewById(R.id.btn_ok));
        assertNull(warning.findViewById(R.id.rate_ok));
    }
}
