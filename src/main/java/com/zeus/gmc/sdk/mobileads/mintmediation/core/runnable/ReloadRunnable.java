package com.zeus.gmc.sdk.mobileads.mintmediation.core.runnable;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.AbstractAdsManager;


public class ReloadRunnable implements Runnable {
    public ReloadRunnable(AbstractAdsManager manager, int delaySec) {
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("skeleton");
    }
}
