/*
 * Robolectric tests of VideoPlayerActivity with FileMediaPlayerShadow in place of the platform
 * player. setUp empties the media database and history and makes a clip through
 * VideoTestSupport.video. open() starts the player the way the app does, builds the activity from
 * the intent that start launched, and calls surfaceCreated on the fake holder's callbacks by hand.
 * Playback state is read from MediaPlayerController.getInstance(); the resume test keeps one
 * controller reference across three activities and compares positions between them. Each test that
 * opens the player drives it through pause, stop and destroy at the end.
 */
package org.telnotia.player.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telnotia.player.gui.video.VideoTestSupport.settle;
import static org.telnotia.player.gui.video.VideoTestSupport.video;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.player.control.MediaPlayerController;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import org.telnotia.player.R;
import org.telnotia.player.host.FileMediaPlayerShadow;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaWrapper;

/** The video player: plays on its surface, pauses, seeks, records the play, resumes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileMediaPlayerShadow.class)
public class VideoPlayerActivityTest {

    private Application app;
    private MediaWrapper clip;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaDatabase.getInstance().emptyDatabase();
        MediaDatabase.getInstance().clearHistory();
        clip = video(app, "Camera", "clip");
    }

    /** Opens the player the way the lists do and lets the device create its surface. */
    private ActivityController<VideoPlayerActivity> open(boolean fromStart) throws Exception {
        // start is given the application context, so it has to add FLAG_ACTIVITY_NEW_TASK, as
        // Android requires when starting an activity outside an activity; the assertion below
        // checks that flag.
        VideoPlayerActivity.start(app, clip.getUri(), fromStart);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        SurfaceView surface = (SurfaceView) player.get().findViewById(R.id.player_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        // The callbacks are copied to an array first, so a callback that changes the holder's list
        // cannot disturb the loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        // Runs the work the surface callbacks posted, so playback has started before the test
        // reads the controller.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void playsPausesAndSeeksTheVideoAndRecordsThePlay() throws Exception {
        ActivityController<VideoPlayerActivity> player = open(false);
        MediaPlayerController controller = MediaPlayerController.getInstance();
        assertEquals(clip, controller.getMedia());
        assertTrue(controller.isPlaying());

        player.get().findViewById(R.id.player_play_pause).performClick();
        assertFalse(controller.isPlaying());
        player.get().findViewById(R.id.player_play_pause).performClick();
        assertTrue(controller.isPlaying());

        // A user seek to 2000 ms; the seek bar argument is not needed for this path, so null is
        // passed.
        player.get().onProgressChanged(null, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, controller.getCurrentPosition());

        settle();
        // After one play the clip is the newest history entry.
        assertEquals(clip, MediaDatabase.getInstance().getVideoHistory().get(0));
        player.pause().stop().destroy();
    }

    @Test
    public void resumesWhereItStoppedUnlessToldToStartFromTheStart() throws Exception {
        ActivityController<VideoPlayerActivity> first = open(false);
        MediaPlayerController controller = MediaPlayerController.getInstance();
        controller.seekTo(1500);
        // 300 ms of looper time after seeking to 1500 ms should leave the position at 1500 + 300 =
        // 1800 or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int stopped = controller.getCurrentPosition();
        assertTrue(stopped >= 1800);
        first.pause().stop().destroy();

        ActivityController<VideoPlayerActivity> again = open(false);
        assertTrue(controller.isPlaying());
        int resumed = controller.getCurrentPosition();
        // Reopening without fromStart must continue within 500 ms of the saved position.
        assertTrue(resumed >= stopped && resumed < stopped + 500);
        again.pause().stop().destroy();

        ActivityController<VideoPlayerActivity> fromStart = open(true);
        // With fromStart true the saved position is ignored and playback begins near zero.
        assertTrue(controller.getCurrentPosition() < 500);
        fromStart.pause().stop().destroy();
    }

    @Test
    public void aVideoWhoseFileIsGoneIsNotOpened() throws Exception {
        assertTrue(new File(clip.getLocation()).delete());
        VideoPlayerActivity.start(app, clip.getUri(), false);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // With the file deleted, the activity finishes itself during setup and shows a toast
        // naming the path.
        assertTrue(player.isFinishing());
        assertEquals(clip.getLocation() + " not exits", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playAfterThePausedVideosSurfaceWentAwayLoadsItIntoTheNewPlayer() throws Exception {
        ActivityController<VideoPlayerActivity> player = open(false);
        MediaPlayerController controller = MediaPlayerController.getInstance();
        player.get().findViewById(R.id.player_play_pause).performClick();
        SurfaceView surface = (SurfaceView) player.get().findViewById(R.id.player_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            // The surface goes away while the video is paused.
            callback.surfaceDestroyed(holder);
        }

        player.get().findViewById(R.id.player_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The video is loaded again; with no surface it waits prepared.
        MediaPlayer now = ReflectionHelpers.getField(controller, "player");
        // Without a surface the reloaded video stops at PREPARED instead of starting.
        assertEquals(ShadowMediaPlayer.State.PREPARED, ((ShadowMediaPlayer) Shadow.extract(now)).getState());
        player.pause().stop().destroy();
    }
}
