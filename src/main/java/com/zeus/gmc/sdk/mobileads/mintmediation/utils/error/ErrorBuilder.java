/*
 * Creates Error objects from a code and fills in a default message from a fixed code table when
 * none is given. The one- and two-argument forms pass -1 as the type, and all of them end in the
 * three-argument build.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.error;

import android.util.SparseArray;

/**
 * Builds errors; without a message, the code's own message is used.
 */
public final class ErrorBuilder {
    /**
     * Filled once in the static block and only read afterwards; codes missing from it fall back to
     * Unknown Error.
     */
    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(131, "Init Failed");
        MESSAGES.put(132, "Init Invalid Request");
        MESSAGES.put(135, "Init Request Config Failed");
        MESSAGES.put(136, "Init Config Data Null");
        MESSAGES.put(137, "Init Config Null");
        MESSAGES.put(138, "Init Config Exception");
        MESSAGES.put(139, "Init Ad Switch Off");
        MESSAGES.put(211, "Load Invalid Request");
        MESSAGES.put(231, "Load Server Error");
        MESSAGES.put(241, "Load No Available Ad");
        MESSAGES.put(243, "Load Capped");
        MESSAGES.put(245, "Load Adapter Init Failed");
        MESSAGES.put(246, "Load Adapter Failed");
        MESSAGES.put(251, "Load Exception");
        MESSAGES.put(252, "Ad Dismissed");
        MESSAGES.put(261, "Load Network Error");
        MESSAGES.put(500, "Server Error");
        MESSAGES.put(501, "No Response");
        MESSAGES.put(511, "Request Failed");
        MESSAGES.put(512, "SSL Handshake Failed");
        MESSAGES.put(513, "Not Found");
        MESSAGES.put(530, "Unsupported Request");
    }

    private ErrorBuilder() {
    }

    public static Error build(int code) {
        return build(code, null, -1);
    }

    public static Error build(int code, String message) {
        return build(code, message, -1);
    }

    public static Error build(int code, String message, int type) {
        // Only a null message triggers the lookup, so an empty string is kept as it is; e.g.
        // build(243) gives message Load Capped and type -1, while build(999) gives Unknown Error.
        return new Error(code, message == null ? MESSAGES.get(code, "Unknown Error") : message, type);
    }
}
