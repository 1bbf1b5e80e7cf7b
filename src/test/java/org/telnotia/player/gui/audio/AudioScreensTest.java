/*
 * Exercises the audio tab end to end through Robolectric. setUp empties MediaDatabase and the
 * user's playlists, writes three song files into a TemporaryFolder and stores their records. Each
 * test then opens MainActivity on the audio tab and reaches a page through page(). Lists are read
 * by laying out a RecyclerView with list() and reading bound rows with row(). Popup menus are
 * picked with menu(), and dialogs come from ShadowDialog. Work that finishes on background threads
 * or after a delay is waited for with await(), which runs the main looper until a condition holds.
 */
package org.telnotia.player.gui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.gui.SecondaryActivity;
import org.telnotia.player.host.Devices;
import org.telnotia.player.host.MediaHost;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaLibrary;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.PreferenceStore;

/**
 * The audio tab's jobs, driven through MainActivity: songs, folders, playlists and their menus.
 * Songs are real files in one folder, stored in MediaDatabase as a scan would store them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * A fresh folder per test, removed afterwards, so files renamed or deleted by one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MediaDatabase db;
    private File music;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        Devices.bindServices(app);
        db = MediaDatabase.getInstance();
        // Records and user playlists may remain from an earlier test in the same run, so both are
        // cleared before the songs are added.
        db.emptyDatabase();
        // Only user playlists are deleted; playlistNames skips the built-in ones.
        for (String name : playlistNames()) {
            db.playlistDelete(name);
        }
        music = folder.newFolder("Music");
        // Titles, sizes and dates differ in order, so each sort gives its own order.
        song("Bravo", 3000, 200);
        // The three songs are Bravo, alpha and Charlie, with sizes 3000, 1000, 2000 and dates 200,
        // 300, 100. Ascending size gives alpha, Charlie, Bravo, and ascending date gives Charlie,
        // Bravo, alpha. alpha's lower case checks that the name order ignores case.
        song("alpha", 1000, 300);
        song("Charlie", 2000, 100);
        // Stores a fixed sort value, so each test opens the song list in the same order: the name
        // order the first checks expect.
        PreferenceStore.saveInt("sort_by_audio", 4);
    }

    private void song(String title, int size, long date) throws Exception {
        File file = new File(music, title + ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        // The byte count sets the file size, which keeps the three sizes apart.
        out.write(new byte[size]);
        out.close();
        // Each song is registered 60 s long, long enough to keep playing while a test runs its
        // checks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The record is built with the title, an artist and the date that the sort checks rely on.
        MediaWrapper media = new MediaWrapper(Uri.fromFile(file), 0, 60000, 1, null, title, "Artist",
                null, null, null, 0, 0, null, -2, -2, 0, 0, date);
        // setSize stores the same size on the record.
        media.setSize(size);
        db.addMedia(media);
    }

    /** The user's playlists, after the four built-in ones. */
    private static List<String> playlistNames() {
        List<String> names = new ArrayList<>();
        List<PlaylistEntity> all = MediaLibrary.getInstance().getPlaylistEntity();
        // Starts at index 4: the first four entries of getPlaylistEntity are the built-in
        // playlists, which the playlist test finds at rows 0 to 3.
        for (int i = 4; i < all.size(); i++) names.add(all.get(i).getPlaylistName());
        return names;
    }

    private String path(String title) {
        return new File(music, title + ".mp3").getAbsolutePath();
    }

    // ------------------------------------------------------------------ helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background loads and delayed reloads finish and their results reach the screen. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Runs up to 300 rounds of 50 ms looper time, each followed by a 10 ms real sleep, about
        // 15 s of looper time in all. The sleep gives background threads time to post their
        // results. The loop returns at the first round where done is true.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Idling first lets pending fragment transactions and page creation finish before the
        // child fragments are searched.
        idle();
        // The pages are children of the audio tab fragment, found by MainActivity.TAB_AUDIO, not
        // of the activity. An AssertionError names the missing type.
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_AUDIO);
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void openAudioTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showMainTab(MainActivity.TAB_AUDIO);
        idle();
    }

    private static RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(id);
        // Fixed 1000 × 4000 px bounds lay out and bind every row of these short lists, so
        // findViewHolderForAdapterPosition finds them. The helper is called again after each
        // change so the rows show current data.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // A position that was not laid out has no view holder, and the NullPointerException fails
        // the test.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(text(row(list, i), R.id.audio_title));
        return out;
    }

    /** Picks the item with this id in the popup menu shown last. */
    private void menu(int id) {
        idle();
        // getLatestPopupWindow returns the popup shown last; its menu entries are in a ListView
        // somewhere inside the content view.
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView list = find(window.getContentView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == id) {
                // The click goes through the list's own item handler, as a tap would. The test
                // fails if no entry has the id.
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        fail("no menu item");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that returns the first view of the type, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Dialog dialog() {
        // This is the dialog shown last anywhere in the app, so it has to be taken right after the
        // action that opened it.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private RecyclerView songs() throws Exception {
        final DMAudioAllFragment all = page(DMAudioAllFragment.class);
        // Waits until the background load has filled in all three songs, then lays the list out
        // again.
        await(() -> list(all, R.id.dm_audio_all_list).getAdapter().getItemCount() == 3);
        return list(all, R.id.dm_audio_all_list);
    }

    // ------------------------------------------------------------------ songs

    @Test
    public void swipingToAnotherPageSelectsItsTab() {
        openAudioTab();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.dm_audio_view_pager);
        // Moving the pager to page 2 in code must select tab 2, as a swipe would.
        pager.setCurrentItem(2);
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.dm_audio_tablayout)).getSelectedTabPosition());
    }


    @Test
    public void songsAreListedByNameAndTheSortMenuReordersThemAndIsKept() throws Exception {
        openAudioTab();
        RecyclerView list = songs();
        assertEquals("[alpha, Bravo, Charlie]", titles(list).toString());
        // The drag helper is attached to the list.
        assertEquals(1, list.getItemDecorationCount());

        DMAudioAllFragment all = page(DMAudioAllFragment.class);
        // The date order is ascending: Charlie 100, Bravo 200, alpha 300.
        all.onOptionsItemSelected(new RoboMenuItem(R.id.ml_menu_sortby_date));
        assertEquals("[Charlie, Bravo, alpha]", titles(list(all, R.id.dm_audio_all_list)).toString());
        // The same entry again reverses the order.
        all.onOptionsItemSelected(new RoboMenuItem(R.id.ml_menu_sortby_date));
        assertEquals("[alpha, Bravo, Charlie]", titles(list(all, R.id.dm_audio_all_list)).toString());
        all.onOptionsItemSelected(new RoboMenuItem(R.id.ml_menu_sortby_length));
        // All three records have the same 60000 duration, and the expected order matches ascending
        // size: alpha 1000, Charlie 2000, Bravo 3000.
        assertEquals("[alpha, Charlie, Bravo]", titles(list(all, R.id.dm_audio_all_list)).toString());
        // The chosen sort is written to the store, which reads back 3 after the length entry.
        assertEquals(3, PreferenceStore.getInt("sort_by_audio", 0));
    }

    @Test
    public void tappingASongPlaysTheListFromItAndMarksItsRow() throws Exception {
        openAudioTab();
        RecyclerView list = songs();
        // Row 1 is Bravo in name order.
        row(list, 1).performClick();
        await(() -> PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying());
        PlaybackService service = PlaybackService.getInstance();
        assertEquals(path("Bravo"), service.getCurrentMediaLocation());
        // The whole list is queued, not only the tapped song.
        assertEquals(3, service.getCount());
        // Starting playback also starts AudioPlayer.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), started.getComponent().getClassName());

        // The list is fetched again so its rows are rebound after playback began; only the playing
        // song's row shows the flag.
        list = list(page(DMAudioAllFragment.class), R.id.dm_audio_all_list);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.audio_playing_flag).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.audio_playing_flag).getVisibility());
    }

    @Test
    public void tappingASongWhoseFileIsGoneDropsItsRowAndRecordInsteadOfPlaying() throws Exception {
        openAudioTab();
        RecyclerView list = songs();
        // The file is deleted under the list, so its record still exists when the row is tapped.
        assertTrue(new File(path("Bravo")).delete());
        row(list, 1).performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, db.getAudioList().size());
        PlaybackService service = PlaybackService.getInstance();
        // The service may never have started, so either no instance or a stopped one passes.
        assertTrue(service == null || !service.isPlaying());
    }

    @Test
    public void playNextPutsTheSongAfterTheCurrentOneAndAddToQueueAppendsItOnce() throws Exception {
        openAudioTab();
        RecyclerView list = songs();
        row(list, 0).performClick(); // alpha, Bravo, Charlie from alpha
        await(() -> PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying());
        PlaybackService service = PlaybackService.getInstance();

        row(list, 2).findViewById(R.id.audio_more).performClick();
        // Play next on Charlie puts it at index 1, right after the playing alpha, and alpha stays
        // current at 0.
        menu(R.id.audio_item_play_next);
        // A new wrapper for the same file is found, so getMediaIndex does not need the queued
        // object itself.
        assertEquals(1, service.getMediaIndex(new MediaWrapper(Uri.fromFile(new File(path("Charlie"))), 1)));
        assertEquals(0, service.getCurrentMediaPosition());

        // The queue is now alpha, Charlie, Bravo, so Charlie was moved rather than copied.
        // Removing Bravo leaves two entries.
        service.removeLocation(path("Bravo"));
        row(list, 1).findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_append);
        row(list, 1).findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_append);
        // The first append adds Bravo as the third entry. The second finds it already queued and
        // adds nothing, so the count stays 3.
        assertEquals(3, service.getCount());
        assertEquals(2, service.getMediaIndex(new MediaWrapper(Uri.fromFile(new File(path("Bravo"))), 1)));
    }

    @Test
    public void playNextAndAddToQueueDoNothingWhileNoPlaybackServiceRuns() throws Exception {
        // The service is gone and binding it hands back nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlaybackService.class),
                new ComponentName(app, PlaybackService.class), null);
        // Destroying the instance clears getInstance, which the final check relies on. With
        // binding handing back null, neither menu action can reach or start a service.
        PlaybackService.getInstance().onDestroy();
        openAudioTab();
        RecyclerView list = songs();
        row(list, 0).findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_play_next);
        row(list, 0).findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_append);
        assertNull(PlaybackService.getInstance());
    }

    @Test
    public void renameRenamesTheFileAndItsRowButRefusesAnEmptyOrTakenName() throws Exception {
        openAudioTab();
        RecyclerView list = songs();

        row(list, 1).findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_rename);
        Dialog rename = dialog();
        // A name made only of spaces is refused, and the dialog stays open.
        type(rename, R.id.new_name_input, "   ");
        click(rename, R.id.btn_ok);
        assertTrue(rename.isShowing());
        type(rename, R.id.new_name_input, "Charlie");
        click(rename, R.id.btn_ok);
        // A name already used by a file in the folder is refused as well, this time with the
        // warning, and the file keeps its name.
        assertTrue(rename.isShowing());
        assertEquals(View.VISIBLE, rename.findViewById(R.id.warning).getVisibility());
        assertTrue(new File(path("Bravo")).exists());

        type(rename, R.id.new_name_input, "Delta");
        click(rename, R.id.btn_ok);
        assertFalse(rename.isShowing());
        assertFalse(new File(path("Bravo")).exists());
        // An accepted name renames the file on disk and closes the dialog.
        assertTrue(new File(path("Delta")).exists());
        final DMAudioAllFragment all = page(DMAudioAllFragment.class);
        // The list reloads and sorts the new title into name order, and the record's title follows
        // the rename.
        await(() -> titles(list(all, R.id.dm_audio_all_list)).toString().equals("[alpha, Charlie, Delta]"));
        assertEquals("Delta", db.getMedia(Uri.fromFile(new File(path("Delta")))).getTitle());
    }

    @Test
    public void addToPlaylistPutsTheSongInTheChosenPlaylist() throws Exception {
        // The playlist exists before the screen opens, so the picker lists it.
        db.playlistAdd("Road");
        openAudioTab();
        RecyclerView list = songs();
        row(list, 2).findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_add_to_playlist);
        Dialog picker = dialog();
        RecyclerView names = (RecyclerView) picker.findViewById(R.id.playlist_list);
        // The picker's list is laid out like the song list so its rows can be read and tapped.
        names.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        names.layout(0, 0, 800, 800);
        // The picker may list other playlists as well, so Road's row is found by its text.
        int road = -1;
        for (int i = 0; i < names.getAdapter().getItemCount(); i++) {
            if ("Road".equals(text(row(names, i), R.id.add_playlist_name))) road = i;
        }
        row(names, road).performClick();
        click(picker, R.id.ok);
        // Only Charlie's path was added, and OK closes the picker.
        assertEquals("[" + path("Charlie") + "]", db.playlistGetItems("Road").toString());
        assertFalse(picker.isShowing());
    }

    @Test
    public void deleteRemovesTheFileItsRowAndItsRecord() throws Exception {
        openAudioTab();
        RecyclerView list = songs();
        row(list, 0).findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_delete);
        // Confirming removes alpha's file, row and record, and the other two songs stay in order.
        click(dialog(), R.id.btn_confirm_yes);
        assertFalse(new File(path("alpha")).exists());
        assertEquals("[Bravo, Charlie]", titles(list(page(DMAudioAllFragment.class), R.id.dm_audio_all_list)).toString());
        assertEquals(2, db.getAudioList().size());
    }

    @Test
    public void setAsRingtoneAsksForThePermissionThenSetsTheSongAsTheRingtone() throws Exception {
        MediaHost.install(app, music);
        openAudioTab();
        RecyclerView list = songs();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for the write-settings op makes the settings-write check report no
        // permission, so the first attempt has to ask for it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        row(list, 0).findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_set_ringtone);
        // Without the permission, the app opens the system write-settings screen and sets nothing.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // The user lets the app change system settings, and picks the song again.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        row(list, 0).findViewById(R.id.audio_more).performClick();
        menu(R.id.audio_item_set_ringtone);
        // With the permission, the ringtone is set at once and a toast names the song by its
        // title.
        assertEquals(app.getString(R.string.ringtone_set, "alpha"), ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone setting holds a content Uri; querying its DATA column shows that it points
        // at alpha's file.
        try (Cursor c = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(path("alpha"), c.getString(0));
        }
    }

    // ------------------------------------------------------------------ folders

    @Test
    public void foldersShowTheirSongCountAndOpenToTheirSongs() throws Exception {
        openAudioTab();
        final DMAudioFileBrowserFragment folders = page(DMAudioFileBrowserFragment.class);
        // All three songs are in one folder, so the folder list has a single row.
        await(() -> list(folders, R.id.file_list).getAdapter().getItemCount() == 1);
        View row = row(list(folders, R.id.file_list), 0);
        assertEquals("Music", text(row, R.id.folder_name));
        // The row states the count in two views: one starts with "3 Songs" and the other reads "3
        // Audios".
        assertTrue(text(row, R.id.folder_video_num_size).startsWith("3 Songs"));
        assertEquals("3 Audios", text(row, R.id.folder_item_num));

        // A tap while an update of the list is pending opens nothing.
        list(folders, R.id.file_list).getAdapter().notifyDataSetChanged();
        row.findViewById(R.id.folder_item_layout).performClick();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("audio_file_browser"));

        // The row is fetched again after a fresh layout. A tap on it now opens the folder's songs
        // under the "audio_file_browser" tag.
        row = row(list(folders, R.id.file_list), 0);
        row.findViewById(R.id.folder_item_layout).performClick();
        idle();
        final Fragment opened = activity.getSupportFragmentManager().findFragmentByTag("audio_file_browser");
        assertTrue(opened instanceof DMAudioFileBrowserSecondFragment);
        // The folder's page loads its songs in the background, so the three rows are awaited.
        await(() -> list(opened, R.id.playlist_second).getAdapter().getItemCount() == 3);
    }

    @Test
    public void aFolderSongsPlayNextGoesRightAfterThePlayingSong() throws Exception {
        openAudioTab();
        final DMAudioFileBrowserFragment folders = page(DMAudioFileBrowserFragment.class);
        await(() -> list(folders, R.id.file_list).getAdapter().getItemCount() == 1);
        row(list(folders, R.id.file_list), 0).findViewById(R.id.folder_item_layout).performClick();
        idle();
        final Fragment opened = activity.getSupportFragmentManager().findFragmentByTag("audio_file_browser");
        await(() -> list(opened, R.id.playlist_second).getAdapter().getItemCount() == 3);
        // Play all queues the folder's songs. The queue order read back here is what the play-next
        // check compares against.
        opened.onOptionsItemSelected(new RoboMenuItem(R.id.browse_play_all));
        await(() -> PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying());
        PlaybackService service = PlaybackService.getInstance();
        String first = service.getCurrentMediaLocation();
        String last = service.getMedias().get(2).getLocation();

        RecyclerView songs = list(opened, R.id.playlist_second);
        for (int i = 0; i < 3; i++) {
            // Rows on the folder page show file names, so the last queued song's row is found by
            // the file name of its location.
            if (text(row(songs, i), R.id.audio_title).equals(new File(last).getName())) {
                row(songs, i).findViewById(R.id.audio_more).performClick();
            }
        }
        menu(R.id.audio_item_play_next);
        // Play next moves that song to right after the playing one. The current song is unchanged,
        // the moved song now sits at index 1, and the queue stays three long.
        assertEquals(first, service.getCurrentMediaLocation());
        assertEquals(last, service.getMedias().get(1).getLocation());
        assertEquals(3, service.getCount());
    }

    @Test
    public void overlappingReloadsListEachSongAndFolderOnce() throws Exception {
        openAudioTab();
        final DMAudioAllFragment all = page(DMAudioAllFragment.class);
        final DMAudioFileBrowserFragment folders = page(DMAudioFileBrowserFragment.class);
        songs();
        await(() -> list(folders, R.id.file_list).getAdapter().getItemCount() == 1);
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 10; i++) {
                // Ten refreshes of each page in a row start loads that overlap.
                all.onRefresh();
                folders.onRefresh();
            }
            // Half a second of real time lets the background loads finish, and the idle then
            // delivers their results.
            Thread.sleep(500);
            idle();
            // However many loads overlapped, each song is listed once and the single folder still
            // counts 3.
            assertEquals("[alpha, Bravo, Charlie]", titles(list(all, R.id.dm_audio_all_list)).toString());
            RecyclerView list = list(folders, R.id.file_list);
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("3 Audios", text(row(list, 0), R.id.folder_item_num));
        }
    }

    // ------------------------------------------------------------------ playlists

    @Test
    public void playlistsAreCreatedRenamedAndDeletedAfterTheBuiltInOnes() throws Exception {
        openAudioTab();
        final DMAudioPlayListFragment playlists = page(DMAudioPlayListFragment.class);
        // Before any user playlist exists, only the four built-in rows are shown, recently added
        // first and my favourite fourth.
        await(() -> list(playlists, R.id.playlist_recyclerview).getAdapter().getItemCount() == 4);
        RecyclerView list = list(playlists, R.id.playlist_recyclerview);
        assertEquals(DMAudioPlayListAdapter.PLAYLIST_RECENTLY_ADDED, text(row(list, 0), R.id.playlist_name));
        assertEquals(DMAudioPlayListAdapter.PLAYLIST_MY_FAVORITE, text(row(list, 3), R.id.playlist_name));

        // The create button sits on the first row, and the new playlist appears as the fifth row.
        row(list, 0).findViewById(R.id.playlist_create).performClick();
        Dialog create = dialog();
        type(create, R.id.playlist_name_input, "Road");
        click(create, R.id.btn_ok);
        await(() -> list(playlists, R.id.playlist_recyclerview).getAdapter().getItemCount() == 5);
        assertTrue(playlistNames().contains("Road"));

        // A taken name is refused with the warning.
        list = list(playlists, R.id.playlist_recyclerview);
        row(list, 4).findViewById(R.id.playlist_more).performClick();
        menu(R.id.playlist_rename);
        Dialog rename = dialog();
        // A built-in name counts as taken, so the warning shows and the dialog stays open.
        type(rename, R.id.playlist_name_input, DMAudioPlayListAdapter.PLAYLIST_MY_FAVORITE);
        click(rename, R.id.btn_ok);
        assertEquals(View.VISIBLE, rename.findViewById(R.id.playlist_warning).getVisibility());
        type(rename, R.id.playlist_name_input, "Trip");
        click(rename, R.id.btn_ok);
        // The rename is awaited because the list reloads before it shows the new name. Afterwards
        // the old name is gone from the store.
        await(() -> "Trip".equals(text(row(list(playlists, R.id.playlist_recyclerview), 4), R.id.playlist_name)));
        assertFalse(playlistNames().contains("Road"));

        row(list(playlists, R.id.playlist_recyclerview), 4).findViewById(R.id.playlist_more).performClick();
        menu(R.id.playlist_delete);
        // Deleting asks for confirmation; afterwards the list is back to the four built-in rows.
        click(dialog(), R.id.btn_confirm_yes);
        await(() -> list(playlists, R.id.playlist_recyclerview).getAdapter().getItemCount() == 4);
        assertFalse(playlistNames().contains("Trip"));
    }

    @Test
    public void aPlaylistsPlayNextGoesRightAfterThePlayingSong() throws Exception {
        db.playlistAdd("Road");
        db.playlistInsertItem("Road", path("alpha"));
        openAudioTab();
        row(songs(), 2).performClick(); // alpha, Bravo, Charlie from Charlie
        await(() -> PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying());
        PlaybackService service = PlaybackService.getInstance();
        final DMAudioPlayListFragment playlists = page(DMAudioPlayListFragment.class);
        await(() -> list(playlists, R.id.playlist_recyclerview).getAdapter().getItemCount() == 5);
        row(list(playlists, R.id.playlist_recyclerview), 4).findViewById(R.id.playlist_more).performClick();
        menu(R.id.playlist_play_next);
        // The playing song stays at 2, and Road's alpha goes to index 3, right after it. Reading
        // index 3 means the queue grew to four, so this alpha is added even though alpha is
        // already first in the queue.
        assertEquals(2, service.getCurrentMediaPosition());
        assertEquals(path("alpha"), service.getMedias().get(3).getLocation());
    }

    @Test
    public void pagesMarkedVisibleBeforeTheyAreCreatedWaitForTheirViewToLoad() {
        // A pager may mark a page visible before the page's onCreate.
        new DMAudioPlayListFragment().setUserVisibleHint(true);
        // The test passes if neither call throws on a page that has no view yet.
        new DMAudioFileBrowserFragment().setUserVisibleHint(true);
    }

    @Test
    public void aPlaylistOpensItsSongsInTheSecondaryScreenTitledWithItsName() throws Exception {
        db.playlistAdd("Road");
        db.playlistInsertItem("Road", path("Charlie"));
        db.playlistInsertItem("Road", path("alpha"));
        openAudioTab();
        final DMAudioPlayListFragment playlists = page(DMAudioPlayListFragment.class);
        await(() -> list(playlists, R.id.playlist_recyclerview).getAdapter().getItemCount() == 5);
        View road = row(list(playlists, R.id.playlist_recyclerview), 4);
        // Road holds two songs, shown as "2 Songs" on its row.
        assertEquals("2 Songs", text(road, R.id.songs_count));
        road.findViewById(R.id.playlist_item_layout).performClick();

        // Tapping the row starts SecondaryActivity. The test builds that activity from the started
        // intent, so it gets the same extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        final SecondaryActivity second = Robolectric.buildActivity(SecondaryActivity.class, started).setup().get();
        assertEquals("Road", second.getSupportActionBar().getTitle().toString());
        final Fragment songs = second.getSupportFragmentManager().getFragments().get(0);
        await(() -> list(songs, R.id.playlist_second).getAdapter().getItemCount() == 2);
        // Songs are listed in insertion order, Charlie first, and this page shows file names with
        // their extension.
        assertEquals("Charlie.mp3", text(row(list(songs, R.id.playlist_second), 0), R.id.audio_title));
    }

    /** An app that takes shared files, and the apps the app grants a Uri to (Robolectric keeps none). */
    public static class UriGrants {
        /**
         * Grants the app made, each stored as "package scheme"; installSendApp clears the list.
         */
        public static final List<String> granted = new ArrayList<>();

        /** Installs an app whose activity takes ACTION_SEND of this type, as a mail app does. */
        public static void installSendApp(Context context, String type) throws Exception {
            ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType(type);
            // The activity and its ACTION_SEND filter give the share intent a target for this MIME
            // type.
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, filter);
            granted.clear();
            // The app grants through the context it keeps; its base records the grants.
            ContextWrapper kept = ReflectionHelpers.getStaticField(AppUtils.class, "appContext");
            ReflectionHelpers.setField(ContextWrapper.class, kept, "mBase", new ContextWrapper(kept.getBaseContext()) {
                @Override
                public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                    granted.add(toPackage + " " + uri.getScheme());
                }
            });
        }
    }

    @Test
    public void sharingASongLetsTheAppsThatTakeAudioReadIt() throws Exception {
        UriGrants.installSendApp(app, "audio/*");
        openAudioTab();
        row(songs(), 0).findViewById(R.id.audio_more).performClick();
        menu(R.id.audo_item_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // There is exactly one grant, to the send app, for a content Uri, so the song is shared as
        // a content Uri rather than as a file path.
        assertEquals("[com.example.mail content]", UriGrants.granted.toString());
    }
}
