/*
 * Tests that an interstitial ad is shown when the main screen comes back to the front, and that
 * the time of the last showing, stored under "ad_show_time", holds a new ad back. setUp clears the
 * preferences so no earlier time is on record. startAndReturn starts MainActivity and answers its
 * permission request through Devices.topActivity. It then takes the activity through pause, stop,
 * restart, start and resume, idling the main looper after each phase.
 */
package org.telnotia.player.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.telnotia.player.host.Devices;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdServiceTest {

    @Before
    public void setUp() throws Exception {
        // The app's services, bound as a device binds them.
        Devices.bindServices(RuntimeEnvironment.getApplication());
        // commit() writes at once, so the clear is done before any activity reads the preferences.
        PreferenceStore.PREFS.edit().clear().commit();
    }

    private static ActivityController<MainActivity> startAndReturn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The app asks for storage at its first start; the host allows it.
        Devices.topActivity(controller.get());
        shadowOf(Looper.getMainLooper()).idle();
        // Another screen comes over the main screen, then the user comes back.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void adShownAndItsTimeRecordedWhenMainScreenReturns() throws Exception {
        startAndReturn();
        // A stored time above 0 shows that an ad was shown. adShowing false means it no longer
        // counts as showing once the looper ran dry.
        assertTrue(PreferenceStore.getLong("ad_show_time", 0) > 0);
        assertEquals(false, InterstitialAdService.adShowing);
    }

    @Test
    public void noAdWithinAMinuteOfTheLastOne() throws Exception {
        // 30000 ms puts the last ad 30 s back, inside the minute. An unchanged value afterwards
        // shows no new ad was recorded.
        long lastShown = System.currentTimeMillis() - 30000;
        PreferenceStore.saveLong("ad_show_time", lastShown);
        startAndReturn();
        assertEquals(lastShown, PreferenceStore.getLong("ad_show_time", 0));
    }
}
