package com.zeus.gmc.sdk.mobileads.mintmediation.example;

import android.app.Application;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.init.MintInitManager;

/**
 * The example app: it starts the SDK when it starts.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MintInitManager.INSTANCE.startSdk(this, null);
    }
}
