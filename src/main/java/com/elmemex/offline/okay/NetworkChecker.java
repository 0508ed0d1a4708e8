package com.elmemex.offline.okay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. Its one user hands it the application context
 * first.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
