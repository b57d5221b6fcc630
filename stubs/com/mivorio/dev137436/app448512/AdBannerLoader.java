package com.mivorio.dev137436.app448512;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader. It shows no ad: the banner area stays empty and
 * the pages run as they would with no ad to show.
 */
public final class AdBannerLoader {
    private AdBannerLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
        loadBanner(activity, layout, AdConfig.AdPlacement.CONTENT);
    }

    public static void loadBanner(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
