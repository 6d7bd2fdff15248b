package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import java.io.Closeable;
import java.io.IOException;

public class NetworkResponse implements Closeable {

    public static Builder builder() {
        throw new UnsupportedOperationException("skeleton");
    }

    public Builder newBuilder() {
        throw new UnsupportedOperationException("skeleton");
    }

    public int getCode() {
        throw new UnsupportedOperationException("skeleton");
    }

    public HeaderMap getHeaders() {
        throw new UnsupportedOperationException("skeleton");
    }

    public ResponseBody2 getBody() {
        throw new UnsupportedOperationException("skeleton");
    }

    @Override
    public void close() throws IOException {
        throw new UnsupportedOperationException("skeleton");
    }

    public static class Builder {
        public Builder statusCode(int code) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder headers(HeaderMap headers) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder body(ResponseBody2 body) {
            throw new UnsupportedOperationException("skeleton");
        }

        public NetworkResponse build() {
            throw new UnsupportedOperationException("skeleton");
        }
    }
}
