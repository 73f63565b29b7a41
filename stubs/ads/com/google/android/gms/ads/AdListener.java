// Stand-in for the ad service's banner listener (ads are not rebuilt here): no ad loads, so
// nothing calls these.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
