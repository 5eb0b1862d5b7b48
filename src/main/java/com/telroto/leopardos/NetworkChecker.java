/*
 * Answers whether the active default network is connected, and treats no active network as
 * unavailable. context must be set before isAvailable is called.
 */
package com.telroto.leopardos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands on its context in onCreate.
 */
class NetworkChecker {

    static Context context;

    static boolean isAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
