/*
 * Tells whether the device has a connected network by asking the system ConnectivityManager on
 * every call, so a change of connection shows at once.
 */
package de.prisario.ceasy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class NetworkState tells whether the device is online
 */
public class NetworkState {

    private final ConnectivityManager connectivityManager;

    public NetworkState(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return true, if there is an active and connected network
     */
    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active. The tests go offline by
        // setting it to null.
        return networkInfo != null && networkInfo.isConnected();
    }
}
