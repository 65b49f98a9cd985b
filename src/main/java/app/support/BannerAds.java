/*
 * Shows an adaptive banner ad inside a FrameLayout that the caller supplies. showBanner first
 * checks that the activity is live, that a network is connected and, when asked, that the screen
 * is portrait; if any check fails it hides the layout. It then starts Mobile Ads initialization
 * when an app id string is set, and posts the load to the layout's message queue. The posted
 * loadBanner hands off to createBannerAd, which swaps the layout's children for a fresh AdView,
 * sizes it with getAdSize and requests an ad, hiding the layout if anything throws.
 */
package app.support;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.cyvirel.colorfulclock.R;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BannerAds {

    /**
     * The Runnable posted by showBanner calls this. It adds no checks of its own; createBannerAd
     * repeats the null and finishing checks because the activity may have started finishing before
     * the post ran.
     */
    static void loadBanner(Activity activity, FrameLayout layout) {
        createBannerAd(activity, layout);
    }


    public static void showBanner(final Activity activity, final FrameLayout layout, boolean onlyPortrait) {
        if (null == activity || activity.isFinishing() || null == layout) {
            return;
        }

        if (!AppUtils.isNetworkConnected(activity)) {
            layout.setVisibility(View.GONE);
            return;
        }

        // isFinishingOrPortrait also returns true for a finishing activity, but that case already
        // returned above, so here it only means portrait; landscape hides the layout.
        if (onlyPortrait && !AppUtils.isFinishingOrPortrait(activity)) {
            layout.setVisibility(View.GONE);
            return;
        }
        // Initialization only starts when the appid string is non-blank. The banner load below is
        // posted in either case.
        if (null != activity.getString(R.string.appid) && !activity.getString(R.string.appid).trim().isEmpty()) {
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // Ads are muted only after initialization completes, not at the moment of the
                    // call.
                    MobileAds.setAppMuted(true);
                }
            });
        }

        // Posting defers the load until the layout's queued work has run, which gives getAdSize a
        // better chance of seeing a non-zero layout width.
        layout.post(new Runnable() {
            @Override
            public void run() {
                loadBanner(activity, layout);
            }
        });
    }


    /**
     * Adaptive banner size from the layout width, or the screen width while the layout has no width yet.
     */
    private static AdSize getAdSize(Activity activity, FrameLayout layout) {
        if (null == layout) {
            return null;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidth;
        float width = layout.getWidth();
        if (width == 0) {
            adWidth = outMetrics.widthPixels;
        } else {
            adWidth = width;
        }

        // The width is in pixels and the adaptive size wants dp, so it is divided by density: for
        // example, 1080 px at density 2.625 gives 411 dp.
        int newAdWidth = (int) (adWidth / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity, newAdWidth);
    }

    private static void createBannerAd(final Activity activity, final FrameLayout layout) {
        if (null == activity || activity.isFinishing() || null == layout) {
            return;
        }
        try {
            final AdView adView = new AdView(activity);
            adView.setAdUnitId(activity.getString(R.string.admob_unit_id_320));
            // Clearing the layout first means repeated showBanner calls leave only one AdView in
            // the layout.
            layout.removeAllViews();
            layout.addView(adView);
            // The layout is made visible again here because an earlier network or orientation
            // check may have set it to GONE.
            if (!layout.isShown()) {
                layout.setVisibility(View.VISIBLE);
            }
            AdSize adSize = getAdSize(activity, layout);
            if (null == adSize) {
                return;
            }
            adView.setAdSize(adSize);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // The test device list is rebuilt and the global request configuration replaced on
            // every load, before loadAd runs.
            List<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add(activity.getResources().getString(R.string.test_device_id_s23u));
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building or loading hides the whole layout, even if the new
            // AdView was already added.
            layout.setVisibility(View.GONE);
        }
    }

}
