/*
 * Starts an interstitial ad load when constructed and keeps the loaded ad in a static field, so
 * all instances and getAd share one ad. getAd returns null until some load has succeeded.
 */
package com.galbenex.naturewallpapers;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Asks for an interstitial ad and keeps the one that loads.
 */
public class AdManager {
    // the ad network's sample interstitial unit
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    public static InterstitialAd mInterstitialAd;

    public AdManager(Activity activity) {
        // The load is asynchronous: the constructor returns before any ad exists.
        InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }
                });
    }

    public InterstitialAd getAd() {
        return mInterstitialAd;
    }
}
