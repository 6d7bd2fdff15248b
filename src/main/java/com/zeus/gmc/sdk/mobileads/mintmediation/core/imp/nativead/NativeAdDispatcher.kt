/*
 * Routes callbacks from native ad instances to one listener per placement id, looking each one up
 * by the instance's placementId. Every callback and every registry change goes through
 * HandlerUtil.runOnUiThread, so reads and writes of the map take the same path. A callback for a
 * placement with no listener is dropped.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead

import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAd
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.HandlerUtil
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error

class NativeAdDispatcher : NativeAdInstanceListener {

    /**
     * Holds at most one listener per placement id; registering again for the same id replaces the
     * previous one.
     */
    private val listeners = HashMap<String, NativeAdInstanceListener>(1)

    override fun onInstanceReady(instance: NativeAdInstance) {
        HandlerUtil.runOnUiThread(Runnable {
            val listener: NativeAdInstanceListener? = listeners[instance.placementId]
            listener?.onInstanceReady(instance)
        })
    }

    fun removeListener(pid: String, listener: NativeAdInstanceListener) {
        // The two-argument remove drops the entry only while it still maps to this listener, so a
        // newer registration for the same id stays in place.
        HandlerUtil.runOnUiThread(Runnable { listeners.remove(pid, listener) })
    }

    fun registerListener(pid: String, listener: NativeAdInstanceListener) {
        HandlerUtil.runOnUiThread(Runnable { listeners[pid] = listener })
    }

    override fun onAdLoaded(nativeAd: NativeAd, instance: NativeAdInstance) {
        HandlerUtil.runOnUiThread(Runnable { listeners[instance.placementId]?.onAdLoaded(nativeAd, instance) })
    }

    override fun onAdsLoaded(nativeAds: List<NativeAd>, instance: NativeAdInstance) {
        HandlerUtil.runOnUiThread(Runnable { listeners[instance.placementId]?.onAdsLoaded(nativeAds, instance) })
    }

    override fun onAdFailed(error: Error, instance: NativeAdInstance) {
        HandlerUtil.runOnUiThread(Runnable { listeners[instance.placementId]?.onAdFailed(error, instance) })
    }

    override fun onAdClicked(instance: NativeAdInstance) {
        HandlerUtil.runOnUiThread(Runnable { listeners[instance.placementId]?.onAdClicked(instance) })
    }
}
