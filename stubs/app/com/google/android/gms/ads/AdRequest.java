/*
 * Stand-in for Google Mobile Ads' AdRequest, because the Play services ads SDK cannot be had in
 * this build. It carries nothing: the stand-in InterstitialAd loads any request at once.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
