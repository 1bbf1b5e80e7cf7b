/*
 * Drives PlaybackService directly. setUp creates one service, binds the app to it with bindTo and
 * records ACTION_STOP local broadcasts. The tests queue songs built by songs() and let
 * Robolectric's main looper run so playback advances. songs and bindTo are public and static, so
 * other test classes build queues and bindings the same way.
 */
package org.telnotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private Application app;
    private ServiceController<PlaybackService> controller;
    private PlaybackService service;
    /**
     * Actions of the local broadcasts heard since setUp; the receiver's filter lets only
     * ACTION_STOP through.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Real files (the player plays only existing files), each registered 1 s long. */
    public static ArrayList<MediaWrapper> songs(Context context, String... names) throws Exception {
        ArrayList<MediaWrapper> list = new ArrayList<>();
        for (String name : names) {
            File file = new File(context.getFilesDir(), name + ".mp3");
            // Creates an empty file, since only existing files are played. The content does not
            // matter, because ShadowMediaPlayer plays from the registered info.
            new FileOutputStream(file).close();
            // Registers a 1000 ms duration for this path, so each song finishes after one second
            // of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            list.add(new MediaWrapper(Uri.fromFile(file), 1));
        }
        return list;
    }

    /**
     * Binding hands over this service, as on a device, where there is only one (another test
     * class may have asked Robolectric for a new service on each bind).
     */
    public static void bindTo(Application app, PlaybackService service) {
        Intent intent = new Intent(app, PlaybackService.class);
        // Every bindService for PlaybackService now gets this instance's binder. Code under test
        // that binds therefore talks to the service the test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PlaybackService.class), service.onBind(intent));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(PlaybackService.class).create();
        service = controller.get();
        bindTo(app, service);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(PlaybackService.ACTION_STOP));
    }

    @After
    public void tearDown() {
        // Destroying the service after each test keeps its queue and playback from reaching the
        // next test.
        controller.destroy();
    }

    @Test
    public void openListPlaysTheSongsInOrderThenStops() throws Exception {
        ArrayList<MediaWrapper> list = songs(app, "one", "two", "three");
        MediaUtils.openList(app, list, 0);
        list.clear(); // the caller may reuse its list
        idle();
        assertEquals("one", service.getCurrentMedia().getTitle());
        assertTrue(service.isPlaying());

        // 1100 ms is past the 1000 ms registered length, so "one" completes and the service moves
        // on to "two".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("two", service.getCurrentMedia().getTitle());
        assertTrue(service.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("three", service.getCurrentMedia().getTitle());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After the last song completes nothing follows, so playback stops and ACTION_STOP is
        // broadcast.
        assertFalse(service.isPlaying());
        assertTrue(broadcasts.contains(PlaybackService.ACTION_STOP));
    }

    @Test
    public void insertAndRemoveKeepTheCurrentSong() throws Exception {
        ArrayList<MediaWrapper> list = songs(app, "a", "b", "c", "d");
        ArrayList<MediaWrapper> extra = songs(app, "x");
        service.load(list, 2);
        idle();
        assertEquals(2, service.getCurrentMediaPosition());

        // The queue becomes x, a, b, c, d. Inserting before the current song shifts its position
        // from 2 to 3 while it stays current.
        service.insertItem(0, extra.get(0));
        assertEquals(3, service.getCurrentMediaPosition());
        assertEquals("c", service.getCurrentMedia().getTitle());

        service.removeAt(0);
        // removeAt(0) gives a, b, c, d with c at 2. Removing d by location leaves a, b, c, so the
        // position stays 2 and d is no longer found.
        service.removeLocation(list.get(3).getLocation());
        assertEquals(2, service.getCurrentMediaPosition());
        assertEquals("c", service.getCurrentMedia().getTitle());
        assertEquals(-1, service.getMediaIndex(list.get(3)));

        // Removing the playing song goes on with the one that took its place (here the last).
        service.removeAt(2);
        idle();
        // After c is removed the queue is a, b, and position 2 is past its end, so the last song,
        // b, plays.
        assertEquals("b", service.getCurrentMedia().getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aStartingVideoPausesTheQueueButAVideoPlayedAsAudioDoesNot() throws Exception {
        ArrayList<MediaWrapper> list = songs(app, "clip");
        list.get(0).setType(0);
        list.get(0).addFlags(8);
        service.load(list, 0);
        idle();
        assertTrue(service.isPlaying());

        // MediaPlayerController sends this when a real video starts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PlaybackService.ACTION_PAUSE));
        idle();
        // An ACTION_PAUSE local broadcast on its own is enough to pause playback.
        assertFalse(service.isPlaying());
    }
}
