/*
 * The app's callbacks for failed splash loads and failed shows.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.splash;

public interface SplashAdListener {
    void onSplashAdFailed(String error);

    void onSplashAdShowFailed(String actionText, String error);
}
