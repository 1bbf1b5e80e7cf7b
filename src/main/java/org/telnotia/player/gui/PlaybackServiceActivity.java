/*
 * Starts and binds the PlaybackService for screens. connect starts the service and binds it with
 * BIND_AUTO_CREATE, the connection hands the bound service to the caller's callback, and
 * disconnect unbinds and reports the loss. The mBound flag makes a repeated connect or disconnect
 * do nothing.
 */
package org.telnotia.player.gui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.telnotia.player.PlaybackService;

/**
 * Holds ServiceConnectionHelper, which the screens use to bind the PlaybackService.
 */
public class PlaybackServiceActivity {

    /**
     * Starts and binds the PlaybackService; connect() and disconnect() pair with a screen's
     * onStart and onStop. The callback hears onConnected with the service once it is bound.
     */
    public static class ServiceConnectionHelper {
        private final Context mContext;
        private final PlaybackService.Client.Callback mCallback;
        /**
         * True from a successful bindService until disconnect; onServiceConnected checks it so a
         * connection arriving after disconnect is dropped.
         */
        private boolean mBound = false;

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // In this process the binder is the service's LocalBinder; otherwise the static
                // instance is used, which may be null.
                PlaybackService service = binder instanceof PlaybackService.LocalBinder
                        ? ((PlaybackService.LocalBinder) binder).getService()
                        : PlaybackService.getInstance();
                if (service != null && mBound) {
                    mCallback.onConnected(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mCallback.onDisconnected();
            }
        };

        public ServiceConnectionHelper(Context context, PlaybackService.Client.Callback callback) {
            // The binding is tied to the application context rather than the screen's own context.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mCallback = callback;
        }

        public void connect() {
            if (mBound) {
                return;
            }
            Intent intent = new Intent(mContext, PlaybackService.class);
            // Starting as well as binding keeps the service alive after disconnect unbinds; it
            // ends only through stopSelf, as in shutdown.
            mContext.startService(intent);
            // bindService returns false when the bind fails, leaving mBound false so a later
            // connect tries again.
            mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        public void disconnect() {
            if (mBound) {
                mBound = false;
                mContext.unbindService(mConnection);
                // unbindService does not call onServiceDisconnected, so the callback is told here
                // directly.
                mCallback.onDisconnected();
            }
        }
    }
}
