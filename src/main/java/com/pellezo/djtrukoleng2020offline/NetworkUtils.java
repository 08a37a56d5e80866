package com.pellezo.djtrukoleng2020offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no context.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether the platform reports a connected network. */
    static boolean isAvailable() {
        Context context;
        try {
            // The running application, which every process of the app has.
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
