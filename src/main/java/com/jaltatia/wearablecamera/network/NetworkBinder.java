package com.jaltatia.wearablecamera.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Keeps the app's sockets on the Wi-Fi network (the camera's or the dock's access point has no
 * Internet, and the phone would otherwise route around it): asks for a Wi-Fi network and binds
 * the process to it while it is up.
 */
public class NetworkBinder {

    private static final String TAG = NetworkBinder.class.getSimpleName();

    private final ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback callback;

    public NetworkBinder(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public synchronized void requestWifi() {
        if (connectivityManager == null || callback != null) {
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logger.debug(TAG, "Wi-Fi available, binding " + network);
                connectivityManager.bindProcessToNetwork(network);
            }

            @Override
            public void onLost(Network network) {
                Logger.debug(TAG, "Wi-Fi lost " + network);
                connectivityManager.bindProcessToNetwork(null);
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        connectivityManager.requestNetwork(request, callback);
    }
}
