package com.zeus.gmc.sdk.mobileads.mintmediation.utils.model;

import android.app.Activity;
import android.os.SystemClock;

import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdapterUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;

import org.json.JSONObject;

import java.util.UUID;

/**
 * An instance as the mediation runs it: its state, the ad object its network loaded, and the
 * times of its load.
 */
public class Instance extends BaseInstance {

    public enum MediationState {
        NOT_INITIATED,
        INIT_PENDING,
        INITIATED,
        INIT_FAILED,
        LOAD_PENDING,
        AVAILABLE,
        NOT_AVAILABLE,
        LOAD_FAILED,
        CAPPED
    }

    private volatile MediationState mediationState = MediationState.NOT_INITIATED;
    private volatile Object object;
    private volatile long expireTime;

    public Instance(String placementId, JSONObject json) {
        super(placementId, json);
    }

    public MediationState getMediationState() {
        return mediationState;
    }

    public void setMediationState(MediationState mediationState) {
        this.mediationState = mediationState;
    }

    /**
     * The adapter of this instance's ad network, or null when its class is missing.
     */
    public BaseAdsAdapter getAdapter() {
        return AdapterUtil.getAdapter(mediationId);
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public double getBidPrice() {
        return bidResponse == null ? 0 : bidResponse.getPrice();
    }

    public void generateRid() {
        rid = UUID.randomUUID().toString();
    }

    /**
     * Marks the start of a load: its time, with no load result yet.
     */
    public void reportInsLoad() {
        start = SystemClock.elapsedRealtime();
        readyTime = 0;
        lastLoadStatus = null;
    }

    /**
     * How long a loaded ad may be kept before it counts as expired; 0 or less keeps it.
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isAdExpiredByMint() {
        return expireTime > 0 && readyTime > 0
                && SystemClock.elapsedRealtime() - readyTime >= expireTime;
    }

    /**
     * A load succeeded: the ad object is kept and the instance is AVAILABLE.
     */
    public void onLoadSuccess(Object adObject) {
        object = adObject;
        readyTime = SystemClock.elapsedRealtime();
        mediationState = MediationState.AVAILABLE;
    }

    /**
     * A load failed: the error code is kept as the last load status and the instance is
     * LOAD_FAILED.
     */
    public void onLoadFailed(Error error) {
        object = null;
        lastLoadStatus = new LoadStatus(String.valueOf(error == null ? -1 : error.getErrorCode()));
        mediationState = MediationState.LOAD_FAILED;
    }

    /**
     * The activity is gone: a loaded ad is released with it.
     */
    public void onDestroy(Activity activity) {
        object = null;
        if (mediationState == MediationState.AVAILABLE) {
            mediationState = MediationState.NOT_AVAILABLE;
        }
    }

    /**
     * Instances keep no per-activity state while it is paused.
     */
    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    @Override
    public String toString() {
        return "Ins{id=" + id + ", mid=" + mediationId + ", index=" + index + ", hb=" + hb
                + ", state=" + mediationState + "}";
    }
}
