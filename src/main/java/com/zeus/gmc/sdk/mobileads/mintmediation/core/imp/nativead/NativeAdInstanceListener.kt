/*
 * Callbacks for a native ad instance: ready, one or several ads loaded, load failed, and clicked.
 * Each passes the instance, whose placementId is used for routing.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead

import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAd
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error

interface NativeAdInstanceListener {
    fun onInstanceReady(instance: NativeAdInstance)

    fun onAdLoaded(nativeAd: NativeAd, instance: NativeAdInstance)

    fun onAdsLoaded(nativeAds: List<NativeAd>, instance: NativeAdInstance)

    fun onAdFailed(error: Error, instance: NativeAdInstance)

    fun onAdClicked(instance: NativeAdInstance)
}
