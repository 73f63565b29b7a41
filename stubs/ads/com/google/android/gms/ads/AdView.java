// Stand-in for the ad service's banner view (ads are not rebuilt here): it serves no ad.
package com.google.android.gms.ads;

public class AdView {
    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }
}
