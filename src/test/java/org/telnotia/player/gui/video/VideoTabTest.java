/*
 * Drives the video tab of MainActivity end to end under Robolectric. Each test seeds the media
 * database with copied clip files, starts the activity, moves the view pager to a page, and then
 * reads or taps rows in that page's RecyclerView. setUp empties the database and its history and
 * binds the device and download services before storing the two Movies videos, so every test
 * starts with exactly beach and city. The helpers from VideoTestSupport find fragments, click
 * popup menu items and, through settle, wait out background work. Tests call settle after each
 * step that starts such work and before asserting.
 */
package org.telnotia.player.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telnotia.player.gui.video.VideoTestSupport.clickPopupItem;
import static org.telnotia.player.gui.video.VideoTestSupport.find;
import static org.telnotia.player.gui.video.VideoTestSupport.fragment;
import static org.telnotia.player.gui.video.VideoTestSupport.settle;
import static org.telnotia.player.gui.video.VideoTestSupport.video;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.host.FileMediaPlayerShadow;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.gui.audio.AudioScreensTest.UriGrants;
import org.telnotia.player.host.Devices;
import org.telnotia.player.host.DownloadServiceBinder;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.FileSizeFormatter;

/** The video tab's pages and their jobs, started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileMediaPlayerShadow.class)
public class VideoTabTest {

    private Application app;
    /**
     * Made fresh in setUp for every test; the list tests expect beach at row 0 and city at row 1.
     */
    private MediaWrapper beach;
    private MediaWrapper city;
    /**
     * Only set by startApp, so page, fragment lookups and row taps need startApp to have run
     * first.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MediaDatabase.getInstance hands out one shared database, so media and history left by an
        // earlier test are cleared before this test's videos are added.
        MediaDatabase.getInstance().emptyDatabase();
        MediaDatabase.getInstance().clearHistory();
        Devices.bindServices(app);
        DownloadServiceBinder.connect(app);
        // Both files go into the same Movies folder, which is why the folder page later shows one
        // folder holding 2 videos.
        beach = video(app, "Movies", "beach");
        city = video(app, "Movies", "city");
    }

    private void startApp() throws Exception {
        // setup() takes the activity through create, start, resume and visible.
        // Devices.topActivity picks whichever activity ended up on top, and settle then lets the
        // startup scan and list loads finish.
        activity = (MainActivity) Devices.topActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        settle();
    }

    /**
     * The tests use index 0 for all videos, 1 for history and 3 for the folder browser; settle
     * waits for the page's fragment to load its data.
     */
    private void page(int index) throws Exception {
        ((ViewPager) activity.findViewById(R.id.dm_view_pager)).setCurrentItem(index);
        settle();
    }

    /**
     * Robolectric does not lay views out by itself, and a RecyclerView creates no view holders
     * until it is measured and laid out. Forcing an exact 1080 by 1920 layout makes the visible
     * rows bindable. Calling it again after the data changes rebinds the rows, which is why tests
     * fetch the list a second time after a change.
     */
    private static RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Works only for a position the last layout bound on screen; for any other position
     * findViewHolderForAdapterPosition returns null.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * The rename and delete dialogs are read from the most recently shown dialog, so this must be
     * called after the popup action has opened it.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void allVideosPageListsTheVideos() throws Exception {
        startApp();
        RecyclerView list = list(fragment(activity, VideoListFragment.class), android.R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("beach.mp4", ((TextView) row(list, 0, R.id.ml_item_title)).getText().toString());
        assertEquals("city.mp4", ((TextView) row(list, 1, R.id.ml_item_title)).getText().toString());
        // The count label sits on the first row and shows the total, 2 for beach and city.
        assertEquals("2 Videos", ((TextView) row(list, 0, R.id.folder_item_num)).getText().toString());
    }

    @Test
    public void theFirstPageScansTheDeviceForNewVideos() throws Exception {
        // The holiday file is copied and made visible to the device index but not stored in the
        // database, so it only appears if opening the first page runs a scan.
        File holiday = VideoTestSupport.file(app, "Camera", "holiday");
        startApp();
        RecyclerView list = list(fragment(activity, VideoListFragment.class), android.R.id.list);
        // 3 is beach and city from setUp plus holiday found by the scan, which also stored holiday
        // in the database.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(find(list, "holiday.mp4"));
        assertNotNull(MediaDatabase.getInstance().getMedia(Uri.fromFile(holiday)));
    }

    @Test
    public void tappingAVideoOpensThePlayerAndTheHistoryListsIt() throws Exception {
        startApp();
        RecyclerView list = list(fragment(activity, VideoListFragment.class), android.R.id.list);
        row(list, 1, R.id.layout_item).performClick();
        // The row tap only records an intent under Robolectric, so the test inspects it and then
        // starts the player itself.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(city.getUri(), started.getData());

        // The history entry is written while the player activity starts, so the history is only
        // checked after this and settle.
        Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
        settle();
        assertEquals(city, MediaDatabase.getInstance().getVideoHistory().get(0));
        page(1);
        RecyclerView history = list(fragment(activity, DMVideoHistoryFragment.class), R.id.video_history_list);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("city.mp4", ((TextView) row(history, 0, R.id.tv_video_title)).getText().toString());
    }

    @Test
    public void folderPageOpensTheFolderWhereAVideoIsRenamed() throws Exception {
        startApp();
        page(3);
        RecyclerView folders = list(fragment(activity, DMVideoFileBrowserFragment.class), R.id.file_list);
        assertEquals("Movies", ((TextView) row(folders, 0, R.id.folder_name)).getText().toString());
        // The folder row shows the video count followed by the summed size of both files,
        // formatted by the same FileSizeFormatter call.
        assertEquals("2 Videos " + FileSizeFormatter.formatFileSize(beach.getSize() + city.getSize()),
                ((TextView) row(folders, 0, R.id.folder_video_num_size)).getText().toString());
        row(folders, 0, R.id.folder_item_layout).performClick();
        settle();

        DMVideoFileBrowserSecondFragment folder = fragment(activity, DMVideoFileBrowserSecondFragment.class);
        RecyclerView videos = list(folder, android.R.id.list);
        assertEquals(2, videos.getAdapter().getItemCount());
        row(videos, 0, R.id.item_more).performClick();
        clickPopupItem("Rename");
        ((EditText) dialog().findViewById(R.id.new_name_input)).setText("sunset");
        dialog().findViewById(R.id.btn_ok).performClick();
        settle();

        // The rename must move the file on disk, drop the old path and store the new uri in the
        // database.
        File renamed = new File(new File(beach.getLocation()).getParent(), "sunset.mp4");
        assertTrue(renamed.exists());
        assertFalse(new File(beach.getLocation()).exists());
        assertNotNull(MediaDatabase.getInstance().getMedia(Uri.fromFile(renamed)));
        // Laid out again so the rows rebind to the renamed entry.
        videos = list(folder, android.R.id.list);
        assertNotNull(find(videos, "sunset.mp4"));
    }

    @Test
    public void folderPageRefreshedOverAndOverListsEachFolderOnce() throws Exception {
        // Adds 4 videos each to Camera and Clips, so together with Movies there are three folders.
        for (int i = 0; i < 4; i++) {
            video(app, "Camera", "trip" + i);
            video(app, "Clips", "clip" + i);
        }
        startApp();
        page(3);
        DMVideoFileBrowserFragment browser = fragment(activity, DMVideoFileBrowserFragment.class);
        // The refreshes are fired back to back without settling, so they overlap; afterwards the
        // list must still hold each folder once, not stacked copies.
        for (int i = 0; i < 10; i++) { // swipes, one on another
            browser.onRefresh();
        }
        settle();
        RecyclerView folders = list(browser, R.id.file_list);
        assertEquals(3, folders.getAdapter().getItemCount());
        // 10 is every video in the three folders, 2 + 4 + 4, shown on the first row.
        assertEquals("10 Videos", ((TextView) row(folders, 0, R.id.folder_item_num)).getText().toString());
    }

    @Test
    public void deletingAVideoRemovesItsFileAndEntry() throws Exception {
        startApp();
        RecyclerView list = list(fragment(activity, VideoListFragment.class), android.R.id.list);
        // Row 0 is beach, so the popup's Delete and then the confirm button act on it.
        row(list, 0, R.id.item_more).performClick();
        clickPopupItem("Delete");
        dialog().findViewById(R.id.btn_confirm_yes).performClick();
        settle();

        assertFalse(new File(beach.getLocation()).exists());
        assertNull(MediaDatabase.getInstance().getMedia(beach.getUri()));
        assertEquals(1, list(fragment(activity, VideoListFragment.class), android.R.id.list).getAdapter().getItemCount());
        // The toast text must match the app's message exactly.
        assertEquals("beach has be deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsTheLatestFirstAndRemovesAnEntry() throws Exception {
        MediaDatabase.getInstance().addHistory(beach);
        // Sleeping 5 ms gives city a later played time than beach, so the newest-first order is
        // decided by distinct timestamps.
        Thread.sleep(5);
        MediaDatabase.getInstance().addHistory(city);
        startApp();
        page(1);
        RecyclerView history = list(fragment(activity, DMVideoHistoryFragment.class), R.id.video_history_list);
        assertEquals("city.mp4", ((TextView) row(history, 0, R.id.tv_video_title)).getText().toString());
        assertEquals("beach.mp4", ((TextView) row(history, 1, R.id.tv_video_title)).getText().toString());

        // Row 0 is city, the latest one, so it is the one removed.
        row(history, 0, R.id.history_img_more).performClick();
        clickPopupItem("Remove from history");
        settle();
        List<MediaWrapper> left = MediaDatabase.getInstance().getVideoHistory();
        assertEquals(1, left.size());
        assertEquals(beach, left.get(0));
        // Removing from history leaves the video file on disk.
        assertTrue(new File(city.getLocation()).exists());
        assertEquals(1, list(fragment(activity, DMVideoHistoryFragment.class), R.id.video_history_list)
                .getAdapter().getItemCount());
    }

    @Test
    public void playAsAudioFromTheHistoryPlaysTheVideoInTheAudioQueue() throws Exception {
        MediaDatabase.getInstance().addHistory(beach);
        startApp();
        page(1);
        RecyclerView history = list(fragment(activity, DMVideoHistoryFragment.class), R.id.video_history_list);
        row(history, 0, R.id.history_img_more).performClick();
        clickPopupItem("Play as audio");
        // Idling the main looper runs the posted menu action and the playback start; no background
        // settle is done here.
        shadowOf(Looper.getMainLooper()).idle();

        PlaybackService playback = PlaybackService.getInstance();
        assertEquals(beach, playback.getCurrentMedia());
        // Besides being the current media and playing, beach must carry flag 8 once it is played
        // this way.
        assertTrue(playback.getCurrentMedia().hasFlag(8));
        assertTrue(playback.isPlaying());
    }

    @Test
    public void aPlayedVideoWhoseFileIsGoneIsDroppedFromTheHistory() throws Exception {
        MediaDatabase.getInstance().addHistory(beach);
        startApp();
        page(1);
        // The file is removed after the page loaded, so the history still shows the row when it is
        // tapped.
        assertTrue(new File(beach.getLocation()).delete());
        RecyclerView history = list(fragment(activity, DMVideoHistoryFragment.class), R.id.video_history_list);
        row(history, 0, R.id.history_item_layout).performClick();
        settle();

        assertEquals(beach.getLocation() + " not exits,then delete the item", ShadowToast.getTextOfLatestToast());
        assertTrue(MediaDatabase.getInstance().getVideoHistory().isEmpty());
        assertEquals(0, history.getAdapter().getItemCount());
        // A missing file must not open the player; the entry is dropped from the database and the
        // adapter instead.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void historyShowsADateHeaderWhereTheDayChanges() throws Exception {
        startApp();
        page(1);
        RecyclerView history = list(fragment(activity, DMVideoHistoryFragment.class), R.id.video_history_list);
        long today = System.currentTimeMillis();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        ArrayList<MediaWrapper> played = new ArrayList<>();
        // The third video, old, is stored through the same helper, so it has a real file like the
        // other two.
        for (MediaWrapper mw : new MediaWrapper[]{city, beach, video(app, "Movies", "old")}) {
            played.add(mw);
        }
        // city is played now and beach one second earlier, which keeps them on the same day as
        // each other. old is dated one day back, so a header is expected where the day changes
        // between rows 1 and 2.
        played.get(0).setPlayedDate(today);
        played.get(1).setPlayedDate(today - 1000);
        played.get(2).setPlayedDate(yesterday.getTimeInMillis());
        ((DMVideoHistoryAdapter) history.getAdapter()).setList(played, true);
        history = list(fragment(activity, DMVideoHistoryFragment.class), R.id.video_history_list);

        assertEquals(View.VISIBLE, row(history, 0, R.id.tv_played_time).getVisibility());
        // Row 1 shares row 0's day, so its header is hidden; rows 0 and 2 fall on different days
        // and show different header texts.
        assertEquals(View.GONE, row(history, 1, R.id.tv_played_time).getVisibility());
        assertEquals(View.VISIBLE, row(history, 2, R.id.tv_played_time).getVisibility());
        assertFalse(((TextView) row(history, 0, R.id.tv_played_time)).getText().toString()
                .equals(((TextView) row(history, 2, R.id.tv_played_time)).getText().toString()));

        // The first row's file is gone: a tap drops it, and yesterday's row keeps its header
        assertTrue(new File(city.getLocation()).delete());
        row(history, 0, R.id.history_item_layout).performClick();
        history = list(fragment(activity, DMVideoHistoryFragment.class), R.id.video_history_list);
        assertEquals(2, history.getAdapter().getItemCount());
        // beach moves up to row 0 and, with no row above it, now shows a header of its own.
        assertEquals(View.VISIBLE, row(history, 0, R.id.tv_played_time).getVisibility());
        assertEquals(View.VISIBLE, row(history, 1, R.id.tv_played_time).getVisibility());
    }

    @Test
    public void sharingAVideoFromTheHistoryLetsTheAppsThatTakeVideoReadIt() throws Exception {
        UriGrants.installSendApp(app, "video/*");
        MediaDatabase.getInstance().addHistory(beach);
        startApp();
        page(1);
        RecyclerView history = list(fragment(activity, DMVideoHistoryFragment.class), R.id.video_history_list);
        row(history, 0, R.id.history_img_more).performClick();
        clickPopupItem("Share");
        // The started activity is a chooser; the actual send intent travels in its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        // The recorded grants must be exactly the one expected entry for the installed app.
        assertEquals("[com.example.mail content]", UriGrants.granted.toString());
    }
}
