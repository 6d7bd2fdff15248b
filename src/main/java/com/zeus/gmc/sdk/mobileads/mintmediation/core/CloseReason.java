package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;

/**
 * Why a load starts or an ad closes, and the LR report switch of the config.
 */
public final class CloseReason {

    /**
     * What started a load; the value is the event type of its LR reports.
     */
    public enum LoadType {
        MANUAL(0), INTERVAL(1), CLOSE(2), TIMEOUT(3), NETWORK_RETRY(4);

        private final int value;

        LoadType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Who closed an ad.
     */
    public enum Type {
        MANUAL
    }

    /**
     * The event type of an LR report for an instance reloaded by a retry or after a timeout.
     */
    public enum LoadEvent {
        RETRY(5), TIMEOUT(6);

        private final int value;

        LoadEvent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final LrSwitch LR_SWITCH = new LrSwitch();

    private CloseReason() {
    }

    public static LrSwitch getLrSwitch() {
        return LR_SWITCH;
    }

    public static final class LrSwitch {
        private LrSwitch() {
        }

        /**
         * Whether LR reports are sent: on unless the cached config turns them off.
         */
        public boolean isEnabled() {
            InitConfig config = CacheManager.getInstance().get("Config", InitConfig.class);
            return config == null || config.isLrEnabled();
        }
    }
}
