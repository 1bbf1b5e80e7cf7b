/*
 * Tests the search screen of MainActivity against a media library built from three files copied
 * into a temporary folder: two whose names hold "Morning" (a song and a video) and one that does
 * not. setUp fills the folder and installs it as the media store. It then scans, waits for the
 * scan, and only then builds the activity. search() opens the search fragment for a query and lays
 * out its result list, so that rows exist to be found by adapter position. menu() and shared()
 * then drive a row's popup menu and read what the share chooser was asked to send.
 */
package org.telnotia.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.telnotia.player.host.Devices;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.gui.video.VideoPlayerActivity;
import org.telnotia.player.host.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * Each test gets a fresh root that JUnit deletes afterwards, so the copies at the start of
     * setUp never meet a file already there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The app's services, bound as a device binds them.
        Devices.bindServices(RuntimeEnvironment.getApplication());
        // Emptied before the scan so that media rows from an earlier test cannot satisfy the count
        // of three that the loop below waits for.
        MediaDatabase.getInstance().emptyDatabase();
        // The device's media store holds two "Morning" files, a song and a video, and one other.
        copy("tone.wav", "Morning Tone.wav");
        copy("clip.mp4", "Morning Walk.mp4");
        copy("short.mp3", "Evening News.mp3");
        MediaHost.install(RuntimeEnvironment.getApplication(), folder.getRoot());
        // The media library scans the media store (as the settings' rescan does).
        MediaLibrary.getInstance().globalScanMedias(0);
        // Waits at most 100 rounds of about 100 ms, so about 10 s, while the library is still
        // working or holds fewer than three medias. If time runs out the test goes on anyway, and
        // the asserts on the results fail instead.
        for (int i = 0; i < 100 && (MediaLibrary.getInstance().isWorking()
                || MediaDatabase.getInstance().getMediaList().size() < 3); i++) {
            // Runs what the scan queued on the main looper; under Robolectric the test thread must
            // run those tasks itself.
            idle();
            Thread.sleep(100);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Reads from the classpath folder /media/; a missing resource gives a null stream and
     * Files.copy then throws. Files.copy also refuses a target that already exists.
     */
    private void copy(String resource, String name) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/media/" + resource)) {
            Files.copy(in, new File(folder.getRoot(), name).toPath());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric runs no layout pass of its own. Without the explicit measure and layout, the
     * RecyclerView binds no rows, and findViewHolderForAdapterPosition returns null. The 3000 px
     * height leaves room for all four result rows.
     */
    private View search(String query) {
        activity.showSearch(query);
        idle();
        View view = activity.getSupportFragmentManager().findFragmentByTag("search").getView();
        RecyclerView list = (RecyclerView) view.findViewById(R.id.search_result_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return view;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Depth-first walk in child order. Only the TextView's own visibility is checked, so a visible
     * TextView inside a hidden parent is still collected.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    @Test
    public void partOfATitleListsMatchingSongsAndVideosAndATapPlays() {
        // "morn" is a lower-case part of "Morning"; the asserts expect both Morning files listed
        // and the Evening one left out.
        View view = search("morn");
        RecyclerView list = (RecyclerView) view.findViewById(R.id.search_result_list);
        assertEquals(View.GONE, view.findViewById(R.id.search_empty).getVisibility());
        // Audio header, the song, video header, the video.
        assertEquals(4, list.getAdapter().getItemCount());
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Audio"));
        assertTrue(shown.toString(), shown.contains("Video"));
        assertTrue(shown.toString(), shown.toString().contains("Morning Tone"));
        assertTrue(shown.toString(), shown.toString().contains("Morning Walk"));
        assertTrue(shown.toString(), !shown.toString().contains("Evening"));

        // Positions run 0 Audio header, 1 song, 2 Video header, 3 video, so this taps the video
        // row. The started intent is then read from the application shadow's queue.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.layout_item).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Picks the item with this id in the popup menu shown last. */
    private static void menu(int id) {
        // Idling first lets the popup that the earlier click queued actually show.
        idle();
        ViewGroup window = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(window instanceof ListView)) window = (ViewGroup) window.getChildAt(0);
        ListView items = (ListView) window;
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
                // Clicks by position with no row view and id 0, which is enough to reach the
                // list's item-click listener.
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** The intent that the share chooser last started offers. */
    private static Intent shared() {
        // getNextStartedActivity removes the intent it returns, so two calls in a row read two
        // successive starts.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareFromTheSongAndVideoMenusSendsTheFile() {
        RecyclerView list = (RecyclerView) search("morn").findViewById(R.id.search_result_list);
        // Position 1 is the song row; its audio_more button opens the song's popup menu.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.audio_more).performClick();
        menu(R.id.audo_item_share);
        Uri song = shared().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Morning Tone.wav", song.getLastPathSegment());

        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.item_more).performClick();
        menu(R.id.video_share);
        Intent video = shared();
        assertEquals("Morning Walk.mp4", ((Uri) video.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // Only the video share is checked for an EXTRA_TEXT that mentions "video".
        assertTrue(video.getStringExtra(Intent.EXTRA_TEXT).contains("video"));
    }

    @Test
    public void songActionsWithoutAServiceOrDuringAListUpdateDoNothing() {
        // The playback service is gone (as after the sleep timer ended it) when the user searches.
        PlaybackService.getInstance().onDestroy();
        RecyclerView list = (RecyclerView) search("morn").findViewById(R.id.search_result_list);
        View song = list.findViewHolderForAdapterPosition(1).itemView;
        View video = list.findViewHolderForAdapterPosition(3).itemView;
        song.findViewById(R.id.audio_more).performClick();
        // With the service destroyed, play next and append must not throw; the test fails only if
        // one does.
        menu(R.id.audio_item_play_next);
        song.findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_append);

        // The results change, as after a delete, and the rows are not laid out again yet: taps
        // and long presses on them are ignored.
        list.getAdapter().notifyDataSetChanged();
        // Empties the queue of started activities so the assert below sees only what these taps
        // and long presses start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        song.findViewById(R.id.audio_item_layout).performClick();
        song.findViewById(R.id.audio_item_layout).performLongClick();
        video.findViewById(R.id.layout_item).performLongClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unmatchedOrEmptyQueryShowsTheEmptyState() {
        View view = search("nothing like this");
        assertEquals(View.VISIBLE, view.findViewById(R.id.search_empty).getVisibility());
        // No row: the list never got an adapter, or an empty one.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) view.findViewById(R.id.search_result_list)).getAdapter();
        assertTrue(adapter == null || adapter.getItemCount() == 0);

        // An empty query must also end on the empty state; only the empty view is checked here.
        view = search("");
        assertEquals(View.VISIBLE, view.findViewById(R.id.search_empty).getVisibility());
    }
}
