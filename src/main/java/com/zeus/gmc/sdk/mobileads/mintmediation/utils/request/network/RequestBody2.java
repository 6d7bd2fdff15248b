/*
 * A request body that HttpConnection writes to the connection after reading its content type and
 * length.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request.
 */
public interface RequestBody2 {
    String getContentType();

    /**
     * HttpConnection fixes the streaming length when this is zero or more; a negative value leaves
     * the length unfixed.
     */
    long length();

    void writeTo(OutputStream out) throws IOException;
}
