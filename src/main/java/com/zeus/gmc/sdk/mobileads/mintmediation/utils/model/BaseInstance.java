/*
 * Holds one ad network unit of a placement: fixed settings read once from its config JSON into
 * final fields, and volatile load state (bid, rid, start and ready times, load type, last load
 * status) that subclasses write and other threads read without locking. Missing config keys take
 * org.json's defaults of 0 and "", except price, which falls back to "0", pt to 10 and
 * frequencyUnit to 24.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.model;

import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintBidResponse;

import org.json.JSONObject;

/**
 * One ad network unit of a placement, as the config gives it: its id, the mediation (ad network)
 * that serves it, the network's own key, its place in the waterfall and whether it bids (hb 1).
 */
public class BaseInstance {
    protected final String placementId;
    protected final int id;
    protected final int mediationId;
    protected final String key;
    protected final int index;
    protected final int hb;
    protected final String price;
    protected final int pt;
    protected final int frequencyCap;
    protected final int frequencyUnit;

    /**
     * Volatile so that a bid set on one thread is seen by readers on others; getPrice reads it
     * once into a local.
     */
    protected volatile MintBidResponse bidResponse;
    /**
     * Starts as "" rather than null, so callers get a string before any rid has been generated.
     */
    protected volatile String rid = "";
    protected volatile long start;
    protected volatile long readyTime;
    protected volatile int loadType;
    protected volatile LoadStatus lastLoadStatus;

    public BaseInstance(String placementId, JSONObject json) {
        this.placementId = placementId;
        id = json.optInt("id");
        mediationId = json.optInt("mediationId");
        key = json.optString("key");
        index = json.optInt("index");
        hb = json.optInt("hb");
        price = json.optString("price", "0");
        pt = json.optInt("pt", 10);
        frequencyCap = json.optInt("frequencyCap");
        frequencyUnit = json.optInt("frequencyUnit", 24);
    }

    public int getId() {
        return id;
    }

    public int getMediationId() {
        return mediationId;
    }

    public String getKey() {
        return key;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getIndex() {
        return index;
    }

    public int getHb() {
        return hb;
    }

    /**
     * The price of the bid this instance holds, else the price the config gives.
     */
    public String getPrice() {
        // Reading the volatile field once keeps the null check and getPrice on the same object,
        // even if setBidResponse runs in between. For example, a bid of 1.5 gives "1.5", and with
        // no bid a config price of "0.8" is returned as it stands.
        MintBidResponse bid = bidResponse;
        return bid != null ? String.valueOf(bid.getPrice()) : price;
    }

    public int getPt() {
        return pt;
    }

    public int getFrequencyCap() {
        return frequencyCap;
    }

    public int getFrequencyUnit() {
        return frequencyUnit;
    }

    public MintBidResponse getBidResponse() {
        return bidResponse;
    }

    public void setBidResponse(MintBidResponse bidResponse) {
        this.bidResponse = bidResponse;
    }

    public String getRid() {
        return rid;
    }

    public long getLoadStartTime() {
        return start;
    }

    public long getReadyTime() {
        return readyTime;
    }

    public int getInsLoadType() {
        return loadType;
    }

    public LoadStatus getLastLoadStatus() {
        return lastLoadStatus;
    }

    @Override
    public String toString() {
        return "Ins{id=" + id + ", mid=" + mediationId + ", index=" + index + ", hb=" + hb + "}";
    }
}
