/*
 * Keeps one interstitial ad loaded and shows it on request: after a minute has passed since the
 * last close, together with pausing playback, or through its handler once storage read permission
 * is held. Loading and showing go through a WeakOwnerHandler, where message 2001 runs loadAd and
 * message 2007 runs showAdWhenPermitted. The ad listener feeds back into that handler, queuing a
 * reload after each close and a retry after each failed load. Clients bind through
 * AdServiceConnector, which stores the bound service for getInstance, and then drive the service
 * through handleCommand. The time of the last close is persisted in PreferenceStore under
 * adShowTimeKey.
 */
package org.telnotia.player.services;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.util.PermissionChecker;
import org.telnotia.player.util.PreferenceStore;
import org.telnotia.player.util.WeakOwnerHandler;

/**
 * Interstitial ad displayer
 */
public class InterstitialAdService extends Service {
    private static String TAG = InterstitialAdService.class.getSimpleName();

    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    private String adShowTimeKey = "ad_show_time";

    /**
     * Set true only by the listener's onAdLoaded, and cleared when the ad closes or the service is
     * destroyed, so it tells whether an ad is ready to show.
     */
    private boolean adLoaded = false;

    /**
     * Assigned only by AdServiceConnector when a connection completes, so getInstance returns null
     * until the first bind succeeds.
     */
    private static InterstitialAdService instance;

    /**
     * Static so other classes can see whether an ad is on screen; each show path sets it when
     * show() is called, and onAdClosed resets it.
     */
    public static boolean adShowing;

    /**
     * When true, showAdAfterInterval and showAdWhenPermitted do nothing; showAdDuringPlayback does
     * not check it.
     */
    private boolean suspended = false;

    public static InterstitialAdService getInstance() {
        return instance;
    }

    /**
     * Shows only when an ad is loaded, the service is not suspended and more than 60000 ms have
     * passed since the time saved by recordAdShowTime. For example, a close saved at 100000 and a
     * call at 150000 give 50000, so nothing shows, while a call at 160001 shows the ad. With no
     * saved time the default 0 makes the interval the whole current epoch time, so the first ad is
     * not held back. The queued 2001 finds adLoaded still true and loads nothing; the real reload
     * comes from onAdClosed.
     */
    private void showAdAfterInterval() {
        long interval = System.currentTimeMillis() - PreferenceStore.getLong(adShowTimeKey, 0);
        if (adLoaded && interstitialAd.isLoaded() && interval > 60000 && !suspended) {
            interstitialAd.show();
            adShowing = true;
            handler.removeMessages(2007);
            handler.sendEmptyMessage(2001);
        }
    }

    /**
     * Ignores both the 60000 ms interval and the suspended flag, and pauses the current
     * PlaybackService if one exists and is playing.
     */
    private void showAdDuringPlayback() {
        if (adLoaded && interstitialAd.isLoaded()) {
            interstitialAd.show();
            adShowing = true;

            handler.sendEmptyMessage(2001);

            PlaybackService service = PlaybackService.getInstance();
            if (service != null && service.isPlaying()) {
                service.pause();
            }
        }
    }

    /**
     * Runs from handler message 2007. Without storage read permission nothing happens at all. With
     * it, the ad is shown if loaded and not suspended, and a load is queued in either case.
     */
    private void showAdWhenPermitted() {
        if (PermissionChecker.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (adLoaded && !suspended) {
                interstitialAd.show();
                adShowing = true;
                handler.removeMessages(2007);
            }
            handler.sendEmptyMessage(2001);
        }
    }

    /**
     * Starts an asynchronous load only while no ad is marked loaded. The result arrives in
     * adListener, which either sets adLoaded or schedules a retry. Exceptions thrown by the ad
     * library are caught and printed, so they never reach handleCommand or the handler.
     */
    private void loadAd() {
        if (!adLoaded) {
            adLoaded = false;
            // onDestroy sets interstitialAd to null; this rebuilds it with the ad unit id that
            // onCreate sets.
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(DMApplication.getAppContext());
                interstitialAd.setAdUnitId(DMApplication.getAppContext().getString(R.string.ad_united_id_instertial));
            }
            if (adRequest == null) {
                adRequest = new AdRequest.Builder().build();
            }

            try {
                interstitialAd.setAdListener(adListener);
                interstitialAd.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every command is ignored once onDestroy has cleared interstitialAd or while storage read
     * permission is missing; unknown codes do nothing.
     */
    public void handleCommand(int command){
        if (interstitialAd != null && PermissionChecker.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            switch (command) {
                case 2004: // toggle suspension
                    setSuspended(!suspended);
                    break;
                case 2005: // show once the minimum interval has passed
                    showAdAfterInterval();
                    break;
                case 2006: // show and pause playback
                    showAdDuringPlayback();
                    break;
                case 2007: // show through the handler
                    // Posted instead of called directly, so the show runs later on the handler,
                    // where the other show paths can still cancel it with removeMessages(2007).
                    handler.sendEmptyMessage(2007);
                    break;
                default:
                    break;
            }
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Saves the current time in milliseconds; showAdAfterInterval measures its 60000 ms gap from
     * this value.
     */
    public void recordAdShowTime() {
        PreferenceStore.saveLong(adShowTimeKey, System.currentTimeMillis());
    }

    /**
     * Reaches the service through getOwner, which each case null-checks before calling into the
     * service.
     */
    private static class ServiceHandler extends WeakOwnerHandler<InterstitialAdService> {

        public ServiceHandler(
                InterstitialAdService owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            InterstitialAdService service = getOwner();

            switch (msg.what) {
                case 2001: // load
                    if (service != null) {
                        service.loadAd();
                    }
                    break;
                case 2007: // show
                    if (service != null) {
                        service.showAdWhenPermitted();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public class LocalBinder extends Binder {
        public InterstitialAdService getService() {
            return InterstitialAdService.this;
        }
    }

    private LocalBinder binder = new LocalBinder();

    private ServiceHandler handler = new ServiceHandler(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: -------");
        interstitialAd = new InterstitialAd(DMApplication.getAppContext());
        interstitialAd.setAdUnitId(DMApplication.getAppContext().getString(R.string.ad_united_id_instertial));

        adRequest = new AdRequest.Builder().build();

        loadAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing interstitialAd makes handleCommand ignore later commands.
        adLoaded = false;
        interstitialAd = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops pending load requests when the last client unbinds; queued show messages (2007)
        // stay in the queue.
        handler.removeMessages(2001);
        return super.onUnbind(intent);
    }

    /**
     * Wraps bindService for a caller: bind() is a no-op while bound, and the callback receives the
     * service on connection and is told when it disconnects.
     */
    public static class AdServiceConnector {
        private Context context;
        private ConnectionCallback callback;
        /**
         * Holds the result of bindService, so a failed bind leaves it false and a later bind()
         * tries again.
         */
        private boolean bound = false;

        public AdServiceConnector(Context context, ConnectionCallback callback) {
            if (context == null || callback == null) {
                throw new IllegalArgumentException("Context and callback can't be null");
            }

            this.callback = callback;
            this.context = context;
        }

        private Intent createIntent(Context context) {
            return new Intent(context, InterstitialAdService.class);
        }

        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast works only for the in-process LocalBinder that onBind returns. The
                // callback runs before instance is assigned, so getInstance inside onConnected
                // still returns the previous value.
                LocalBinder localBinder = (LocalBinder) iBinder;
                InterstitialAdService service = localBinder.getService();
                if (service != null && callback != null) {
                    callback.onConnected(service);
                    instance = service;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing bound lets bind() reconnect later; instance keeps the old service.
                bound = false;

                if (callback != null) {
                    callback.onDisconnected();
                }
            }
        };

        public void bind() {
            if (!bound) {
                bound = context.bindService(createIntent(context), connection, Context.BIND_AUTO_CREATE);
            }
        }

        public void unbind() {
            if (bound) {
                // Cleared before unbindService so that a second unbind() does not call it again.
                bound = false;
                context.unbindService(connection);
            }
        }

        public interface ConnectionCallback {
            public void onDisconnected();

            public void onConnected(InterstitialAdService service);
        }
    }

    /**
     * Drives the load cycle: a close clears the loaded flag, records the time and queues a reload,
     * and a failed load retries after 1000 ms on KitKat and later, or after 5000 ms before that.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Must be false before the queued 2001 runs, or loadAd would skip the reload.
            adLoaded = false;
            recordAdShowTime();
            handler.sendEmptyMessage(2001);
            adShowing = false;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                handler.sendEmptyMessageDelayed(2001, 1000);
            } else {
                handler.sendEmptyMessageDelayed(2001, 5000);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adLoaded = true;
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
    };
}
