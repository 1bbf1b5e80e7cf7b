package org.telnotia.player.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.telnotia.player.DMApplication;
import org.telnotia.player.gui.audio.DMAudioPlayListAdapter;
import org.telnotia.player.gui.audio.PlaylistEntity;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.util.MediaStoreScanner;
import org.telnotia.player.util.StorageHelper;

/**
 * The media the app knows, kept in memory, and the scan that fills MediaDatabase from the
 * device's media store (MediaStoreScanner). Screens that register with setUpdateListener get
 * DMRefresh(10011) once a scan has been stored.
 */
public class MediaLibrary {

    /**
     * Folders whose audio the scan leaves out (the system's alarm, notification and ringtone
     * sounds). Lower case, as the scan lowercases the folder before it looks here.
     */
    public static final HashSet<String> FOLDER_BLACKLIST = new HashSet<>();

    static {
        String[] folders = {"/alarms", "/notifications", "/ringtones", "/media/alarms",
                "/media/notifications", "/media/ringtones", "/media/audio/alarms",
                "/media/audio/notifications", "/media/audio/ringtones"};
        for (String folder : folders)
            FOLDER_BLACKLIST.add((StorageHelper.externalStoragePath + folder).toLowerCase());
    }

    private static MediaLibrary instance;
    private static final List<IDMRefrshable> updateListeners = new CopyOnWriteArrayList<>();

    private final List<MediaWrapper> mItems = new CopyOnWriteArrayList<>();
    private volatile boolean mWorking = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaLibrary() {
        mItems.addAll(MediaDatabase.getInstance().getMediaList());
    }

    public static synchronized MediaLibrary getInstance() {
        if (instance == null)
            instance = new MediaLibrary();
        return instance;
    }

    public static void setUpdateListener(IDMRefrshable listener) {
        if (listener != null && !updateListeners.contains(listener))
            updateListeners.add(listener);
    }

    public static void removeUpdateListener(IDMRefrshable listener) {
        updateListeners.remove(listener);
    }

    /** The media found so far (videos and audio); callers may remove items from it. */
    public List<MediaWrapper> getMediaItems() {
        return mItems;
    }

    public boolean isWorking() {
        return mWorking;
    }

    /**
     * Scans the media store in the background: videos, then audio, each stored in MediaDatabase,
     * then reloads the in-memory list and tells the update listeners. Mode 0 hands the scanned
     * lists to the list screens as they grow; mode 1 only tells them when each scan is done. A
     * request while a scan runs is dropped.
     */
    public void globalScanMedias(final int mode) {
        synchronized (this) {
            if (mWorking)
                return;
            mWorking = true;
        }
        final Context context = DMApplication.getAppContext();
        DMApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaStoreScanner.scanVideos(context, mode);
                    MediaStoreScanner.addVideosToDatabase();
                    MediaStoreScanner.scanAudio(context, mode);
                    MediaStoreScanner.addAudiosToDatabase();
                    List<MediaWrapper> media = MediaDatabase.getInstance().getMediaList();
                    mItems.retainAll(media);
                    for (MediaWrapper item : media) {
                        if (!mItems.contains(item))
                            mItems.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mWorking = false;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IDMRefrshable listener : updateListeners)
                            listener.DMRefresh(10011);
                    }
                });
            }
        });
    }

    /**
     * Scans the device for media, as the settings' rescan does: mode 0 (lists filled as the scan
     * goes) while the database holds no media, mode 1 otherwise. With overwrite the in-memory list
     * is emptied first and rebuilt from the database when the scan is stored.
     */
    public void scanMediaItems(boolean overwrite) {
        if (overwrite)
            mItems.clear();
        globalScanMedias(MediaDatabase.getInstance().getMediaList().size() == 0 ? 0 : 1);
    }

    /**
     * The audio playlists: the four built-in lists first (recently added, recently played, most
     * played, favourites), then the user's playlists in the order they were made.
     */
    public List<PlaylistEntity> getPlaylistEntity() {
        MediaDatabase db = MediaDatabase.getInstance();
        List<PlaylistEntity> result = new ArrayList<>();
        result.add(new PlaylistEntity(DMAudioPlayListAdapter.PLAYLIST_RECENTLY_ADDED, db.getRecentlyAddedAudio()));
        result.add(new PlaylistEntity(DMAudioPlayListAdapter.PLAYLIST_RECENTLY_PLAYED, db.getRecentlyPlayedAudio()));
        result.add(new PlaylistEntity(DMAudioPlayListAdapter.PLAYLIST_MOST_PLAYED, db.getMostPlayedAudio()));
        result.add(new PlaylistEntity(DMAudioPlayListAdapter.PLAYLIST_MY_FAVORITE,
                db.playlistGetItems(DMAudioPlayListAdapter.PLAYLIST_MY_FAVORITE)));
        for (String name : db.getPlaylists()) {
            if (!DMAudioPlayListAdapter.PLAYLIST_MY_FAVORITE.equals(name))
                result.add(new PlaylistEntity(name, db.playlistGetItems(name)));
        }
        return result;
    }
}
