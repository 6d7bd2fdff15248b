package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import java.util.Map;

/**
 * Base for the ads managers. Subclasses supply config, readiness and release handling, and
 * receive load requests and availability changes.
 */
public abstract class MediationAdapter {
    protected abstract AdConfig getAdConfig();

    /**
     * No availability change is reported unless a subclass overrides this. The argument is
     * ignored here.
     */
    protected boolean shouldReportAvailability(boolean available) {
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

    protected abstract void onLoaded(Instance instance, Map<String, Object> extras);

    protected abstract void onAvailabilityChanged(boolean available, com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error error);
}
