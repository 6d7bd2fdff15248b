/*
 * The app's callbacks for a native ad being ready, failing or clicked.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.nativead;

public interface NativeAdListener {
    void onAdReady();

    void onAdFailed(String error);

    void onAdClicked();
}
