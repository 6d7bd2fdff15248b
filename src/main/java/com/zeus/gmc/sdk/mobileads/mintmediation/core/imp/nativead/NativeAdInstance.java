package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead;

import android.content.Context;

import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterError;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAd;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdOptions;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.HandlerUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An instance of a native placement. It loads its ads through its adapter and reports the load,
 * its opening and the clicks to NativeAdMediationLoader's dispatcher. The ads it loaded are
 * handed out once, which opens the instance; after that it is NOT_AVAILABLE until its next load.
 */
public class NativeAdInstance extends Instance {
    private static final String TAG = "NativeAdInstance";

    private final List<NativeAd> loadedAds = new ArrayList<>();
    private volatile boolean multiple;
    private volatile int adSize;

    public NativeAdInstance(String placementId, JSONObject json) {
        super(placementId, json);
    }

    public boolean isLoading() {
        return getMediationState() == MediationState.LOAD_PENDING;
    }

    /**
     * The first loaded ad, handed out once; null when none is ready.
     */
    public NativeAd getNativeAd() {
        List<NativeAd> ads = takeAds();
        return ads.isEmpty() ? null : ads.get(0);
    }

    /**
     * Every loaded ad, handed out once; empty when none is ready.
     */
    public List<NativeAd> getNativeAds() {
        return takeAds();
    }

    public boolean isAdReady() {
        synchronized (loadedAds) {
            return getMediationState() == MediationState.AVAILABLE && !loadedAds.isEmpty();
        }
    }

    /**
     * Whether the next load asks for several ads (at most adSize); it holds for that load only.
     */
    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setAdSize(int adSize) {
        this.adSize = adSize;
    }

    /**
     * Loads through the adapter on the UI thread; extras go to the adapter as they are.
     */
    public void loadAd(Context context, Map<String, Object> extras, NativeAdOptions options) {
        final int count = multiple ? Math.max(adSize, 1) : 0;
        multiple = false;
        synchronized (loadedAds) {
            loadedAds.clear();
        }
        HandlerUtil.runOnUiThread(() -> {
            BaseAdsAdapter adapter = getAdapter();
            if (adapter == null) {
                fail("Adapter not found: mediation " + getMediationId());
                return;
            }
            try {
                adapter.loadNativeAd(context, getKey(), extras, new AdCallback(count));
            } catch (Exception e) {
                MLog.e(TAG, "load of " + this + " failed", e);
                fail(e.getMessage());
            }
        });
    }

    private List<NativeAd> takeAds() {
        List<NativeAd> ads;
        synchronized (loadedAds) {
            if (getMediationState() != MediationState.AVAILABLE || loadedAds.isEmpty()) {
                return Collections.emptyList();
            }
            ads = new ArrayList<>(loadedAds);
            loadedAds.clear();
            setMediationState(MediationState.NOT_AVAILABLE);
        }
        // Handing the ads out opens the instance, which wins its bid now: a load round still
        // running (the app takes ads in onAdReady) would else end by counting it not ready.
        NativeAdMediationLoader.Companion.getDispatcher().onInstanceReady(this);
        return ads;
    }

    private void fail(String message) {
        Error error = ErrorBuilder.build(246, message);
        onLoadFailed(error);
        NativeAdMediationLoader.Companion.getDispatcher().onAdFailed(error, this);
    }

    /**
     * The adapter's events of this instance's load and of the ads it made.
     */
    private final class AdCallback implements BaseAdsAdapter.AdCallback {
        /** The most ads a multiple load keeps; 0 for a single-ad load. */
        private final int count;

        AdCallback(int count) {
            this.count = count;
        }

        @Override
        public void onAdLoaded(List<Object> adObjects) {
            if (adObjects == null || adObjects.isEmpty()) {
                fail("No Fill");
                return;
            }
            List<NativeAd> ads = new ArrayList<>();
            for (Object adObject : adObjects) {
                if (ads.size() < Math.max(count, 1)) {
                    ads.add(new NativeAd(adObject));
                }
            }
            synchronized (loadedAds) {
                loadedAds.clear();
                loadedAds.addAll(ads);
                onLoadSuccess(ads);
            }
            NativeAdDispatcher dispatcher = NativeAdMediationLoader.Companion.getDispatcher();
            if (count > 0) {
                dispatcher.onAdsLoaded(ads, NativeAdInstance.this);
            } else {
                dispatcher.onAdLoaded(ads.get(0), NativeAdInstance.this);
            }
        }

        @Override
        public void onAdLoadFailed(AdapterError error) {
            fail(error == null ? null : error.getMessage());
        }

        /**
         * The instance was reported opened when its ads were handed out.
         */
        @Override
        public void onAdImpression(Object adObject) {
        }

        @Override
        public void onAdClicked(Object adObject) {
            NativeAdMediationLoader.Companion.getDispatcher().onAdClicked(NativeAdInstance.this);
        }
    }
}
