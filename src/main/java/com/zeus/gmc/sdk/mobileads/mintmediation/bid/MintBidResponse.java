package com.zeus.gmc.sdk.mobileads.mintmediation.bid;

import android.os.SystemClock;

/**
 * A bid an ad network made for an instance: its price, and until when it holds.
 */
public class MintBidResponse {
    private final int iid;
    private final double price;
    private final long expireAt;

    /**
     * @param expireMs how long the bid holds from now; 0 or less: it does not expire
     */
    public MintBidResponse(int iid, double price, long expireMs) {
        this.iid = iid;
        this.price = price;
        this.expireAt = expireMs > 0 ? SystemClock.elapsedRealtime() + expireMs : 0;
    }

    public int getIid() {
        return iid;
    }

    public double getPrice() {
        return price;
    }

    public boolean isExpired() {
        return expireAt > 0 && SystemClock.elapsedRealtime() >= expireAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MintBidResponse)) {
            return false;
        }
        MintBidResponse that = (MintBidResponse) o;
        return iid == that.iid && Double.compare(price, that.price) == 0 && expireAt == that.expireAt;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * iid + Double.hashCode(price)) + Long.hashCode(expireAt);
    }

    @Override
    public String toString() {
        return "Bid{iid=" + iid + ", price=" + price + "}";
    }
}
