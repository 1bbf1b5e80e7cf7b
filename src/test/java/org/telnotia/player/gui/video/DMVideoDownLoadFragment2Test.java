/*
 * Robolectric tests of the download page in MainActivity's video tab, run against a local
 * VideoServer that serves a temporary folder. setUp writes a version file, an XML list of two
 * videos, the two video files and one cover, and starts the server. It then wipes the app's local
 * list folder, stored list version and media database, and hands the server URL to
 * Devices.install. openPage builds the activity and moves the pager to the page;
 * openPageAndRefresh also waits for the list file, refreshes and waits for two rows. Because
 * downloads and fetches run on other threads, waitFor alternates main-looper time with real sleeps
 * until a condition holds.
 */
package org.telnotia.player.gui.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import org.telnotia.player.R;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.gui.audio.AudioPlayer;
import org.telnotia.player.gui.video.online.downloadV10.VideoDownloadManager;
import org.telnotia.player.gui.video.online.downloadV10.VideoDownloadManager.TaskItemAdapter.TaskItemViewHolder;
import org.telnotia.player.gui.video.online.videoinfo.HttpOpenHelper;
import org.telnotia.player.host.Devices;
import org.telnotia.player.host.FileMediaPlayerShadow;
import org.telnotia.player.host.VideoServer;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.PreferenceStore;

/** The video tab's download page against the server stand-in, started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileMediaPlayerShadow.class)
public class DMVideoDownLoadFragment2Test {
    /**
     * Static, so it keeps counting across tests in one JVM; it feeds the file names, the served
     * version and the Random seed.
     */
    private static int sRun = 0;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private VideoServer server;
    private MainActivity activity;
    private DMVideoDownLoadFragment2 page;
    private String sea;
    private String city;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Names differ from run to run: the download service and the task table live on in
        // this JVM between tests.
        sRun++;
        sea = "Sea Waves " + sRun + ".mp4";
        city = "City " + sRun + ".mp4";
        File root = folder.getRoot();
        new File(root, "video").mkdirs();
        new File(root, "cover").mkdirs();
        // The served version is sRun, so it differs from one test to the next.
        write(new File(root, "version.txt"), sRun + "\n");
        write(new File(root, "videoInfo.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<videos>\n"
                + video(1, sea, 600_000, 65_000) + video(2, city, 300_000, 30_000) + "</videos>\n");
        // The array is 600_000 bytes, matching the videosize declared for this video. Random
        // content seeded by sRun makes the byte-for-byte comparison after download meaningful.
        // mp4Head then overwrites the first 224 bytes (a 216-byte moov box plus the 8-byte mdat
        // header).
        byte[] bytes = new byte[600_000];
        new Random(sRun).nextBytes(bytes);
        mp4Head(bytes, 600, 640, 360);
        Files.write(new File(root, "video/" + sea).toPath(), bytes);
        // City is all zero bytes with no MP4 header; only the scrolling test rewrites it as a
        // 300-second MP4.
        Files.write(new File(root, "video/" + city).toPath(), new byte[300_000]);
        // Only Sea Waves has a cover on the server; the listing test checks that this cover ends
        // up in the list's folder.
        Files.write(new File(root, "cover/" + sea.replace(".mp4", ".jpg")).toPath(), new byte[]{1, 2, 3});
        server = new VideoServer(root, 0).start();

        // Removing the local list folder and setting the stored version to -1 keep each test from
        // starting with an earlier test's list file or version.
        deleteAll(new File(HttpOpenHelper.PATH_VIDEO_INFO_XML_DIR));
        PreferenceStore.saveInt(HttpOpenHelper.VIDEO_INFO_XML_VERSION_NUM, -1);
        MediaDatabase.getInstance().emptyDatabase();
        Devices.install(app, null, server.getUrl());
    }

    @After
    public void tearDown() throws InterruptedException {
        // Lets the downloader's last messages reach the main thread before the next test: its
        // message station, which lives on in this JVM, waits for them.
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 50 ms looper time plus 50 ms real sleep give about half a second in
            // which background threads can post and the main looper can deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        server.stop();
        // Cleared so the property does not carry into the next test.
        System.clearProperty(HttpOpenHelper.SERVER_PROPERTY);
    }

    private static String video(int id, String name, long size, long duration) {
        // videourl is the relative path video/<name>, matching where setUp writes each file under
        // the served root.
        return "<video><id>" + id + "</id><name>" + name + "</name><videosize>" + size + "</videosize>"
                + "<duration>" + duration + "</duration><videotype>Nature</videotype>"
                + "<publishyear>1950</publishyear><detail>Waves on rocks</detail>"
                + "<director>A. Director</director><studiodirector>Studio</studiodirector>"
                + "<license>CC0</license><videourl>video/" + name + "</videourl></video>\n";
    }

    /** Makes bytes an MP4 file of this many seconds and picture size: moov (mvhd, trak/tkhd), then mdat. */
    private static void mp4Head(byte[] bytes, int seconds, int width, int height) {
        // The box sizes add up: mvhd is 8 + 4 + 8 + 4 + 4 + 80 = 108, tkhd is 8 + 4 + 72 + 4 + 4 =
        // 92, trak is 8 + 92 = 100, and moov is 8 + 108 + 100 = 216. The timescale of 1000 units a
        // second makes 600 seconds a duration of 600000. Width and height are shifted into 16.16
        // fixed point. mdat spans the rest of the array, e.g. 600000 - 216 = 599784 bytes
        // including its own header.
        ByteBuffer mp4 = ByteBuffer.wrap(bytes);
        mp4.putInt(216).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putLong(0)
                .putInt(1000).putInt(seconds * 1000).put(new byte[80]);
        mp4.putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes()).putInt(0).put(new byte[72])
                .putInt(width << 16).putInt(height << 16);
        mp4.putInt(bytes.length - 216).put("mdat".getBytes());
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, so recursion stops there, and
        // a missing root is just a failed delete rather than an error.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Any negative type leaves no active network (tests pass -1); otherwise a connected
        // network of that type is reported.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper while the app's threads work, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 s of real time. Each pass advances the main looper by 50 ms and
        // sleeps 50 ms so worker threads progress. The final idle runs whatever the last pass
        // posted, before the caller checks anything.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, goes to the download page and waits until the page has fetched the list. */
    private void openPage() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.dm_view_pager);
        // Page index 2 is the download page; smoothScroll false avoids an animation, so the idle
        // below creates the fragment.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The page may sit in a child fragment manager, so find searches the whole fragment tree.
        page = find(activity.getSupportFragmentManager(), DMVideoDownLoadFragment2.class);
        assertNotNull(page);
    }

    private static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            // Only fragments with a host are searched inside, because getChildFragmentManager
            // throws for a fragment that is not attached.
            T inner = f.getHost() != null ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private RecyclerView list() {
        // Robolectric does no real layout pass, so each call measures and lays out the list at a
        // fixed 1080 by 6000 pixels, tall enough for both rows to get bound view holders.
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.video_download_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    private int rows() {
        return list().getAdapter().getItemCount();
    }

    private TaskItemViewHolder row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which the
        // scrolling test relies on.
        return (TaskItemViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    /** The first visit fetches the list; the user's refresh (menu) then shows it. */
    private void openPageAndRefresh() throws Exception {
        openPage();
        File xml = new File(HttpOpenHelper.PATH_VIDEO_INFO_XML_DIR, "videoInfo.xml");
        // A length above zero, not mere existence, shows the list file has content before the
        // refresh reads it.
        waitFor("the list file", () -> xml.length() > 0);
        shadowOf(activity).clickMenuItem(R.id.ml_menu_refresh);
        waitFor("two rows", () -> rows() == 2);
        waitFor("the download service", () -> FileDownloader.getImpl().isServiceConnected());
        // Forces the rows to bind again once the download service is connected, before tests read
        // or tap them.
        list().getAdapter().notifyDataSetChanged();
    }

    @Test
    public void pageListsTheServersVideosWithCoverAndFacts() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        openPageAndRefresh();

        TaskItemViewHolder first = row(0);
        assertEquals("Sea Waves " + sRun, first.mVideoName.getText().toString());
        // Formatting with the app's own FileSizeFormatter keeps the test independent of the exact
        // size format.
        assertEquals(FileSizeFormatter.formatFileSize(600_000), first.mVideoSize.getText().toString());
        // The row shows the XML duration, 65_000 ms = 1 min 5 s, not the 600 s written in the
        // file's header.
        assertEquals("01:05", first.mVideoTotalTime.getText().toString());
        assertEquals("1950", first.mVideoPublishYear.getText().toString());
        assertTrue(((TextView) first.mDetail.findViewById(R.id.collapsible_content)).getText().toString()
                .contains("A. Director"));
        assertEquals("City " + sRun, row(1).mVideoName.getText().toString());
        assertEquals(View.GONE, page.getView().findViewById(R.id.list_empty).getVisibility());
        // The missing cover was fetched from the server into the list's folder.
        File cover = new File(HttpOpenHelper.PATH_VIDEO_INFO_XML_DIR, sea.replace(".mp4", ".jpg"));
        waitFor("the cover", cover::exists);
    }

    @Test
    public void downloadOnMobileAsksFirstRunsToTheEndAndPlaysFromTheRow() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        openPageAndRefresh();
        File target = new File(HttpOpenHelper.PATH_VIDEO, sea);
        // The metadata retriever shadow returns only metadata registered for a path, so the
        // downloaded file's duration is given here, matching the XML.
        ShadowMediaMetadataRetriever.addMetadata(target.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        row(0).mVideoDownloadButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // On a mobile network the prompt comes first; until it is confirmed nothing is written to
        // the target path.
        assertFalse(target.exists());
        prompt.findViewById(R.id.btn_ok).performClick();

        Uri uri = Uri.fromFile(target);
        waitFor("the file in the media database", () -> MediaDatabase.getInstance().getMedia(uri) != null);
        // The device's media scanner is told of the downloaded file itself.
        boolean scanned = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) && uri.equals(sent.getData());
        assertTrue(scanned);
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "video/" + sea).toPath()),
                Files.readAllBytes(target.toPath()));
        // Once the file is complete, the row hides its download button.
        assertEquals(View.GONE, row(0).mVideoDownloadButton.getVisibility());

        network(ConnectivityManager.TYPE_WIFI);
        row(0).mPlayPauseButton.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(uri, started.getData());
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // At 150_000 bytes a second the 600_000-byte file takes about 4 s, leaving time to pause
        // after 100_000 bytes.
        server.setBytesPerSecond(150_000);
        openPageAndRefresh();
        File target = new File(HttpOpenHelper.PATH_VIDEO, sea);
        String url = server.getUrl() + "/video_player/video/" + Uri.encode(sea);
        // This is the same id the app's task gets, provided the URL is built the same way, so the
        // test can read progress and status straight from FileDownloader.
        int id = FileDownloadUtils.generateId(url, target.getPath());

        row(0).mVideoDownloadButton.performClick();
        waitFor("part of the file", () -> FileDownloader.getImpl().getSoFar(id) > 100_000);
        row(0).mDownloadProgressBar.performClick();
        // -2 is FileDownloader's paused status.
        waitFor("the pause", () -> FileDownloader.getImpl().getStatus(id, target.getPath()) == -2);
        // A paused download has not put its partial data at the target path.
        assertFalse(target.exists());
        waitFor("the download button back", () -> row(0).mVideoDownloadButton.getVisibility() == View.VISIBLE);
        long paused = FileDownloader.getImpl().getSoFar(id);
        assertTrue(paused < 600_000);

        server.setBytesPerSecond(0);
        row(0).mVideoDownloadButton.performClick();
        waitFor("the whole file", target::exists);
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "video/" + sea).toPath()),
                Files.readAllBytes(target.toPath()));
        // The second request asked only for the rest.
        boolean resumed = false;
        for (String range : server.getRanges()) {
            // Matches a Range header that starts past byte zero, e.g. "bytes=250000-", which shows
            // the second request resumed instead of starting over.
            if (range.matches("bytes=[1-9][0-9]*-.*")) resumed = true;
        }
        assertTrue(server.getRanges().toString(), resumed);
    }

    @Test
    public void serverStoppedShowsTheEmptyStateAndTheAppRuns() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // With the server stopped before the page opens, the list fetch and the refresh both fail.
        server.stop();
        openPage();
        shadowOf(activity).clickMenuItem(R.id.ml_menu_refresh);
        waitFor("the empty state", () -> page.getView().findViewById(R.id.list_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, rows());
        // The failure must neither finish the activity nor crash the test.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutNetworkRefreshClearsTheList() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        openPageAndRefresh();

        network(-1);
        shadowOf(activity).clickMenuItem(R.id.ml_menu_refresh);
        waitFor("the empty state", () -> page.getView().findViewById(R.id.list_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, rows());
    }

    @Test
    public void previewStopsAtFiveMinutesAndShowsTheDownloadHelp() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        openPageAndRefresh();
        TaskItemViewHolder first = row(0);
        first.mPlayPauseButton.performClick();
        waitFor("the preview playing", () -> first.getController().isPlaying());
        assertEquals(View.GONE, first.mVideoDefaultCover.getVisibility());

        // Paused, the stream then fails (the connection drops): the cover comes back, and the
        // next tap plays the preview again.
        first.mPlayPauseButton.performClick();
        assertTrue(first.getController().isPaused());
        // The preview player is a private field of the row's controller; its shadow is taken so
        // the test can inject the error.
        ShadowMediaPlayer player = Shadow.extract(ReflectionHelpers.getField(first.getController(), "mPlayer"));
        // As on a device, a failed player refuses every later call.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(View.VISIBLE, first.mVideoDefaultCover.getVisibility());
        first.mPlayPauseButton.performClick();
        waitFor("the preview playing again", () -> first.getController().isPlaying());

        // The user drags the overlay bar to 60%, past the five-minute mark.
        first.onProgressChanged(first.mOverlaySeekBar, 60, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.getController().isPlaying());
        assertEquals("05:00", first.mVideoPlayedTime.getText().toString());
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.btn_ok).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void scrollingThePlayingRowAwayStopsItNotTheRowPlayedBefore() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        byte[] bytes = new byte[300_000];
        // City gets an MP4 header of 300 s at the same picture size, so the second row also has a
        // video to preview.
        mp4Head(bytes, 300, 640, 360);
        Files.write(new File(folder.getRoot(), "video/" + city).toPath(), bytes);
        openPageAndRefresh();
        // The list's own refresh, 5 s after the user's, is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        RecyclerView list = list();
        // height is a laid-out row's height; the list is then given a viewport of half that.
        int height = row(0).itemView.getHeight();
        // A screen half a row high.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height / 2, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height / 2);

        TaskItemViewHolder first = (TaskItemViewHolder) list.findViewHolderForAdapterPosition(0);
        first.mPlayPauseButton.performClick();
        waitFor("the first preview playing", () -> first.getController().isPlaying());
        list.scrollBy(0, 10);
        // After scrolling height - 20 in total, the top 20 pixels of the viewport still show row 0
        // and row 1 begins below them, so both rows have view holders when the second preview
        // starts.
        list.scrollBy(0, height - 30);
        TaskItemViewHolder second = (TaskItemViewHolder) list.findViewHolderForAdapterPosition(1);
        second.mPlayPauseButton.performClick();
        waitFor("the second preview playing", () -> second.getController().isPlaying());
        // Starting the second preview must stop the first.
        assertFalse(first.getController().isPlaying());
        list.scrollBy(0, 10);
        // Back at the top: the second row is off the screen.
        list.scrollBy(0, -height);
        assertEquals(null, list.findViewHolderForAdapterPosition(1));
        assertFalse(second.getController().isPlaying());
    }

    @Test
    public void listMissingAtTheFirstVisitIsFetchedAtTheNextRefresh() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        File served = new File(folder.getRoot(), "videoInfo.xml");
        File aside = new File(folder.getRoot(), "aside.xml");
        assertTrue(served.renameTo(aside));
        openPage();
        // The list's download (it makes the list's folder) meets the missing file.
        waitFor("the list download", () -> new File(HttpOpenHelper.PATH_VIDEO_INFO_XML_DIR).isDirectory());
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The list is served again only after the failed fetch, so the next refresh must fetch it
        // anew.
        assertTrue(aside.renameTo(served));
        shadowOf(activity).clickMenuItem(R.id.ml_menu_refresh);
        File xml = new File(HttpOpenHelper.PATH_VIDEO_INFO_XML_DIR, "videoInfo.xml");
        waitFor("the list file", () -> xml.length() > 0);
        // As in openPageAndRefresh, one refresh fetches the list file and a second one shows its
        // rows.
        shadowOf(activity).clickMenuItem(R.id.ml_menu_refresh);
        waitFor("two rows", () -> rows() == 2);
    }

    @Test
    public void aClosedVideoTabLeavesNoListenerForDownloads() throws Exception {
        // Only setup() is run, without moving the pager; these pages are found at once.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        VideoListFragment videos = find(started.get().getSupportFragmentManager(), VideoListFragment.class);
        assertNotNull(videos);
        // These static lists are read once, and the same objects are checked again after destroy,
        // so the test sees removals from the very lists the pages joined.
        List<?> listeners = ReflectionHelpers.getStaticField(VideoDownloadManager.class, "mDmRefreshListener");
        DMVideoHistoryFragment history = find(started.get().getSupportFragmentManager(), DMVideoHistoryFragment.class);
        List<?> lists = ReflectionHelpers.getStaticField(DMVideoFileBrowserSecondFragment.class, "mDmRefreshListener");
        List<?> audio = ReflectionHelpers.getStaticField(AudioPlayer.class, "sPlaylistRefresh");
        assertTrue(listeners.contains(videos));
        assertTrue(audio.contains(videos));
        assertTrue(lists.contains(history));
        // The full lifecycle down to destroy is what must remove the listeners.
        started.pause().stop().destroy();
        // The pages leave every list of listeners they joined.
        assertFalse(listeners.contains(videos));
        assertFalse(audio.contains(videos));
        assertFalse(lists.contains(history));
    }
}
