/*
 * An adapter's error: a fixed code and message, both printed by toString. The code is set by
 * whoever reports it, for example 1 or 2 in AdapterUtil.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

/**
 * An error an ad network's adapter reports.
 */
public class AdapterError {
    private final int code;
    private final String message;

    public AdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdapterError{code=" + code + ", message=" + message + "}";
    }
}
