/*
 * Tests the scan that copies the device's media index into MediaDatabase. Files are copied from
 * the test resources into Music, Movies and Ringtones under the shared storage path. MediaHost is
 * pointed at a folder, and MediaLibrary.scanMediaItems runs the scan in the background while
 * scan() polls until it stops. freshDatabase rebuilds the singletons and removes earlier files and
 * covers, so each test sees only what it copied. Tests check stored facts, thumbnails, excluded
 * files, empty folders, removal by equality, an unreadable video, and an index row with no
 * duration.
 */
package org.telnotia.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.telnotia.player.gui.cover.CoverLoader;
import org.telnotia.player.host.MediaHost;
import org.telnotia.player.util.MediaStoreScanner;
import org.telnotia.player.util.StorageHelper;

/**
 * The scan job: the device's media store (the stand-in over a folder of real files) is scanned
 * through MediaLibrary and MediaStoreScanner into MediaDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {

    // the shared storage as the app saw it when it started (the blacklist is built from it)
    private final File storage = new File(StorageHelper.externalStoragePath);

    @Before
    public void freshDatabase() {
        // the app's singletons outlive one test's application; start each test on its own database
        ReflectionHelpers.setStaticField(MediaDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaLibrary.class, "instance", null);
        // MediaStoreScanner keeps its own static reference to the database, so it is pointed at
        // the new one; otherwise the scan would write into the previous test's database.
        ReflectionHelpers.setStaticField(MediaStoreScanner.class, "database", MediaDatabase.getInstance());
        // The copied folders and the saved covers live outside the per-test application, so they
        // are deleted by hand.
        for (String folder : new String[]{"Music", "Movies", "Ringtones"})
            delete(new File(storage, folder));
        delete(new File(CoverLoader.coverDir));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain or missing file, which ends the recursion. Delete
        // failures are ignored, so a missing path is fine.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    /**
     * The as name lets one resource be stored under several names, as song.mp3 becomes
     * Ringtones/bell.mp3 below.
     */
    private File copy(String name, String folder, String as) throws Exception {
        File target = new File(new File(storage, folder), as);
        target.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/media/" + name)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    private void scan(File folder) throws Exception {
        MediaHost.install(RuntimeEnvironment.getApplication(), folder);
        MediaLibrary.getInstance().scanMediaItems(false);
        // Polls at most 100 times at 50 ms, about 5 s, then idles the main looper to deliver
        // results posted there. The final assertion fails a scan that is still running after that.
        for (int i = 0; i < 100 && MediaLibrary.getInstance().isWorking(); i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MediaLibrary.getInstance().isWorking());
    }

    private static List<String> titles(List<MediaWrapper> media) {
        List<String> titles = new ArrayList<>();
        for (MediaWrapper mw : media)
            titles.add(mw.getTitle());
        // Sorted so the assertions do not depend on the order the database returns.
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void scanStoresTheFolderMediaWithTheirOwnFacts() throws Exception {
        File song = copy("song.mp3", "Music", "song.mp3");
        copy("tone.wav", "Music", "tone.wav");
        File clip = copy("clip.mp4", "Movies", "clip.mp4");

        scan(storage);

        MediaDatabase db = MediaDatabase.getInstance();
        // Titles are the file names without extension, and the wav file is stored as well as the
        // mp3.
        assertEquals(List.of("song", "tone"), titles(db.getAudioList()));
        MediaWrapper stored = db.getMedia(Uri.fromFile(song));
        // 3168 ms and the artist come from the file itself rather than from the helper's defaults.
        assertEquals(3168, stored.getLength());
        assertEquals("Test Artist", stored.getArtist());
        assertEquals(song.length(), stored.getSize());
        // The stored time is rounded down to whole seconds, so a file modified at 1,234,567 ms is
        // expected as 1,234,000.
        assertEquals(song.lastModified() / 1000 * 1000, stored.getLastModified());

        List<MediaWrapper> videos = db.getVideoList();
        assertEquals(1, videos.size());
        assertEquals(clip.getPath(), videos.get(0).getLocation());
        assertEquals(3000, videos.get(0).getLength());
        assertEquals(0, videos.get(0).getType());
        // 3 is the two audio files plus the one video.
        assertEquals(3, MediaLibrary.getInstance().getMediaItems().size());
    }

    @Test
    public void videoThumbnailIsMadeFromTheFile() throws Exception {
        File clip = copy("clip.mp4", "Movies", "clip.mp4");
        scan(storage);
        MediaWrapper video = MediaDatabase.getInstance().getVideoList().get(0);

        // the list asks for the cover until the background has made it from the file's frames
        Bitmap cover = CoverLoader.getCover(video);
        // The cover is built in the background, so it is requested again every 50 ms for up to
        // about 5 s.
        for (int i = 0; i < 100 && cover == null; i++) {
            Thread.sleep(50);
            cover = CoverLoader.getCover(video);
        }

        assertNotNull(cover);
        MediaWrapper stored = MediaDatabase.getInstance().getMedia(Uri.fromFile(clip));
        // Making the thumbnail also records the clip's 64 by 48 picture size in the database.
        assertEquals(64, stored.getWidth());
        assertEquals(48, stored.getHeight());
    }

    @Test
    public void scanLeavesOutRingtoneFoldersAndClipsUnderTwoSeconds() throws Exception {
        copy("song.mp3", "Music", "song.mp3");
        // bell.mp3 has the same content as song.mp3; it is left out only because it sits in a
        // Ringtones folder.
        copy("song.mp3", "Ringtones", "bell.mp3");
        copy("short.mp3", "Music", "short.mp3");

        scan(storage);

        assertEquals(List.of("song"), titles(MediaDatabase.getInstance().getAudioList()));
    }

    @Test
    public void missingFolderLeavesEmptyLists() throws Exception {
        // A folder that does not exist must end with empty lists rather than an error.
        scan(new File(storage, "nothing-here"));

        assertTrue(MediaDatabase.getInstance().getMediaList().isEmpty());
        assertTrue(MediaLibrary.getInstance().getMediaItems().isEmpty());
    }

    @Test
    public void libraryDropsAnItemByItsLocation() throws Exception {
        File song = copy("song.mp3", "Music", "song.mp3");
        scan(storage);

        // the screens remove the database's copy of an item from the library's list
        MediaWrapper fromDatabase = MediaDatabase.getInstance().getMedia(Uri.fromFile(song));
        // remove returns true, so the database's object equals the library's item even though it
        // is a different instance.
        assertTrue(MediaLibrary.getInstance().getMediaItems().remove(fromDatabase));
        assertTrue(MediaLibrary.getInstance().getMediaItems().isEmpty());
    }

    @Test
    public void aVideoWhosePictureCannotBeReadGetsTheDefaultCoverAndItsProbeReleasesItsPlayers() throws Exception {
        File clip = copy("clip.mp4", "Movies", "clip.mp4");
        // Without its track header the file tells its length but no picture size or frame.
        byte[] bytes = Files.readAllBytes(clip.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index is also the byte offset; the
        // four bytes found there are overwritten with the same number of bytes.
        int tkhd = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("tkhd");
        System.arraycopy("free".getBytes(StandardCharsets.ISO_8859_1), 0, bytes, tkhd, 4);
        Files.write(clip.toPath(), bytes);
        // A synchronized list is used because the create listener can fire on background threads
        // while the test thread reads the list.
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        scan(storage);

        // The cover falls back to the default one; the probe finds no picture either and drops the video.
        CoverLoader.getCover(MediaDatabase.getInstance().getVideoList().get(0));
        // Polls up to about 5 s until the probe removes the entry, idling the main looper each
        // round so its posted work runs.
        for (int i = 0; i < 100 && MediaDatabase.getInstance().getMedia(Uri.fromFile(clip)) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The default cover is still saved under the file's name plus .cover.
        assertTrue(new File(CoverLoader.coverDir, "clip.mp4.cover").exists());
        assertNull(MediaDatabase.getInstance().getMedia(Uri.fromFile(clip)));
        assertFalse(players.isEmpty());
        // Every player the probe created must have reached END, meaning each was released.
        for (ShadowMediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aSongWhoseLengthTheIndexHasNotReadYetKeepsItsMediaStoreRow() throws Exception {
        File song = copy("song.mp3", "Music", "song.mp3");
        List<String> deleted = new ArrayList<>();
        // The device's index lists the song with an empty duration column.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor rows = new MatrixCursor(columns);
                if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
                    rows.addRow(new Object[]{song.getPath(), null, "Artist", "Album", 100, song.length(), "Artist"});
                return rows;
            }
            // Records the first selection argument of each delete so the test can check that none
            // happened.
            public int delete(Uri uri, String selection, String[] args) { deleted.add(args[0]); return 1; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // MediaHost is not installed here, so the index rows come only from the provider above.
        MediaLibrary.getInstance().scanMediaItems(false);
        for (int i = 0; i < 100 && MediaLibrary.getInstance().isWorking(); i++)
            Thread.sleep(50);

        // Deleting the row of a file that is there deletes the file on a device.
        assertTrue(deleted.toString(), deleted.isEmpty());
        // The song is neither stored nor has its index row deleted while its duration is unknown.
        assertTrue(MediaDatabase.getInstance().getAudioList().isEmpty());
    }
}
