/*
 * Stand-in for an ad network's SDK and its adapter, which are not rebuilt here. Its ads are
 * TextViews whose text is the unit key and a per-key count, so two units or two loads give
 * different ads; a click on one reports onAdClicked and attaching it to a window reports
 * onAdImpression. A key starting with "fail" never fills. It bids the "price" of the params.
 * Every answer comes later on the UI thread, as a network's would.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.stubs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterError;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInAdapter extends BaseAdsAdapter {
    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public String getAdapterVersion() {
        return "1.0.0";
    }

    @Override
    public String getMediationVersion() {
        return "1.0.0";
    }

    @Override
    public void initSDK(Context context, InitListener listener) {
        main.post(listener::onInitSuccess);
    }

    @Override
    public void loadNativeAd(Context context, String adUnitId, Map<String, Object> extras, AdCallback callback) {
        Object size = extras == null ? null : extras.get("adSize");
        boolean multiple = extras != null && Boolean.TRUE.equals(extras.get("multiple"));
        load(context, adUnitId, multiple && size instanceof Integer ? (Integer) size : 1, callback);
    }

    @Override
    public void loadSplashAd(Activity activity, String adUnitId, Map<String, Object> extras, AdCallback callback) {
        load(activity, adUnitId, 1, callback);
    }

    @Override
    public void getBidResponse(Context context, String adUnitId, Map<String, Object> params, BidCallback callback) {
        Object price = params == null ? null : params.get("price");
        main.post(() -> {
            try {
                callback.onBidSuccess(Double.parseDouble(String.valueOf(price)));
            } catch (NumberFormatException e) {
                callback.onBidFailed(new AdapterError(2, "No price for " + adUnitId));
            }
        });
    }

    private void load(Context context, String adUnitId, int count, AdCallback callback) {
        main.post(() -> {
            if (adUnitId == null || adUnitId.startsWith("fail")) {
                callback.onAdLoadFailed(new AdapterError(3, "No fill for " + adUnitId));
                return;
            }
            AtomicInteger counter = COUNTERS.computeIfAbsent(adUnitId, key -> new AtomicInteger());
            List<Object> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(count, 1); i++) {
                ads.add(createAdView(context, adUnitId + " #" + counter.incrementAndGet(), callback));
            }
            callback.onAdLoaded(ads);
        });
    }

    private static TextView createAdView(Context context, String text, AdCallback callback) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setOnClickListener(v -> callback.onAdClicked(v));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                callback.onAdImpression(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }
}
