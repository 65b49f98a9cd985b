/*
 * Stand-in for the mobile ads SDK, which no registry here serves: only the members that
 * app.support.BannerAds calls. It asks no server and shows no ad.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
