/*
 * An IOException carrying only a message and no underlying cause.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.exception;

import java.io.IOException;

public class MessageIOException extends IOException {
    public MessageIOException(String message) {
        super(message);
    }
}
