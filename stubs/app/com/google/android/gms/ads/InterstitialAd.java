/*
 * Stand-in for Google Mobile Ads' InterstitialAd, because the Play services ads SDK cannot be had
 * in this build. Only the members the app calls. An ad "loads" at once (onAdLoaded is posted to
 * the main looper); show() on a loaded ad posts onAdOpened and then onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAd(stand-in)";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd " + mAdUnitId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                Log.i(TAG, "loaded " + mAdUnitId);
                if (mListener != null) {
                    mListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "opened " + mAdUnitId);
                if (mListener != null) {
                    mListener.onAdOpened();
                }
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "closed " + mAdUnitId);
                if (mListener != null) {
                    mListener.onAdClosed();
                }
            }
        });
    }
}
