/*
 * Sets up process-wide state when the app starts: the static context, the file downloader, usage
 * tracking, and one observer on the video and audio media tables. Other code reaches the context
 * and resources through the static getters and queues work through runBackground.
 */
package org.telnotia.player;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.provider.MediaStore;

import com.liulishuo.filedownloader.FileDownloader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.telnotia.player.util.MediaContentObserver;
import org.telnotia.player.util.UsageTracker;

/**
 * The Application. Many static initialisers read its context, so onCreate sets it before anything
 * else; it also runs the app's background work on one worker thread.
 */
public class DMApplication extends Application {

    private static Context sContext;
    /**
     * A single thread, so queued tasks run one at a time in the order they are submitted.
     */
    private static final ExecutorService sBackground = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        // Set before super.onCreate and the setup calls so that anything they trigger can already
        // read it; getAppResources throws NullPointerException if called before this line.
        sContext = getApplicationContext();
        super.onCreate();
        FileDownloader.setup(this);
        UsageTracker.init();
        // One observer on the main thread's Handler serves both tables; passing true also reports
        // changes to single rows under each Uri.
        MediaContentObserver observer = new MediaContentObserver(new Handler());
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static Resources getAppResources() {
        return sContext.getResources();
    }

    public static void runBackground(Runnable runnable) {
        sBackground.execute(runnable);
    }
}
