package com.zeus.gmc.sdk.mobileads.mintmediation.nativead;

/**
 * A loaded native ad. Its ad object is what the ad network made; the app shows it.
 */
public class NativeAd {
    private volatile Object adObject;
    private volatile boolean destroyed;

    public NativeAd(Object adObject) {
        this.adObject = adObject;
    }

    public Object getAdObject() {
        return adObject;
    }

    public void setAdObject(Object adObject) {
        this.adObject = adObject;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
