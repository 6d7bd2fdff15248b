/*
 * Wraps a failure as an IOException whose message comes from the cause.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.exception;

import java.io.IOException;

public class CauseIOException extends IOException {
    public CauseIOException(Throwable cause) {
        super(cause);
    }
}
