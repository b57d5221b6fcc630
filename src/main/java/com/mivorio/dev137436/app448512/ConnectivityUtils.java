/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, by asking
 * the system ConnectivityManager for the active network on each call. init must run before either
 * query, since both read the context it stores.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, read through the application context that the app hands over with init.
 */
public final class ConnectivityUtils {
    private static Context context;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the one passed in, so no activity or service
        // is held in the static field.
        ConnectivityUtils.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
