/*
 * Tests MediaDatabase's playlist and history bookkeeping as seen through MediaLibrary's playlist
 * list. Before each test the static instance fields of both singletons are set to null by
 * reflection, so getInstance builds fresh objects and no playlists or play counts carry over.
 * Playlists are named entries holding media locations; history calls raise play counts that the
 * Most Played list follows.
 */
package org.telnotia.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.telnotia.player.gui.audio.PlaylistEntity;

@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {

    private MediaDatabase db;

    @Before
    public void freshDatabase() {
        ReflectionHelpers.setStaticField(MediaDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaLibrary.class, "instance", null);
        db = MediaDatabase.getInstance();
    }

    private static MediaWrapper audio(String path) {
        // The file need not exist; the uri only gives the location that playlists store, such as
        // /music/once.mp3.
        return new MediaWrapper(Uri.fromFile(new File(path)), 0, 3000, 1, null, null, null, null, null,
                null, 0, 0, null, -2, -2, 0, 0, 0);
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (PlaylistEntity entity : MediaLibrary.getInstance().getPlaylistEntity())
            names.add(entity.getPlaylistName());
        return names;
    }

    @Test
    public void playlistNamesAreUniqueAndBuiltInListsComeFirst() {
        // Adding the same name twice, or a built-in name, returns false, and renaming onto a
        // built-in name is refused as well.
        assertTrue(db.playlistAdd("Road"));
        assertFalse(db.playlistAdd("Road"));
        assertFalse(db.playlistAdd("Most Played"));
        assertFalse(db.playlistUpdate("Road", "My Favorite"));
        assertTrue(db.playlistAdd("Work"));

        // The four built-in lists come first, then the user lists in the order they were added.
        assertEquals(List.of("Recently Added", "Recently Played", "Most Played", "My Favorite", "Road", "Work"), names());
    }

    @Test
    public void mostPlayedFollowsThePlayCount() {
        MediaWrapper once = audio("/music/once.mp3");
        MediaWrapper twice = audio("/music/twice.mp3");
        db.addMedia(once);
        db.addMedia(twice);
        // twice is added to the history two times and once only once, so twice must rank first.
        db.addHistory(twice);
        db.addHistory(once);
        db.addHistory(twice);

        // Index 2 is Most Played, following the fixed order checked in the first test.
        PlaylistEntity mostPlayed = MediaLibrary.getInstance().getPlaylistEntity().get(2);
        assertEquals(List.of("/music/twice.mp3", "/music/once.mp3"), mostPlayed.getSongsList());
    }

    @Test
    public void renamedMediaKeepsItsPlaylistPlace() {
        MediaWrapper song = audio("/music/old.mp3");
        db.addMedia(song);
        db.playlistInsertItem("My Favorite", song.getLocation());

        Uri renamed = Uri.fromFile(new File("/music/new.mp3"));
        // Renaming must rewrite the playlist entry to the new path and store the new title under
        // the new uri.
        db.renameMedia(song.getUri(), renamed, "new");

        assertEquals(List.of("/music/new.mp3"), db.playlistGetItems("My Favorite"));
        assertEquals("new", db.getMedia(renamed).getTitle());
    }
}
