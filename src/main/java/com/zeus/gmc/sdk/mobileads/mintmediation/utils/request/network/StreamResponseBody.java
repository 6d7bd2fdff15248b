/*
 * Wraps a stream as a response body together with its content type. The stream is read once, and
 * closing the body closes the stream.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body read from a stream.
 */
public class StreamResponseBody implements ResponseBody2 {
    private final String contentType;
    private final BufferedInputStream stream;

    public StreamResponseBody(String contentType, InputStream stream) {
        this.contentType = contentType;
        // A stream that is already buffered is used as it is, so it is not wrapped in a second
        // buffer; any other stream is wrapped.
        this.stream = stream instanceof BufferedInputStream
                ? (BufferedInputStream) stream
                : new BufferedInputStream(stream);
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public BufferedInputStream stream() {
        return stream;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
