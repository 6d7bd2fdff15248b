/*
 * Carries an HTTP answer's status code, headers and body. newBuilder lets a caller replace one
 * part while sharing the rest; HttpConnection uses this to swap in a decoded body. Closing the
 * response closes only its body.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import java.io.Closeable;
import java.io.IOException;

/**
 * An HTTP answer: status code, headers and body. Closing it closes the body.
 */
public class NetworkResponse implements Closeable {
    private final int code;
    private final HeaderMap headers;
    private final ResponseBody2 body;

    private NetworkResponse(Builder builder) {
        code = builder.code;
        // Missing headers become an empty map, which is why getHeaders never returns null.
        headers = builder.headers != null ? builder.headers : new HeaderMap();
        body = builder.body;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder holding this response's code, headers and body.
     */
    public Builder newBuilder() {
        // Headers and body are passed on by reference, not copied, so both responses share them
        // and closing either closes the same body.
        return new Builder().statusCode(code).headers(headers).body(body);
    }

    public int getCode() {
        return code;
    }

    /**
     * Never null.
     */
    public HeaderMap getHeaders() {
        return headers;
    }

    /**
     * The body, or null when the answer had none.
     */
    public ResponseBody2 getBody() {
        return body;
    }

    @Override
    public void close() throws IOException {
        // A response without a body closes as a no-op.
        if (body != null) {
            body.close();
        }
    }

    public static class Builder {
        private int code;
        private HeaderMap headers;
        private ResponseBody2 body;

        public Builder statusCode(int code) {
            this.code = code;
            return this;
        }

        public Builder headers(HeaderMap headers) {
            this.headers = headers;
            return this;
        }

        public Builder body(ResponseBody2 body) {
            this.body = body;
            return this;
        }

        public NetworkResponse build() {
            return new NetworkResponse(this);
        }
    }
}
