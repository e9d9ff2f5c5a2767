// Stand-in for the Google Mobile Ads SDK: an ad service is not rebuilt and no ad server is here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
