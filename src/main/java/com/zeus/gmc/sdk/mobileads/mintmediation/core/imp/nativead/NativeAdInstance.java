package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead;

import android.content.Context;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAd;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdOptions;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import org.json.JSONObject;
import java.util.List;
import java.util.Map;


public class NativeAdInstance extends Instance {
    public NativeAdInstance(String placementId, JSONObject json) {
        super(placementId, json);
    }

    public boolean isLoading() {
        throw new UnsupportedOperationException("skeleton");
    }
    public NativeAd getNativeAd() {
        throw new UnsupportedOperationException("skeleton");
    }
    public List<NativeAd> getNativeAds() {
        throw new UnsupportedOperationException("skeleton");
    }
    public boolean isAdReady() {
        throw new UnsupportedOperationException("skeleton");
    }
    public void setMultiple(boolean multiple) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void setAdSize(int adSize) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void loadAd(Context context, Map<String, Object> extras, NativeAdOptions options) {
        throw new UnsupportedOperationException("skeleton");
    }
}
