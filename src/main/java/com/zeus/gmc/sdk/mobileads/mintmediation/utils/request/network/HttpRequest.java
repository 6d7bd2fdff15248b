package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;

public class HttpRequest {

    public enum Method {
        GET, POST
    }

    public interface RequestCallback {
        void onResponse(NetworkResponse response);

        void onRequestFailed(Error error);
    }

    public static Builder builder() {
        throw new UnsupportedOperationException("skeleton");
    }

    public Builder toBuilder() {
        throw new UnsupportedOperationException("skeleton");
    }

    public Builder newBuilder() {
        throw new UnsupportedOperationException("skeleton");
    }

    public Method getMethod() {
        throw new UnsupportedOperationException("skeleton");
    }

    public String getUrl() {
        throw new UnsupportedOperationException("skeleton");
    }

    public HeaderMap getHeaders() {
        throw new UnsupportedOperationException("skeleton");
    }

    public RequestBody2 getBody() {
        throw new UnsupportedOperationException("skeleton");
    }

    public int getConnectTimeout() {
        throw new UnsupportedOperationException("skeleton");
    }

    public int getReadTimeout() {
        throw new UnsupportedOperationException("skeleton");
    }

    public int[] getRetryTimeouts() {
        throw new UnsupportedOperationException("skeleton");
    }

    public boolean isEncrypt() {
        throw new UnsupportedOperationException("skeleton");
    }

    public boolean isXFlag() {
        throw new UnsupportedOperationException("skeleton");
    }

    public boolean isEncryptable() {
        throw new UnsupportedOperationException("skeleton");
    }

    /**
     * Runs the request on TaskExecutor and delivers the result to the callback: through
     * OkHttpRequest when retry timeouts are set, else through AsyncRequest.
     *
     * @return the request's Retrier, or null when it cannot be retried
     */
    public Retrier performRequest(RequestCallback callback) {
        throw new UnsupportedOperationException("skeleton");
    }

    public static class Builder {
        public Builder method(Method method) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder url(String url) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder headers(HeaderMap headers) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder body(RequestBody2 body) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder connectTimeout(int ms) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder readTimeout(int ms) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder retryTimeouts(int... seconds) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder encrypt(boolean encrypt) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder xFlag(boolean xFlag) {
            throw new UnsupportedOperationException("skeleton");
        }

        public Builder encryptable(boolean encryptable) {
            throw new UnsupportedOperationException("skeleton");
        }

        public HttpRequest build() {
            throw new UnsupportedOperationException("skeleton");
        }
    }
}
