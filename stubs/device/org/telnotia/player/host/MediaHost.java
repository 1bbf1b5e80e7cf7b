/*
 * Stand-in (device part, tests and the start runner only) for the device's media store provider
 * and for the media facts behind MediaPlayer and MediaMetadataRetriever, because under
 * Robolectric MediaStore has no provider and the player shadows know no media. It answers the
 * media store queries the app makes (MediaStoreScanner, FileUtils) with rows for the real WAV,
 * MP3 and MP4 files in one folder, and tells the player shadows those files' own duration, size
 * and tags (MediaFacts); for an http(s) address the player learns the facts of the file behind it,
 * read through its server, and an address that can't be read fails to prepare. Video frames are
 * blank bitmaps of the video's size: there is no decoder.
 *
 * Entry point: MediaHost.install(context, folder). A missing or empty folder gives empty answers.
 */
package org.telnotia.player.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MediaHost {

    /**
     * Registers the media store stand-in for the files under folder (searched with its
     * sub-folders) and tells the player and metadata shadows about them.
     */
    public static void install(Context context, File folder) {
        MediaStoreProvider provider = new MediaStoreProvider(folder);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        for (MediaFacts facts : MediaStoreProvider.scan(folder))
            registerFacts(facts);
        // Files that show up later (downloads, renames) and streams are read when a player asks for them.
        ShadowMediaPlayer.setMediaInfoProvider(MediaHost::mediaInfo);
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        if (source == null)
            return null;
        if (source.startsWith("http://") || source.startsWith("https://"))
            return streamInfo(source);
        if (source.startsWith("file://"))
            source = Uri.parse(source).getPath();
        MediaFacts facts = MediaFacts.read(new File(source));
        return facts == null ? null : new FileMediaInfo(facts);
    }

    /**
     * The facts of the file behind a stream's address, read through its server as a device's player
     * reads it; while the stream plays, the player tells each second that all of it is buffered.
     */
    private static ShadowMediaPlayer.MediaInfo streamInfo(String address) {
        MediaFacts facts;
        try {
            File copy = File.createTempFile("stream", "-" + Uri.parse(address).getLastPathSegment());
            try (InputStream in = new URL(address).openStream()) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                facts = MediaFacts.read(copy);
            } finally {
                copy.delete();
            }
        } catch (IOException e) {
            facts = null;
        }
        if (facts == null)
            return new UnreadableStream();
        FileMediaInfo info = new FileMediaInfo(facts);
        ShadowMediaPlayer.MediaEvent buffered = (player, shadow) -> {
            MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
            if (listener != null)
                listener.onBufferingUpdate(player, 100);
        };
        for (int ms = 1000; ms < info.duration; ms += 1000)
            info.scheduleEventAtOffset(ms, buffered);
        return info;
    }

    static void registerFacts(MediaFacts facts) {
        String path = facts.path();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new FileMediaInfo(facts));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(facts.durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, facts.mime);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, facts.title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        if (facts.artist != null)
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, facts.artist);
        if (facts.album != null)
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, facts.album);
        if (facts.video) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, "2");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(facts.width));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(facts.height));
            if (facts.width > 0 && facts.height > 0) {
                Bitmap frame = Bitmap.createBitmap(facts.width, facts.height, Bitmap.Config.ARGB_8888);
                // getFrameAtTime() without a time asks the shadow for the frame at 1 us
                ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
                for (long us = 0; us <= facts.durationMs * 1000; us += 1000000)
                    ShadowMediaMetadataRetriever.addFrame(path, us, frame);
            }
        } else {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, "1");
        }
    }

    /** The player facts of one file: its length, and its picture size for FileMediaPlayerShadow. */
    public static class FileMediaInfo extends ShadowMediaPlayer.MediaInfo {
        public final int width;
        public final int height;

        FileMediaInfo(MediaFacts facts) {
            super((int) facts.durationMs, 0);
            width = facts.width;
            height = facts.height;
        }
    }

    /** A stream that can't be read: it never prepares, FileMediaPlayerShadow fails it instead. */
    public static class UnreadableStream extends ShadowMediaPlayer.MediaInfo {
        UnreadableStream() {
            super(0, -1);
        }
    }

    /**
     * Answers content://media/external/{video,audio}/media, .../audio/albums/N and
     * .../file the way the device's media store does, with one row per media file in the folder.
     */
    static class MediaStoreProvider extends ContentProvider {
        private static final String[] COLUMNS = {
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.TITLE_KEY, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.ARTIST,
                MediaStore.MediaColumns.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT, MediaStore.Audio.Media.IS_MUSIC};

        private final File folder;
        /** Rows deleted from the store (not from the disk). */
        private final Set<String> removed = Collections.synchronizedSet(new HashSet<>());

        MediaStoreProvider(File folder) {
            this.folder = folder;
        }

        static List<MediaFacts> scan(File folder) {
            List<MediaFacts> result = new ArrayList<>();
            File[] files = folder == null ? null : folder.listFiles();
            if (files == null)
                return result;
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    result.addAll(scan(file));
                } else {
                    MediaFacts facts = MediaFacts.read(file);
                    if (facts != null)
                        result.add(facts);
                }
            }
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** Rows of the table the Uri names: video, audio or every file; null for anything else. */
        private List<MediaFacts> rows(Uri uri) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() < 2)
                return null;
            String table = segments.get(1);
            List<MediaFacts> result = new ArrayList<>();
            for (MediaFacts facts : scan(folder)) {
                if (removed.contains(facts.path()))
                    continue;
                if (table.equals("file") || (table.equals("video") && facts.video)
                        || (table.equals("audio") && segments.size() > 2 && segments.get(2).equals("media") && !facts.video))
                    result.add(facts);
            }
            // one row (content://media/external/audio/media/ID)
            if (segments.size() > 3 && segments.get(3).matches("\\d+"))
                result.removeIf(facts -> id(facts) != Long.parseLong(segments.get(3)));
            return result;
        }

        private static long id(MediaFacts facts) {
            return facts.path().hashCode() & 0x7fffffff;
        }

        /** Only "_data=?" is understood as a selection; null selects every row. */
        private static List<MediaFacts> select(List<MediaFacts> rows, String selection, String[] args) {
            if (selection == null)
                return rows;
            List<MediaFacts> result = new ArrayList<>();
            if (selection.replace(" ", "").equals(MediaStore.MediaColumns.DATA + "=?")) {
                for (MediaFacts facts : rows) {
                    if (facts.path().equals(args[0]))
                        result.add(facts);
                }
            }
            return result;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] columns = projection != null ? projection : COLUMNS;
            MatrixCursor cursor = new MatrixCursor(columns);
            List<MediaFacts> rows = rows(uri);
            // album rows (content://media/external/audio/albums/N): there is no album art
            if (rows == null || uri.getPathSegments().contains("albums"))
                return cursor;
            rows = new ArrayList<>(select(rows, selection, selectionArgs));
            if (sortOrder != null && sortOrder.startsWith(MediaStore.Audio.Media.TITLE_KEY))
                rows.sort((a, b) -> a.title.toLowerCase(Locale.ROOT).compareTo(b.title.toLowerCase(Locale.ROOT)));
            for (MediaFacts facts : rows) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    row[i] = value(facts, columns[i]);
                cursor.addRow(row);
            }
            return cursor;
        }

        private static Object value(MediaFacts facts, String column) {
            File file = facts.file;
            switch (column) {
                case MediaStore.MediaColumns._ID: return id(facts);
                case MediaStore.MediaColumns.DATA: return facts.path();
                case MediaStore.MediaColumns.DISPLAY_NAME: return file.getName();
                case MediaStore.MediaColumns.TITLE: return facts.title;
                case MediaStore.Audio.Media.TITLE_KEY: return facts.title.toLowerCase(Locale.ROOT);
                case MediaStore.MediaColumns.SIZE: return file.length();
                case MediaStore.MediaColumns.DATE_ADDED:
                case MediaStore.MediaColumns.DATE_MODIFIED: return file.lastModified() / 1000;
                case MediaStore.MediaColumns.MIME_TYPE: return facts.mime;
                case MediaStore.MediaColumns.DURATION: return facts.durationMs;
                case MediaStore.MediaColumns.ARTIST: return facts.artist != null ? facts.artist : "<unknown>";
                case MediaStore.MediaColumns.ALBUM: return facts.album != null ? facts.album : file.getParentFile().getName();
                case MediaStore.Audio.Media.ALBUM_ID: return 0L;
                case MediaStore.MediaColumns.WIDTH: return facts.video ? facts.width : null;
                case MediaStore.MediaColumns.HEIGHT: return facts.video ? facts.height : null;
                case MediaStore.Audio.Media.IS_MUSIC: return facts.video ? 0 : 1;
                default: return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            List<MediaFacts> rows = rows(uri);
            return rows == null || rows.size() != 1 ? null : rows.get(0).mime;
        }

        /** Takes back a file of the folder that was dropped from the store; its row is its Uri. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String path = values.getAsString(MediaStore.MediaColumns.DATA);
            removed.remove(path);
            for (MediaFacts facts : scan(folder)) {
                if (facts.path().equals(path))
                    return ContentUris.withAppendedId(uri, id(facts));
            }
            return null;
        }

        /** Drops the selected rows from the store; the files stay on disk. */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            List<MediaFacts> rows = rows(uri);
            if (rows == null)
                return 0;
            List<MediaFacts> selected = select(rows, selection, selectionArgs);
            for (MediaFacts facts : selected)
                removed.add(facts.path());
            return selected.size();
        }

        /**
         * Rows follow the files on disk, so a path change (after a rename) is already there: counts
         * the rows now at the new path.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            List<MediaFacts> rows = rows(uri);
            String newPath = values.getAsString(MediaStore.MediaColumns.DATA);
            if (rows == null || newPath == null)
                return 0;
            removed.remove(newPath);
            return select(rows, MediaStore.MediaColumns.DATA + "=?", new String[]{newPath}).size();
        }
    }
}
