/*
 * Tests the AudioPlayer screen against a real PlaybackService bound through
 * PlaybackServiceTest.bindTo. The first test checks that the title, play/pause label and queue
 * list follow the service, as do the next, previous and swipe actions. The second drives the
 * equalizer fragment and checks that its switch, band levels and saved preset reach
 * MediaPlayerController's Equalizer and survive a fresh controller.
 */
package org.telnotia.player.gui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.player.control.MediaPlayerController;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.PlaybackServiceTest;
import org.telnotia.player.R;
import org.telnotia.player.gui.view.EqualizerBar;
import org.telnotia.player.media.MediaWrapper;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private Application app;
    private ServiceController<PlaybackService> serviceController;
    private PlaybackService service;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(PlaybackService.class).create();
        service = serviceController.get();
        // Binding before any activity is built makes the screen talk to this service rather than
        // to one Robolectric would create.
        PlaybackServiceTest.bindTo(app, service);
    }

    @After
    public void tearDown() {
        // Destroying the service keeps this test's queue from reaching the next test.
        serviceController.destroy();
    }

    private static String text(AudioPlayer activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nowPlayingScreenShowsAndControlsTheQueue() throws Exception {
        ArrayList<MediaWrapper> list = PlaybackServiceTest.songs(app, "first", "second", "third");
        // The queue is loaded before the activity exists, so the screen has to read the current
        // song from the service when it starts.
        service.load(list, 0);
        idle();
        AudioPlayer activity = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        idle();
        assertEquals("first", text(activity, R.id.audio_player_title));
        // The button shows the action it would take: "Pause" while playing, "Play" once paused.
        assertEquals("Pause", text(activity, R.id.audio_player_play_pause));
        RecyclerView queue = (RecyclerView) activity.findViewById(R.id.audio_player_queue);
        assertEquals(3, queue.getAdapter().getItemCount());

        activity.findViewById(R.id.audio_player_next).performClick();
        idle();
        assertEquals("second", text(activity, R.id.audio_player_title));
        assertTrue(service.isPlaying());

        activity.findViewById(R.id.audio_player_play_pause).performClick();
        idle();
        assertFalse(service.isPlaying());
        assertEquals("Play", text(activity, R.id.audio_player_play_pause));

        activity.findViewById(R.id.audio_player_previous).performClick();
        idle();
        // Previous from the second song goes back to the first and resumes playback, even though
        // playback was paused.
        assertEquals("first", text(activity, R.id.audio_player_title));
        assertTrue(service.isPlaying());

        // Swiping a queue row away removes that song from the service's queue.
        ((DMAudioPlayerPlaylistAdapter) queue.getAdapter()).onItemDismiss(2);
        // Dismissing the third row leaves two songs, and that song's file is no longer found in
        // the queue.
        assertEquals(2, service.getCount());
        assertEquals(-1, service.getMediaIndex(list.get(2)));
    }

    @Test
    public void savedEqualizerPresetChangesTheBandsAndStaysAfterRestart() throws Exception {
        // The equalizer is fetched before the screen opens, so the later checks show that the
        // fragment works on this same controller's equalizer.
        Equalizer equalizer = MediaPlayerController.getInstance().getEqualizer();
        ActivityController<AudioPlayer> ac = Robolectric.buildActivity(AudioPlayer.class).setup();
        AudioPlayer activity = ac.get();
        // Picking the menu entry adds EqualizerFragment under its TAG.
        shadowOf(activity).clickMenuItem(R.id.audio_player_menu_equalizer);
        idle();
        EqualizerFragment fragment = (EqualizerFragment) activity.getSupportFragmentManager().findFragmentByTag(EqualizerFragment.TAG);
        assertNotNull(fragment);
        View root = fragment.getView();
        // A screen in front pauses it without stopping it; its controls still work on resume.
        ac.pause().resume();
        ((SwitchCompat) root.findViewById(R.id.equalizer_button)).setChecked(true);
        idle();
        // Checking the switch turns the Equalizer itself on, not only the stored flag.
        assertTrue(equalizer.getEnabled());

        LinearLayout bands = (LinearLayout) root.findViewById(R.id.equalizer_bands);
        assertEquals(5, bands.getChildCount());
        ((EqualizerBar) bands.getChildAt(0)).setValueByUser(600f);
        ((EqualizerBar) bands.getChildAt(4)).setValueByUser(-900f);
        // The user value becomes the band level unchanged: 600 on the first bar gives 600 on band
        // 0.
        assertEquals(600, equalizer.getBandLevel((short) 0));

        root.findViewById(R.id.eq_save).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.preset_name_input)).setText("Loud");
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        Spinner presets = (Spinner) root.findViewById(R.id.equalizer_presets);
        // After OK, the new preset is added to the spinner and selected.
        assertEquals("Loud", presets.getSelectedItem());

        ac.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Once the activity is destroyed, the enabled flag is still stored under
        // "equalizer_enabled", the key EqualizerSettings reads.
        assertTrue(prefs.getBoolean("equalizer_enabled", false));

        // A restart builds a new controller, which applies the saved bands to a new equalizer.
        Field instance = MediaPlayerController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static instance field makes getInstance build a new controller, as
        // a fresh process would.
        instance.set(null, null);
        Equalizer restarted = MediaPlayerController.getInstance().getEqualizer();
        assertTrue(restarted != equalizer);
        assertEquals(600, restarted.getBandLevel((short) 0));
        // The new equalizer carries both saved levels, including the negative one on the last
        // band, so the bands were restored from storage.
        assertEquals(-900, restarted.getBandLevel((short) 4));
    }
}
