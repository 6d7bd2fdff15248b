package com.zeus.gmc.sdk.mobileads.mintmediation.core.runnable;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.AbstractAdsManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

/**
 * The delayed reload of a manager: once its delay has passed, the manager loads at interval.
 */
public class ReloadRunnable implements Runnable {
    private final AbstractAdsManager manager;
    private final int delaySec;

    public ReloadRunnable(AbstractAdsManager manager, int delaySec) {
        this.manager = manager;
        this.delaySec = delaySec;
    }

    @Override
    public void run() {
        if (manager == null) {
            return;
        }
        MLog.d("ReloadRunnable", "reload after " + delaySec + "s");
        manager.loadAtInterval();
    }
}
