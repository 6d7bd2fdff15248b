package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamResponseBody implements ResponseBody2 {
    public StreamResponseBody(String contentType, InputStream stream) {
        throw new UnsupportedOperationException("skeleton");
    }

    @Override
    public String getContentType() {
        throw new UnsupportedOperationException("skeleton");
    }

    @Override
    public BufferedInputStream stream() {
        throw new UnsupportedOperationException("skeleton");
    }

    @Override
    public void close() throws IOException {
        throw new UnsupportedOperationException("skeleton");
    }
}
