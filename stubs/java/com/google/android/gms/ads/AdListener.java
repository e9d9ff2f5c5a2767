// Stand-in for the Google Mobile Ads SDK: the callbacks an AdView would make once an ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
