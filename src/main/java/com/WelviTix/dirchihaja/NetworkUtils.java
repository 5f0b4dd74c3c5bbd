package com.WelviTix.dirchihaja;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity as ConnectivityManager reports it.
 */
final class NetworkUtils {
    /**
     * An application context, so holding it statically keeps no activity alive.
     */
    private static Context context;

    private NetworkUtils() {
    }

    /**
     * Called by the audio cache service, the one caller of isOnline, when it is created.
     */
    static void setContext(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    static boolean isOnline() {
        // Throws NullPointerException if setContext has not run first.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as offline.
        return info != null && info.isConnected();
    }
}
