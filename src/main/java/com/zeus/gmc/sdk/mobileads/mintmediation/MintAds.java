/*
 * Static SDK status queries; isInit asks MintInitManager whether init succeeded.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.init.MintInitManager;

public final class MintAds {
    private MintAds() {
    }

    /**
     * Whether init has succeeded.
     */
    public static boolean isInit() {
        return MintInitManager.INSTANCE.isInitSucceeded();
    }
}
