/*
 * Publishes whether the device is online as LiveData. When an observer becomes active it reads the
 * current state through Utils.isNetworkAvailable and registers a default-network callback, which
 * posts changes until observation stops and the callback is unregistered again in onInactive.
 */
package com.lanvivik.elpreciodelaluz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.lifecycle.LiveData;

/**
 * Holds whether the device is connected, and follows the changes while it is observed.
 */
public class NetworkConnection extends LiveData<Boolean> {

    private final ConnectivityManager connectivityManager;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // postValue rather than setValue, because the network callback runs off the main
            // thread.
            postValue(true);
        }

        @Override
        public void onLost(Network network) {
            // Asks again instead of posting false, since losing one network can leave another one
            // connected.
            postValue(utils.isNetworkAvailable(context));
        }
    };

    private final Context context;
    private final Utils utils = new Utils();

    public NetworkConnection(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onActive() {
        super.onActive();
        setValue(utils.isNetworkAvailable(context));
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        connectivityManager.unregisterNetworkCallback(callback);
    }
}
