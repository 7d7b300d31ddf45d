package com.bradavan.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The class used to find out if there is network connectivity and if so,
 * if the active network has Internet access.
 *
 * e.g.
 * isInternetAvailable()
 */
public class InternetConnection {

    /**
     * Used to check that the application has permission to access the network state.
     */
    private static boolean isConnectivityPermitted(Context context) {
        // Without ACCESS_NETWORK_STATE the ConnectivityManager call would throw, so callers get
        // null instead.
        return (context.getPackageManager().checkPermission(
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                context.getPackageName()) ==  PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check that there is connectivity to an active network.
     *
     * @return NetworkInfo for the active network, or null if there is none
     *         or the permission is missing.
     *
     * @see NetworkInfo#isConnectedOrConnecting
     * @see ConnectivityManager#getActiveNetworkInfo
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {

        if (!isConnectivityPermitted(context)) return null;

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    public static boolean isInternetAvailable(Context context) {

        NetworkInfo activeInfo = InternetConnection.getActiveNetworkInfo(context);

        // Connecting counts as available, so a request may still fail right after.
        return null != activeInfo && activeInfo.isConnectedOrConnecting();
    }

    /**
     * Returns a ConnectivityManager type constant, or -1 when there is no active network or no
     * permission; the info is fetched twice.
     */
    public static int getConnectionType(Context context) {
        if (InternetConnection.getActiveNetworkInfo(context) != null)
            return InternetConnection.getActiveNetworkInfo(context).getType();
        else
            return -1;
    }
}
