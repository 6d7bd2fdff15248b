package com.zeus.gmc.sdk.mobileads.mintmediation.utils.model;

/**
 * How an instance's last load ended, as the waterfall status code of an LR report.
 */
public class LoadStatus {
    private final String code;

    public LoadStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
