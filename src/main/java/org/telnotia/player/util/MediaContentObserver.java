/*
 * Turns MediaStore change notifications into throttled library rescans. onChange starts a global
 * MediaLibrary scan at most once per three minutes, then posts a delayed message to
 * RefreshHandler, which calls DMRefresh(10011) on every registered refreshable. Both lastScanTime
 * and the refreshable list are static, so every instance shares one throttle and one registry. The
 * video and audio URIs are only logged here.
 */
package org.telnotia.player.util;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaLibrary;

public class MediaContentObserver extends ContentObserver {

    private static String TAG = MediaContentObserver.class.getSimpleName();
    private boolean logEnabled = true;

    private Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    private RefreshHandler handler = new RefreshHandler(this);

    /**
     * 180000 ms, that is three minutes between scans.
     */
    private final static int DELAY_TIME = 1000 * 60 * 3;
    /**
     * Starting at 0 means the first change after launch always passes the time check and triggers
     * a scan.
     */
    private static long lastScanTime = 0;

    /**
     * Static and holds strong references, so registered refreshables stay alive until they are
     * removed with removeRefreshable. Duplicate registrations are ignored.
     */
    private static List<IDMRefrshable> refreshables = new ArrayList<>();

    public static void addRefreshable(IDMRefrshable refreshable) {
        // contains uses equals, so an equal object already in the list is not added again.
        if (!refreshables.contains(refreshable)) refreshables.add(refreshable);
    }

    public static void removeRefreshable(IDMRefrshable refreshable) {
        refreshables.remove(refreshable);
    }

    /**
     * Callbacks must not add or remove refreshables, because the loop walks the live list.
     */
    private static void notifyRefreshables() {
        if (null != refreshables) {
            for (IDMRefrshable refreshable : refreshables) {
                refreshable.DMRefresh(10011);
            }
        }
    }

    public MediaContentObserver(Handler handler) {
        super(handler);
        if(logEnabled) {
            Log.d(TAG, "MediaContentObserver: 内容观察者定义成功");
        }

        if(logEnabled) {
            Log.d(TAG, "onChange: mVideoUri = " + videoUri.toString());
        }

        if(logEnabled) {
            Log.d(TAG, "onChange: mAudioUri = " + audioUri.toString());
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if(logEnabled) {
            Log.d(TAG, "onChange: 开始扫描数据，selfChange = " + selfChange);
        }
        // For example, a change 100000 ms after the last scan is ignored, while one 200000 ms
        // after it triggers a new scan.
        long deltaTime = System.currentTimeMillis() - lastScanTime;
        if (deltaTime > DELAY_TIME) {
            if(logEnabled) {
                Log.e(TAG, "onChange: 开始扫描数据222222，selfChange = " + selfChange);
            }

            MediaLibrary.getInstance().globalScanMedias(1);
            // The timestamp is taken after the scan call returns, so the three minutes count from
            // then.
            lastScanTime = System.currentTimeMillis();
            // notify registered listeners once the scan has had time to start
            handler.sendEmptyMessageDelayed(60000, 2000);
        }
    }

    private static class RefreshHandler extends WeakOwnerHandler<MediaContentObserver> {
        public RefreshHandler(MediaContentObserver owner) {
            super(owner);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            MediaContentObserver observer = getOwner();
            // Once getOwner returns null, pending messages are dropped.
            if (null == observer) return;

            switch (msg.what) {
                // 60000 is the message code sent by onChange, not a delay.
                case 60000:
                    notifyRefreshables();
                    break;
            }
        }
    }
}
