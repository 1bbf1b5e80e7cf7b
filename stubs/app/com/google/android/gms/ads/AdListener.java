/*
 * Stand-in for Google Mobile Ads' AdListener, because the Play services ads SDK cannot be had in
 * this build. The callbacks the app overrides, each doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
