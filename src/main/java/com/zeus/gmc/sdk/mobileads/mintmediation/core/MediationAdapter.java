package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import java.util.Map;

/**
 * Base for per-network adapters. Subclasses supply config, readiness and release handling, and
 * receive load results or errors.
 */
public abstract class MediationAdapter {
    protected abstract AdConfig getAdConfig();

    /**
     * Bidding stays off unless a subclass overrides this. The argument is ignored here.
     */
    protected boolean isBiddingEnabled(boolean biddingEnabled) {
        return false;
    }

    protected abstract boolean isInstanceReady(Instance instance);

    protected abstract void onInstanceReleased(Instance instance);

    protected void onResume() {

    }

    /**
     * Shows the ready instance; managers whose ads are shown through showAd override this.
     */
    protected void showInstance(Instance instance) {

    }

    /**
     * Tells the app that the ad closed; managers with a close callback override this.
     */
    protected void callbackAdClosed() {

    }

    protected abstract void onLoaded(Instance instance, Map<String, Object> stringObjectMap);

    protected abstract void onError(boolean forBidding, com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error error);
}
