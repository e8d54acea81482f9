/*
 * Answers whether the device is online using a context stored by setContext, and reports false
 * until that has been called.
 */
package com.torbelio.poussi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks ConnectivityManager whether the device has a connected network.
 */
public final class NetworkHelper {

    private static Context context;

    private NetworkHelper() {}

    /**
     * AudioCacheService hands over its context in onCreate.
     */
    static void setContext(Context context) {
        // Stores the application context rather than the caller's own, so the static field does
        // not keep a service alive.
        NetworkHelper.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
