package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import android.content.Context;


public class ConnectivityObserverHub {

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }

    public void init(Context context) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void addListener(ConnectivityListener listener) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void removeListener(ConnectivityListener listener) {
        throw new UnsupportedOperationException("skeleton");
    }
}
