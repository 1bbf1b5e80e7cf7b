/*
 * Runs three background jobs fed by bounded static queues: extracting a cover frame and the frame
 * size from video files, downloading named cover images, and probing media with MediaPlayer to
 * fill in length and size or drop entries that cannot be opened. Each enqueue method skips null
 * and duplicate items, drops items once its queue holds MAX_QUEUE_SIZE entries, and starts a
 * worker thread unless a status flag shows one is busy. A Thread can be started only once, so
 * right after starting it the field is given a fresh unstarted Thread for the next start. The
 * workers write their results to MediaDatabase and to files under CoverLoader.coverDir, and the
 * thumbnail worker then tells the registered IUpdateCover listeners.
 */
package org.telnotia.player.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.telnotia.player.DMApplication;
import org.telnotia.player.R;
import org.telnotia.player.gui.cover.CoverLoader;
import org.telnotia.player.gui.video.online.videoinfo.HttpOpenHelper;
import org.telnotia.player.interfaces.IUpdateCover;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaWrapper;

public class CoverCacheCleaner {

    private static String logTag = "MyHandler";
    private static long timeout = 60000;
    /**
     * Caps each of the three queues; the enqueue methods check size first, so items beyond the cap
     * are silently dropped.
     */
    private static int MAX_QUEUE_SIZE = 128;
    /**
     * Media waiting for frame extraction, drained by ThumbnailExtractor.
     */
    private static LinkedBlockingQueue<MediaWrapper> mediaQueue = new LinkedBlockingQueue<MediaWrapper>(MAX_QUEUE_SIZE);
    /**
     * Cover file names waiting to be downloaded, drained by CoverDownloader.
     */
    private static LinkedBlockingQueue<String> coverNameQueue = new LinkedBlockingQueue<String>(MAX_QUEUE_SIZE);

    /**
     * Always holds a Thread that has not been started yet, because startMetadataThread replaces it
     * after each start.
     */
    private static Thread metadataThread = new Thread(new ThumbnailExtractor());
    private static Thread downloadThread = new Thread(new CoverDownloader());
    /**
     * Set by the worker threads and read by the enqueue methods to decide whether to start a new
     * worker.
     */
    private static boolean metadataRunning = false;
    private static boolean downloadRunning = false;
    /**
     * Called by notifyCoverUpdated in the order they were added; addCoverListener keeps out null
     * and repeated listeners.
     */
    private static ArrayList<IUpdateCover> coverListeners = new ArrayList<>();

    private static LinkedBlockingQueue<MediaWrapper> durationQueue = new LinkedBlockingQueue<MediaWrapper>(MAX_QUEUE_SIZE);
    /**
     * True while DurationProbe.run is setting up a player; enqueueDuration starts no new probe
     * while it is set.
     */
    private static boolean durationProbing = false;
    private static Thread durationThread = new Thread(new DurationProbe());

    /**
     * The thumbnail worker passes null once its queue is empty, so listeners learn that covers
     * changed but not which one.
     */
    public static void notifyCoverUpdated(Uri uri) {
        for (IUpdateCover coverListener : coverListeners) {
            coverListener.onUpdateCover(uri);
        }
    }

    /**
     * Null or empty names and a full queue return at once; a name that is already queued is not
     * added again but may still start the downloader.
     */
    public static void enqueueCoverName(String coverName) {
        if (TextUtils.isEmpty(coverName) || coverNameQueue.size() >= MAX_QUEUE_SIZE) {
            return;
        }
        if (!coverNameQueue.contains(coverName)) {
            coverNameQueue.offer(coverName);
        }
        // Because downloadThread is replaced by an unstarted thread right after start, isAlive is
        // false here, so downloadRunning is what shows whether a worker is busy.
        if (downloadThread != null && !downloadRunning && !downloadThread.isAlive()) {
            startDownloadThread();
        }
    }

    public static void addCoverListener(IUpdateCover coverListener) {
        if (coverListener != null && !coverListeners.contains(coverListener)) {
            coverListeners.add(coverListener);
        }
    }

    /**
     * A null item or a full queue does nothing, not even a thread start; an item already in the
     * queue is not added twice.
     */
    public static void enqueueThumbnail(MediaWrapper mw) {
        if (mw != null && mediaQueue.size() < MAX_QUEUE_SIZE) {
            if (!mediaQueue.contains(mw)) {
                mediaQueue.offer(mw);
            }
            if (metadataThread != null && !metadataRunning && !metadataThread.isAlive()) {
                startMetadataThread();
            }
        }
    }

    /**
     * Unlike the other enqueue methods this starts the thread itself, and only when the item was
     * newly added; a failed start is caught and printed.
     */
    public static void enqueueDuration(MediaWrapper mw) {
        try {
            if (mw != null && durationQueue.size() < MAX_QUEUE_SIZE && !durationQueue.contains(mw)) {
                durationQueue.offer(mw);
                if (durationThread != null && !durationProbing) {
                    durationThread.start();
                    // A fresh DurationProbe gets its own player field, so each probe thread has
                    // its own MediaPlayer.
                    durationThread = new Thread(new DurationProbe());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the waiting thread and swaps in a new one; Thread.start throws
     * IllegalThreadStateException for a thread already started, which is caught and printed here.
     */
    private static void startMetadataThread() {
        try {
            metadataThread.start();
            metadataThread = new Thread(new ThumbnailExtractor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startDownloadThread() {
        try {
            downloadThread.start();
            downloadThread = new Thread(new CoverDownloader());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds each cover URL from HttpOpenHelper.serverUrl plus the converted file name and saves
     * the download under the same file name in PATH_VIDEO_INFO_XML_DIR.
     */
    private static class CoverDownloader implements Runnable {

        public void run() {
            // Size is read again after each download, so names queued while this thread runs are
            // handled by it too.
            int size = coverNameQueue.size();
            while (size > 0) {
                downloadRunning = true;
                String fileName = coverNameQueue.poll();
                String coverUrl = HttpOpenHelper.serverUrl("http://cover-cdn.example/video_player/cover/") + HttpOpenHelper.convertFileNameToURL(fileName);
                HttpOpenHelper.downloadPicture(coverUrl, HttpOpenHelper.PATH_VIDEO_INFO_XML_DIR,
                        fileName, null);
                downloadRunning = false;
                size = coverNameQueue.size();
            }
        }
    }

    private static class DurationProbe implements Runnable {
        /**
         * prepareAsync returns at once, so the listeners run after run() has returned and
         * durationProbing has been cleared. The player is made by run() and released by the
         * listeners.
         */
        MediaPlayer player;

        public void run() {
            durationProbing = true;
            // Only one item is taken per run; the rest wait until a later enqueueDuration starts
            // another probe.
            if (durationQueue.size() > 0) {
                final MediaWrapper wrapper = durationQueue.poll();

                if (wrapper != null) {
                    final Uri uri = wrapper.getUri();

                    if (player == null) {
                        player = new MediaPlayer();
                    }
                    try {
                        player.reset();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // The Uri is used as a plain file path, so only file-based media can be
                        // opened here.
                        player.setDataSource(uri.getPath());
                        player.prepareAsync();

                        player.setOnPreparedListener(new OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Length is written only when the stored value is 0 and the player
                                // reports more than 0; the same rule holds for height and width of
                                // video items.
                                MediaDatabase instance = MediaDatabase.getInstance();
                                final long duration = player.getDuration();
                                // column 3: length
                                if (wrapper.getLength() == 0 && duration > 0) {
                                    instance.updateMedia(uri, MediaDatabase.MEDIA_LENGTH, duration);
                                }

                                // type 0: video
                                if (wrapper.getType() == 0) {
                                    int height = player.getVideoHeight();
                                    int width = player.getVideoWidth();

                                    // column 12: height, column 11: width
                                    if (wrapper.getHeight() == 0 && height != 0) {
                                        instance.updateMedia(uri, MediaDatabase.MEDIA_HEIGHT, height);
                                    }

                                    if (wrapper.getWidth() == 0 && width != 0) {
                                        instance.updateMedia(uri, MediaDatabase.MEDIA_WIDTH, width);
                                    }

                                    // A video whose player reports 1280 wide and 0 high first gets
                                    // its width stored and is then removed from the database.
                                    if (height == 0 || width == 0) {
                                        instance.removeMedia(uri);
                                    }
                                }
                                player.release();
                            }
                        });
                        player.setOnErrorListener(new OnErrorListener() {

                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                System.out.println("无法解析，无法播放，从数据库中删除" + uri);
                                MediaDatabase instance = MediaDatabase.getInstance();
                                instance.removeMedia(uri);
                                player.release();
                                return false;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        player.release();
                        MediaDatabase instance = MediaDatabase.getInstance();
                        instance.removeMedia(wrapper.getUri());
                        System.out.println("Exception:无法解析，无法播放，从数据库中删除" + uri);
                    }

                }
                durationProbing = false;
            }
        }
    }

    /**
     * Extract thumbnail from video file
     */
    private static class ThumbnailExtractor implements Runnable {
        /**
         * Drains the queue: non-video items are skipped; for a video a frame is taken, its size
         * stored, and a .cover image written; listeners are told once at the end.
         */
        public void run() {
            MediaDatabase instance = MediaDatabase.getInstance();
            // One retriever is made lazily and reused for every item of this run.
            MediaMetadataRetriever mmr = null;
            while (mediaQueue.size() > 0) {
                metadataRunning = true;
                MediaWrapper media = mediaQueue.poll();
                // type 0: video
                if (media == null
                        || media.getType() != 0)
                    continue;

                Uri uri = media.getUri();
                long length = media.getLength();
                Bitmap frame = null;
                try {
                    // Below this API level every item is skipped without a cover.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        continue;
                    try {
                        if (mmr == null)
                            mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(uri.getPath());
                        // For a 3500 ms video, the loop below tries t = 1, 2 and 3 seconds before
                        // giving up.
                        frame = mmr.getFrameAtTime();
                        // step forward one second at a time until a frame is found (t is in
                        // microseconds, length in milliseconds)
                        for (long t = 1000000; frame == null && t < length * 1000; t += 1000000) {
                            frame = mmr.getFrameAtTime(t);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Bitmap coverBitmap = null;
                    // With no frame the default cover image is written under the same .cover name
                    // and the media goes to the duration probe, which may remove it if it cannot
                    // be played.
                    if (frame == null) {
                        coverBitmap = BitmapFactory.decodeResource(DMApplication.getAppContext()
                                .getResources(), R.drawable.dm_default_video_cover, null);
                        CoverLoader.saveBitmap(CoverLoader.coverDir, coverBitmap, FileUtils.getFileName(uri.getPath()) + ".cover", 90, false);
                        enqueueDuration(media);
                        continue;
                    }

                    int height = frame.getHeight();
                    int width = frame.getWidth();
                    // column 12: height, column 11: width
                    if (height != 0) {
                        instance.updateMedia(uri, MediaDatabase.MEDIA_HEIGHT, height);
                    }
                    if (width != 0) {
                        instance.updateMedia(uri, MediaDatabase.MEDIA_WIDTH, width);
                    }
                    frame = CoverLoader.scaleToSize(frame, 104, 70);

                    // An existing cover file is kept, so a cover is written only once per file
                    // name.
                    final String coverPath = CoverLoader.coverDir + "/" + FileUtils.getFileName(uri.getPath()) + ".cover";
                    File file = new File(coverPath);
                    try {
                        if (!file.exists()) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int quality = 50;
                            frame.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                            // Integer division means the loop continues only while the output is
                            // at least 61 × 1024 = 62,464 bytes; quality goes 50, 40, … 0, and a
                            // further step to -10 makes compress throw, which is caught below.
                            while (baos.toByteArray().length / 1024 > 60) { // 循环判断如果压缩后图片是否大于 60 kb,大于继续压缩
                                baos.reset();// 重置 baos 即清空 baos
                                quality -= 10;// 每次都减少 10
                                frame.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩 quality % ，把压缩后的数据存放到 baos 中
                            }
                            baos.flush();
                            baos.close();
                            CoverLoader.saveBitmap(CoverLoader.coverDir, frame, FileUtils.getFileName(uri.getPath()) + ".cover", 90, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            notifyCoverUpdated(null);
            metadataRunning = false;
        }
    }
}
