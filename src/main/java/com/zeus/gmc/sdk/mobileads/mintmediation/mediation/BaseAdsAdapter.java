package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The base of an ad network's adapter: it inits the network, loads its native and splash ads and
 * asks it for bids. The config names each mediation's adapter class; AdapterUtil makes one of each.
 */
public abstract class BaseAdsAdapter {

    public interface InitListener {
        void onInitSuccess();

        void onInitFailed(AdapterError error);
    }

    /**
     * The events of a loaded ad. An ad object is what the network made for the app to show.
     */
    public interface AdCallback {
        void onAdLoaded(List<Object> adObjects);

        void onAdLoadFailed(AdapterError error);

        void onAdImpression(Object adObject);

        void onAdClicked(Object adObject);
    }

    public interface BidCallback {
        void onBidSuccess(double price);

        void onBidFailed(AdapterError error);
    }

    public abstract String getAdapterVersion();

    public abstract String getMediationVersion();

    public abstract void initSDK(Context context, InitListener listener);

    /**
     * Loads the native ads of the network's unit adUnitId; extras may ask for several ("multiple",
     * "adSize").
     */
    public abstract void loadNativeAd(Context context, String adUnitId, Map<String, Object> extras,
                                      AdCallback callback);

    /**
     * Loads a splash ad of the network's unit adUnitId; its ad object is a view.
     */
    public abstract void loadSplashAd(Activity activity, String adUnitId, Map<String, Object> extras,
                                      AdCallback callback);

    /**
     * Asks the network for a bid on its unit adUnitId; params are the instance's load params
     * (LoadParamsUtil), whose "price" is the config's price for it.
     */
    public abstract void getBidResponse(Context context, String adUnitId, Map<String, Object> params,
                                        BidCallback callback);
}
