/*
 * Loads native ads for one placement id on top of the AbstractAdsManager mediation flow. loadAd
 * and loadAdWithSize check SDK and placement state, store the app listener and options, register
 * with a dispatcher shared by all loaders, and call startLoad. onLoaded then passes size options
 * to an instance and starts its load. Results routed by placement id arrive in onAdLoaded,
 * onAdsLoaded and onAdFailed and go back to the base class, while onAvailabilityChanged forwards
 * ready or failed to the app listener. Ads are then fetched with ad or getAds, tracked, and
 * released by destroy, which also unregisters.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead

import android.text.TextUtils
import android.util.SparseArray
import com.zeus.gmc.sdk.mobileads.mintmediation.MintAds
import com.zeus.gmc.sdk.mobileads.mintmediation.core.AbstractAdsManager
import com.zeus.gmc.sdk.mobileads.mintmediation.core.CloseReason
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAd
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdListener
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdOptions
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.HandlerUtil
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.SdkUtil
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash.CrashReporter
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.PlacementInfo

/**
 * Native ad mediation implementation has the same function with general mediation work flow,
 * such as initial current state, show ad, check request policies and so on
 */
class NativeAdMediationLoader(private val placementId: String) : AbstractAdsManager(), NativeAdInstanceListener {

    companion object {
        /**
         * A single dispatcher is shared by every loader, and it keeps one listener per placement
         * id, so the loader registered most recently for an id receives that id's instance
         * callbacks.
         */
        private val dispatcher = NativeAdDispatcher()

        fun getDispatcher() = dispatcher
    }

    private val logTag = NativeAdMediationLoader::class.java.simpleName

    /**
     * Holds the ads handed out by ad and getAds so destroy can release them; entries whose
     * isDestroyed is true are pruned on each fetch.
     */
    private val nativeAds = ArrayList<NativeAd>()

    private var adListener: NativeAdListener? = null

    private var adOptions: NativeAdOptions? = null

    /**
     * multiple and adSize are set only by loadAdWithSize and are never reset, so a later plain
     * loadAd call reuses the last requested size.
     */
    private var multiple = false

    private var adSize = 0

    private var destroyed = false

    init {
        // The ad unit may be missing at construction time; loadAd retries the lookup through
        // tryReloadPlacement.
        setPlacement(AdUnitRepository.getAdUnit(placementId))
        loadType = CloseReason.LoadType.MANUAL
    }

    override fun isShowingBlocked() = true

    override fun isMidShowBlocked() = true

    override fun isSkipLoadCheck() = true

    override fun shouldResetLoadCount() = true

    override fun shouldAutoReload(): Boolean {
        return false
    }

    override fun onInstanceReleased(instance: Instance) {
        // Do nothing
    }

    private fun removeDestroyedAds() {
        val iterator = nativeAds.iterator()
        while (iterator.hasNext()) {
            val nativeAd = iterator.next()
            if (nativeAd.isDestroyed) {
                iterator.remove()
            }
        }
    }

    /**
     * Instances still loading from an earlier request are set to LOAD_FAILED before a new load
     * begins, so the new request does not see them as loading.
     */
    private fun markFailedInstances() {
        for (instance in instances) {
            if (instance is NativeAdInstance && instance.isLoading()) {
                instance.mediationState = Instance.MediationState.LOAD_FAILED
            }
        }
    }

    /**
     * Returns true only when the repository now has the ad unit, after installing it with
     * setPlacement.
     */
    private fun tryReloadPlacement(): Boolean {
        if (AdUnitRepository.getAdUnit(placementId) != null) {
            setPlacement(AdUnitRepository.getAdUnit(placementId))
            return true
        }
        return false
    }

    /**
     * Destroy native ads when they are not needed anymore
     */
    fun destroy() {
        // Set before anything else so that onAvailabilityChanged stops delivering ready or failed
        // callbacks for this loader.
        destroyed = true
        // Unregisters from the shared dispatcher, which takes effect only if this loader is still
        // the one mapped to its placement id.
        updateRegistration(true)
        for (nativeAd in nativeAds) {
            nativeAd.destroy()
            nativeAd.setAdObject(null)
        }
        nativeAds.clear()
    }

    /**
     * Remove destroyed ads, then get a native ad from the ready instance
     */
    val ad: NativeAd?
        get() {
            if (placement == null) {
                MLog.e(logTag, "placement is null")
                return null
            }
            removeDestroyedAds()
            // When a native instance is ready, its ad is recorded in nativeAds so destroy can
            // release it; otherwise the result is null.
            val instance = findReadyInstance()
            if (instance is NativeAdInstance) {
                val ad = instance.getNativeAd()
                if (ad != null) nativeAds.add(ad)
                return ad
            }
            return null
        }

    /**
     * Remove destroyed ads, then get the native ads from the ready instance
     */
    fun getAds(): List<NativeAd> {
        if (placement == null) {
            MLog.e(logTag, "placement is null")
            return emptyList()
        }
        removeDestroyedAds()
        val instance = findReadyInstance()
        if (instance is NativeAdInstance) {
            // Every ad returned is also recorded in nativeAds; with no ready native instance the
            // result is an empty list.
            val ads = instance.getNativeAds()
            nativeAds.addAll(ads)
            return ads
        }
        return emptyList()
    }

    override fun setPlacement(placement: AdUnit?) {
        // Appends each NativeAdInstance from the unit's sparse array to instances without clearing
        // the list first; other instance types are skipped.
        super.setPlacement(placement)
        if (placement != null) {
            val array: SparseArray<BaseInstance> = placement.getInstances()
            for (i in 0 until array.size()) {
                val instance = array.valueAt(i)
                if (instance is NativeAdInstance) {
                    instances.add(instance)
                }
            }
        }
    }

    override fun getAdConfig() = PlacementInfo(placement.placementId).getPlacementInfo(placement.adType)

    override fun isInstanceReady(instance: Instance): Boolean {
        return instance is NativeAdInstance && instance.isAdReady()
    }

    private fun updateRegistration(remove: Boolean) {
        if (remove) {
            dispatcher.removeListener(placementId, this)
        } else {
            dispatcher.registerListener(placementId, this)
        }
    }

    override fun onInstanceReady(instance: NativeAdInstance) {
        // The base-class opened handling runs first, and showing is set back to false afterwards,
        // so it is false once this callback returns.
        onInstanceOpened(instance)
        showing = false
    }

    fun loadAd(adListener: NativeAdListener, nativeAdOptions: NativeAdOptions) {
        // Failures before the load starts go only to the listener passed in here, through the
        // UI-thread path, and the stored adListener stays unchanged.
        if (!MintAds.isInit()) {
            val errorMessage: String = "Load SDK Uninitialized"
            MLog.e(logTag, errorMessage)
            HandlerUtil.runOnUiThread(Runnable {
                SdkUtil.printApiLog("native onAdFailed", errorMessage)
                adListener.onAdFailed(errorMessage)
            })
            return
        }
        if (placement == null && !tryReloadPlacement()) {
            val errorMessage: String = "Config is not contain this placement"
            MLog.e(logTag, "placement is null")
            HandlerUtil.runOnUiThread(Runnable {
                SdkUtil.printApiLog("native onAdFailed", errorMessage)
                adListener.onAdFailed(errorMessage)
            })
            return
        }
        this.adListener = adListener
        adOptions = nativeAdOptions
        markFailedInstances()
        // Registration comes before startLoad so that instance callbacks routed by placement id
        // can reach this loader.
        updateRegistration(false)
        startLoad(CloseReason.LoadType.MANUAL)
    }

    fun loadAdWithSize(adListener: NativeAdListener, adSize: Int, nativeAdOptions: NativeAdOptions) {
        // Here the placement is checked before SDK initialization; loadAd then checks
        // initialization.
        if (placement == null && !tryReloadPlacement()) {
            val errorMessage: String = "Config is not contain this placement"
            MLog.e(logTag, "placement is null")
            HandlerUtil.runOnUiThread(Runnable {
                SdkUtil.printApiLog("native onAdFailed", errorMessage)
                adListener.onAdFailed(errorMessage)
            })
            return
        }
        // The size is clamped to 0..15: for example 0 gives a single-ad load, 5 stays 5 with
        // multiple set, and 20 becomes 15 with multiple set.
        if (adSize < 1) {
            this.adSize = 0
            multiple = false
        } else if (adSize >= 15) {
            this.adSize = 15
            multiple = true
        } else {
            this.adSize = adSize
            multiple = true
        }
        loadAd(adListener, nativeAdOptions)
    }

    override fun onLoaded(instance: Instance, extras: MutableMap<String, Any>) {
        try {
            val nativeInstance = instance as NativeAdInstance
            // Size options go into both extras and the instance only for multi-ad requests; single
            // requests pass extras unchanged.
            if (multiple) {
                extras["multiple"] = true
                extras["adSize"] = adSize
                nativeInstance.setMultiple(multiple)
                nativeInstance.setAdSize(adSize)
            }
            val context = ContextProvider.activity
            // The instance load needs a current activity; when there is none, this call starts no
            // load.
            if (context != null) {
                nativeInstance.loadAd(context, extras, adOptions)
            }
        } catch (e: Exception) {
            // Covers a failed cast as well as errors thrown while starting the load: the instance
            // is reported as failed with code 246 and the exception goes to the crash reporter.
            val error: Error = ErrorBuilder.build(246, e.message)
            onInstanceLoadFailed(instance, error)
            CrashReporter.getInstance().report(e)
        }
    }

    override fun onAvailabilityChanged(available: Boolean, error: Error?) {
        if (destroyed) return
        if (available) {
            HandlerUtil.runOnUiThread(Runnable {
                SdkUtil.printApiLog("native onAdReady callback")
                adListener?.onAdReady()
            })
        } else {
            // Falls back to "No Fill" when the error is null or has an empty message.
            var errorMessage: String? = "No Fill"
            if (error != null && !TextUtils.isEmpty(error.getErrorMessage())) {
                errorMessage = error.getErrorMessage()
            }
            HandlerUtil.runOnUiThread(Runnable {
                SdkUtil.printApiLog("native onAdFailed callback", errorMessage)
                adListener?.onAdFailed(errorMessage)
            })
        }
    }

    override fun onAdLoaded(nativeAd: NativeAd, instance: NativeAdInstance) {
        // The loaded ads are not stored here; they stay with the instance and are fetched later
        // through ad or getAds.
        super.onInstanceLoadSuccess(instance)
    }

    override fun onAdsLoaded(nativeAds: List<NativeAd>, instance: NativeAdInstance) {
        super.onInstanceLoadSuccess(instance)
    }

    override fun onAdFailed(error: Error, instance: NativeAdInstance) {
        onInstanceLoadFailed(instance, error)
    }

    override fun onAdClicked(instance: NativeAdInstance) {
        // The click is reported for the instance before the app listener is called through the
        // UI-thread path.
        reportInstanceEvent(instance)
        HandlerUtil.runOnUiThread(Runnable { adListener?.onAdClicked() })
    }
}
