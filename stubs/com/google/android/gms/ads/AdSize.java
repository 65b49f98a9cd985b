/*
 * Stand-in for the mobile ads SDK, which no registry here serves: only the members that
 * app.support.BannerAds calls. It asks no server and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp: the width it is given and a banner's height. */
public class AdSize {
    static final int BANNER_HEIGHT = 50;
    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }
}
