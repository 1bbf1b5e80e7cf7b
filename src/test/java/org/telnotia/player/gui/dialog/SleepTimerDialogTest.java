/*
 * Checks, under Robolectric, that a sleep timer armed through the audio player's dialog stops
 * playback of a loaded song list. setUp creates a PlaybackService through a controller and hands
 * it to the application before any activity is built, and tearDown destroys it after each test.
 * The test loads songs, sets the time left on the service, opens the dialog from the menu and
 * presses set. It then polls the service in real time, draining the main looper on each pass,
 * until playback ends or eight seconds pass.
 */
package org.telnotia.player.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.PlaybackServiceTest;
import org.telnotia.player.R;
import org.telnotia.player.gui.audio.AudioPlayer;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerDialogTest {

    private Application app;
    private ServiceController<PlaybackService> serviceController;
    private PlaybackService service;

    /**
     * Runs every task queued on Robolectric's paused main looper, so posted UI and service work
     * takes effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(PlaybackService.class).create();
        service = serviceController.get();
        PlaybackServiceTest.bindTo(app, service);
    }

    @After
    public void tearDown() {
        // Destroying the service after each test keeps a running timer or service instance from
        // carrying over.
        serviceController.destroy();
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() throws Exception {
        // Loads the "night" list from index 0; the idle call lets queued playback start before
        // isPlaying is checked.
        service.load(PlaybackServiceTest.songs(app, "night"), 0);
        idle();
        assertTrue(service.isPlaying());

        // The dialog takes the time left from the service when it opens; two seconds here, so
        // the test does not wait a whole minute (the dial counts in minutes).
        service.setTimerSeconds(2);
        AudioPlayer activity = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.audio_player_menu_sleep_timer);
        idle();
        // The fragment is found only under the tag "timer_dialog"; any other tag gives null here
        // and a NullPointerException on the next line.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timer_dialog");
        Dialog dialog = fragment.getDialog();
        dialog.findViewById(R.id.btn_set_timer).performClick();
        idle();
        // The stop button showing is the sign that pressing set armed the timer.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_stop_timer).getVisibility());

        // The timer ticks once a second on its own thread: wait (real time) for the run-out.
        long deadline = System.currentTimeMillis() + 8000;
        // Each pass sleeps 100 ms and then drains the looper so work posted from the timer thread
        // runs; with two seconds set, about 20 passes are expected, and the deadline ends a stuck
        // loop so the assertions fail instead of hanging.
        while (service.isPlaying() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(service.isPlaying());
        assertFalse(service.isTimerActive());
    }

}
