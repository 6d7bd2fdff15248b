/*
 * Tracks whether the device has a connected network and tells listeners on the UI thread when that
 * changes. init must run once with a context to start watching: on Android N and later through the
 * default network callback, else through the connectivity broadcast. Both paths feed update, which
 * compares with the last known state and notifies only on a change. Listeners sit in a weak set,
 * guarded by locking on the set itself.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.HandlerUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Watches the device's connectivity and tells its listeners, on the UI thread, whenever it changes.
 * Listeners are held weakly, so a listener that nothing else keeps is dropped.
 */
public class ConnectivityObserverHub {
    private static final String TAG = "ConnectivityObserverHub";

    /**
     * Entries whose listener is no longer held elsewhere vanish from this set, so removeListener
     * is not required.
     */
    private final Set<ConnectivityListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<ConnectivityListener, Boolean>());
    /**
     * Also marks whether init has run; once set, later init calls return at once.
     */
    private Context appContext;
    /**
     * Last known state; written from network callbacks and read in update, hence volatile.
     */
    private volatile boolean connected;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }

    /**
     * Starts watching; later calls do nothing.
     */
    public synchronized void init(Context context) {
        if (appContext != null || context == null) {
            return;
        }
        // The application context is kept, not the caller's, so no activity is held by the hub.
        appContext = context.getApplicationContext();
        // The starting state, so the first callback only notifies if it differs.
        connected = isConnected(appContext);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityManager manager = appContext.getSystemService(ConnectivityManager.class);
                manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // An available default network means connected, with no recheck.
                        update(true);
                    }

                    @Override
                    public void onLost(Network network) {
                        // Rechecks on loss, since another network may still be active.
                        update(isConnected(appContext));
                    }
                });
            } else {
                appContext.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        update(isConnected(context));
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
            // A failed registration leaves the hub not watching, and init won't retry because
            // appContext is already set.
            MLog.e(TAG, "cannot watch connectivity", e);
        }
    }

    public void addListener(ConnectivityListener listener) {
        if (listener != null) {
            // The lock is needed because the WeakHashMap behind the set is not thread-safe.
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ConnectivityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Whether the device has a connected network now.
     */
    public static boolean isConnected(Context context) {
        // A null context or missing service reports not connected.
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void update(boolean isConnected) {
        // Repeated reports of the same state are dropped, so listeners hear only real changes.
        if (connected == isConnected) {
            return;
        }
        connected = isConnected;
        MLog.d(TAG, "connectivity changed, connected: " + isConnected);
        final List<ConnectivityListener> targets;
        synchronized (listeners) {
            // Notifies a copy, so listeners can add or remove while being told, and each stays
            // strongly held until the posted task runs.
            targets = new ArrayList<>(listeners);
        }
        HandlerUtil.runOnUiThread(() -> {
            for (ConnectivityListener listener : targets) {
                listener.onConnectivityChanged(isConnected);
            }
        });
    }
}
