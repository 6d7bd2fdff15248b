package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.splash;

import android.app.Activity;
import android.view.ViewGroup;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.AbstractAdsManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.CloseReason;
import com.zeus.gmc.sdk.mobileads.mintmediation.splash.SplashAdListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import java.util.Map;


public class SplashAdPlacement extends AbstractAdsManager {
    public SplashAdPlacement(Activity activity, String placementId) {
    }

    public void load(int lastEcpm, int tmax) {
        throw new UnsupportedOperationException("skeleton");
    }
    public boolean isReady() {
        throw new UnsupportedOperationException("skeleton");
    }
    public void show(Activity activity, ViewGroup container) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void showWithText(Activity activity, String actionText) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void dismiss(CloseReason.Type type) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void setTimeout(long timeout) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void setListener(SplashAdListener listener) {
        throw new UnsupportedOperationException("skeleton");
    }
    @Override
    protected AdConfig getAdConfig() {
        throw new UnsupportedOperationException("skeleton");
    }
    @Override
    protected boolean isInstanceReady(Instance instance) {
        throw new UnsupportedOperationException("skeleton");
    }
    @Override
    protected void onInstanceReleased(Instance instance) {
        throw new UnsupportedOperationException("skeleton");
    }
    @Override
    protected void onLoaded(Instance instance, Map<String, Object> params) {
        throw new UnsupportedOperationException("skeleton");
    }
    @Override
    protected void onError(boolean available, Error error) {
        throw new UnsupportedOperationException("skeleton");
    }
}
