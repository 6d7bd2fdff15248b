/*
 * An IOException wrapping another failure, with an optional message; without one, the message
 * comes from the cause.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.exception;

import java.io.IOException;

public class ChainedIOException extends IOException {
    public ChainedIOException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public ChainedIOException(Throwable cause) {
        super(cause);
    }
}
