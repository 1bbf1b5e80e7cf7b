package org.telnotia.player.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.gui.audio.DMAudioPlayListAdapter;

/**
 * The app's own media database (SQLite): the media the scans found, the play history, the
 * playlists and their items, and the saved addresses (MRL). One instance for the whole app.
 */
public class MediaDatabase {

    private static final String DB_NAME = "media_database";
    private static final int DB_VERSION = 1;

    private static final String MEDIA_TABLE = "media";
    private static final String HISTORY_TABLE = "history";
    private static final String PLAYLIST_TABLE = "playlist";
    private static final String PLAYLIST_ITEM_TABLE = "playlist_item";
    private static final String MRL_TABLE = "mrl";

    /** Column numbers updateMedia takes, as its callers name them. */
    public static final int MEDIA_LENGTH = 3;
    public static final int MEDIA_WIDTH = 11;
    public static final int MEDIA_HEIGHT = 12;

    /** How many rows each of the computed built-in playlists holds at most. */
    private static final int BUILT_IN_LIST_SIZE = 50;

    private static final String MEDIA_COLUMNS = "m.uri, m.type, m.title, m.artist, m.album, m.albumartist, "
            + "m.length, m.width, m.height, m.last_modified, m.size, "
            + "(SELECT h.played_date FROM " + HISTORY_TABLE + " h WHERE h.uri = m.uri)";

    private static MediaDatabase instance;

    private final SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MEDIA_TABLE + " ("
                    + "uri TEXT PRIMARY KEY NOT NULL, location TEXT, type INTEGER, title TEXT, artist TEXT, "
                    + "album TEXT, albumartist TEXT, length INTEGER, width INTEGER, height INTEGER, "
                    + "last_modified INTEGER, size INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE + " ("
                    + "uri TEXT PRIMARY KEY NOT NULL, location TEXT, type INTEGER, title TEXT, "
                    + "played_date INTEGER, play_count INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYLIST_TABLE + " ("
                    + "name TEXT PRIMARY KEY NOT NULL, created INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYLIST_ITEM_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist TEXT NOT NULL, location TEXT NOT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MRL_TABLE + " ("
                    + "uri TEXT PRIMARY KEY NOT NULL, date INTEGER);");
            // The favourites list is a stored playlist from the start; the other three built-in
            // lists are worked out from the media and the history.
            ContentValues values = new ContentValues();
            values.put("name", DMAudioPlayListAdapter.PLAYLIST_MY_FAVORITE);
            values.put("created", 0L);
            db.insert(PLAYLIST_TABLE, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private MediaDatabase(Context context) {
        mDb = new DatabaseHelper(context).getWritableDatabase();
    }

    public static synchronized MediaDatabase getInstance() {
        if (instance == null) {
            instance = new MediaDatabase(DMApplication.getAppContext());
        }
        return instance;
    }

    // ---------------------------------------------------------------- media

    public void addMedia(MediaWrapper media) {
        if (media == null || media.getUri() == null)
            return;
        ContentValues values = new ContentValues();
        values.put("uri", media.getUri().toString());
        values.put("location", media.getLocation());
        values.put("type", media.getType());
        values.put("title", media.getTitle());
        values.put("artist", media.getArtist());
        values.put("album", media.getAlbum());
        values.put("albumartist", media.getAlbumArtist());
        values.put("length", media.getLength());
        values.put("width", media.getWidth());
        values.put("height", media.getHeight());
        values.put("last_modified", media.getLastModified());
        values.put("size", media.getSize());
        mDb.insertWithOnConflict(MEDIA_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeMedia(Uri uri) {
        if (uri == null)
            return;
        mDb.delete(MEDIA_TABLE, "uri=?", new String[]{uri.toString()});
    }

    /** Sets one number of a media row; column is MEDIA_LENGTH, MEDIA_WIDTH or MEDIA_HEIGHT. */
    public void updateMedia(Uri uri, int column, long value) {
        String name;
        switch (column) {
            case MEDIA_LENGTH:
                name = "length";
                break;
            case MEDIA_WIDTH:
                name = "width";
                break;
            case MEDIA_HEIGHT:
                name = "height";
                break;
            default:
                return;
        }
        if (uri == null)
            return;
        ContentValues values = new ContentValues();
        values.put(name, value);
        mDb.update(MEDIA_TABLE, values, "uri=?", new String[]{uri.toString()});
    }

    /** Moves a media row (and its history and playlist entries) to a renamed file. */
    public void renameMedia(Uri oldUri, Uri newUri, String newTitle) {
        if (oldUri == null || newUri == null)
            return;
        String oldLocation = new MediaWrapper(oldUri, 0).getLocation();
        String newLocation = new MediaWrapper(newUri, 0).getLocation();
        String[] args = new String[]{oldUri.toString()};
        mDb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("uri", newUri.toString());
            values.put("location", newLocation);
            values.put("title", newTitle);
            mDb.update(MEDIA_TABLE, values, "uri=?", args);
            mDb.update(HISTORY_TABLE, values, "uri=?", args);
            ContentValues item = new ContentValues();
            item.put("location", newLocation);
            mDb.update(PLAYLIST_ITEM_TABLE, item, "location=?", new String[]{oldLocation});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public MediaWrapper getMedia(Uri uri) {
        if (uri == null)
            return null;
        ArrayList<MediaWrapper> list = queryMedia("m.uri=?", new String[]{uri.toString()}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The media at these locations, in the order given; locations not in the database are left out. */
    public ArrayList<MediaWrapper> getMedias(List<String> locations) {
        ArrayList<MediaWrapper> result = new ArrayList<>();
        if (locations == null)
            return result;
        for (String location : locations) {
            ArrayList<MediaWrapper> list = queryMedia("m.location=?", new String[]{location}, null);
            if (!list.isEmpty())
                result.add(list.get(0));
        }
        return result;
    }

    public ArrayList<MediaWrapper> getMediaList() {
        return queryMedia(null, null, "m.title COLLATE NOCASE");
    }

    public ArrayList<MediaWrapper> getVideoList() {
        return queryMedia("m.type=?", new String[]{"0"}, "m.title COLLATE NOCASE");
    }

    public ArrayList<MediaWrapper> getAudioList() {
        return queryMedia("m.type=?", new String[]{"1"}, "m.title COLLATE NOCASE");
    }

    /** The locations of all stored media of one type (0 video, 1 audio). */
    public ArrayList<String> getLocationList(int type) {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = mDb.query(MEDIA_TABLE, new String[]{"location"}, "type=?",
                new String[]{String.valueOf(type)}, null, null, null);
        try {
            while (cursor.moveToNext())
                result.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Media whose title holds the query (any case), audio before video. */
    public ArrayList<MediaWrapper> searchMedias(String query) {
        String pattern = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return queryMedia("m.title LIKE ? ESCAPE '\\'", new String[]{pattern},
                "m.type DESC, m.title COLLATE NOCASE");
    }

    /** Removes every media row (the settings' "clear media database"). */
    public void emptyDatabase() {
        mDb.delete(MEDIA_TABLE, null, null);
    }

    private ArrayList<MediaWrapper> queryMedia(String selection, String[] args, String orderBy) {
        ArrayList<MediaWrapper> result = new ArrayList<>();
        String sql = "SELECT " + MEDIA_COLUMNS + " FROM " + MEDIA_TABLE + " m"
                + (selection != null ? " WHERE " + selection : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "");
        Cursor cursor = mDb.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                MediaWrapper media = new MediaWrapper(Uri.parse(cursor.getString(0)), 0, cursor.getLong(6),
                        cursor.getInt(1), null, cursor.getString(2), cursor.getString(3), null,
                        cursor.getString(4), cursor.getString(5), cursor.getInt(7), cursor.getInt(8),
                        null, -2, -2, 0, 0, cursor.getLong(9));
                media.setSize(cursor.getLong(10));
                if (!cursor.isNull(11)) {
                    media.setPlayedDate(cursor.getLong(11));
                    media.setPlayedFlag(1);
                }
                result.add(media);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    // ---------------------------------------------------------------- history

    /** Records that this media has just been played (the players call it when they start an item). */
    public void addHistory(MediaWrapper media) {
        if (media == null || media.getUri() == null)
            return;
        String uri = media.getUri().toString();
        int count = 0;
        Cursor cursor = mDb.query(HISTORY_TABLE, new String[]{"play_count"}, "uri=?", new String[]{uri},
                null, null, null);
        try {
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("location", media.getLocation());
        values.put("type", media.getType());
        values.put("title", media.getTitle());
        values.put("played_date", System.currentTimeMillis());
        values.put("play_count", count + 1);
        mDb.insertWithOnConflict(HISTORY_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The videos played, the latest first, each with the date it was last played. */
    public ArrayList<MediaWrapper> getVideoHistory() {
        ArrayList<MediaWrapper> result = new ArrayList<>();
        Cursor cursor = mDb.query(HISTORY_TABLE, new String[]{"uri", "title", "played_date"}, "type=?",
                new String[]{"0"}, null, null, "played_date DESC");
        try {
            while (cursor.moveToNext()) {
                Uri uri = Uri.parse(cursor.getString(0));
                MediaWrapper media = getMedia(uri);
                if (media == null) {
                    media = new MediaWrapper(uri, 0);
                    media.setTitle(cursor.getString(1));
                }
                media.setPlayedDate(cursor.getLong(2));
                media.setPlayedFlag(1);
                result.add(media);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public void deleteHistoryUri(String uri) {
        mDb.delete(HISTORY_TABLE, "uri=?", new String[]{uri});
    }

    public void clearHistory() {
        mDb.delete(HISTORY_TABLE, null, null);
    }

    /** Locations of the audio last played, the latest first. */
    ArrayList<String> getRecentlyPlayedAudio() {
        return queryLocations(HISTORY_TABLE, "type=?", new String[]{"1"}, "played_date DESC");
    }

    /** Locations of the audio played most often, the most played first. */
    ArrayList<String> getMostPlayedAudio() {
        return queryLocations(HISTORY_TABLE, "type=?", new String[]{"1"}, "play_count DESC, played_date DESC");
    }

    /** Locations of the audio files changed last, the newest first. */
    ArrayList<String> getRecentlyAddedAudio() {
        return queryLocations(MEDIA_TABLE, "type=?", new String[]{"1"}, "last_modified DESC");
    }

    private ArrayList<String> queryLocations(String table, String selection, String[] args, String orderBy) {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = mDb.query(table, new String[]{"location"}, selection, args, null, null, orderBy,
                String.valueOf(BUILT_IN_LIST_SIZE));
        try {
            while (cursor.moveToNext())
                result.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return result;
    }

    // ---------------------------------------------------------------- playlists

    /** The names of the stored playlists, in the order they were made. */
    ArrayList<String> getPlaylists() {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = mDb.query(PLAYLIST_TABLE, new String[]{"name"}, null, null, null, null,
                "created, rowid");
        try {
            while (cursor.moveToNext())
                result.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return result;
    }

    private static boolean isComputedList(String name) {
        return DMAudioPlayListAdapter.PLAYLIST_RECENTLY_ADDED.equals(name)
                || DMAudioPlayListAdapter.PLAYLIST_RECENTLY_PLAYED.equals(name)
                || DMAudioPlayListAdapter.PLAYLIST_MOST_PLAYED.equals(name);
    }

    /**
     * Makes a new empty playlist. False when the name is empty, already taken, or the name of a
     * built-in list.
     */
    public boolean playlistAdd(String name) {
        if (TextUtils.isEmpty(name) || isComputedList(name))
            return false;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("created", System.currentTimeMillis());
        return mDb.insertWithOnConflict(PLAYLIST_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /** Renames a playlist. False when the new name is empty, taken or built-in, or the old one is missing or built-in. */
    public boolean playlistUpdate(String oldName, String newName) {
        if (TextUtils.isEmpty(newName) || isComputedList(newName) || isComputedList(oldName)
                || DMAudioPlayListAdapter.PLAYLIST_MY_FAVORITE.equals(oldName))
            return false;
        mDb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", newName);
            if (mDb.updateWithOnConflict(PLAYLIST_TABLE, values, "name=?", new String[]{oldName},
                    SQLiteDatabase.CONFLICT_IGNORE) <= 0)
                return false;
            ContentValues item = new ContentValues();
            item.put("playlist", newName);
            mDb.update(PLAYLIST_ITEM_TABLE, item, "playlist=?", new String[]{oldName});
            mDb.setTransactionSuccessful();
            return true;
        } finally {
            mDb.endTransaction();
        }
    }

    public void playlistDelete(String name) {
        mDb.delete(PLAYLIST_TABLE, "name=?", new String[]{name});
        mDb.delete(PLAYLIST_ITEM_TABLE, "playlist=?", new String[]{name});
    }

    /** Appends a location to a stored playlist (nothing happens for a playlist that does not exist). */
    public void playlistInsertItem(String name, String location) {
        if (TextUtils.isEmpty(location) || !playlistExists(name))
            return;
        ContentValues values = new ContentValues();
        values.put("playlist", name);
        values.put("location", location);
        mDb.insert(PLAYLIST_ITEM_TABLE, null, values);
    }

    private boolean playlistExists(String name) {
        return DatabaseUtils.queryNumEntries(mDb, PLAYLIST_TABLE, "name=?", new String[]{name}) > 0;
    }

    /** Removes a location from every playlist. */
    public void playlistDeleteItem(String location) {
        mDb.delete(PLAYLIST_ITEM_TABLE, "location=?", new String[]{location});
    }

    /** The locations in a playlist, in the order they were added. */
    public ArrayList<String> playlistGetItems(String name) {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = mDb.query(PLAYLIST_ITEM_TABLE, new String[]{"location"}, "playlist=?",
                new String[]{name}, null, null, "_id");
        try {
            while (cursor.moveToNext())
                result.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return result;
    }

    // ---------------------------------------------------------------- saved addresses

    /** Saves an address typed by the user; saving it again moves it to the top. */
    public void addMrlhistoryItem(String uri) {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("date", System.currentTimeMillis());
        mDb.insertWithOnConflict(MRL_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The saved addresses, the latest first. */
    public ArrayList<String> getMrlhistory() {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = mDb.query(MRL_TABLE, new String[]{"uri"}, null, null, null, null, "date DESC, rowid DESC");
        try {
            while (cursor.moveToNext())
                result.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        return result;
    }

    public void deleteMrlUri(String uri) {
        mDb.delete(MRL_TABLE, "uri=?", new String[]{uri});
    }
}
