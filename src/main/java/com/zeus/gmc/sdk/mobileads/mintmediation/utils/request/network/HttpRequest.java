package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ExecutorType;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.TaskExecutor;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;

/**
 * An HTTP request: what to send and how (timeouts, retries, encryption). Built with a Builder.
 */
public class HttpRequest {

    public enum Method {
        GET, POST
    }

    public interface RequestCallback {
        void onResponse(NetworkResponse response);

        void onRequestFailed(Error error);
    }

    private final Method method;
    private final String url;
    private final HeaderMap headers;
    private final RequestBody2 body;
    private final int connectTimeout;
    private final int readTimeout;
    private final int[] retryTimeouts;
    private final boolean encrypt;
    private final boolean xFlag;
    private final boolean encryptable;

    private HttpRequest(Builder builder) {
        method = builder.method;
        url = builder.url;
        headers = builder.headers != null ? builder.headers : new HeaderMap();
        body = builder.body;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        retryTimeouts = builder.retryTimeouts;
        encrypt = builder.encrypt;
        xFlag = builder.xFlag;
        encryptable = builder.encryptable;
    }

    /**
     * A new builder for a GET request.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder holding all of this request's settings, with a copy of its headers.
     */
    public Builder toBuilder() {
        HeaderMap copy = new HeaderMap();
        copy.addAll(headers);
        return new Builder()
                .method(method)
                .url(url)
                .headers(copy)
                .body(body)
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .retryTimeouts(retryTimeouts)
                .encrypt(encrypt)
                .xFlag(xFlag)
                .encryptable(encryptable);
    }

    /**
     * Same as toBuilder().
     */
    public Builder newBuilder() {
        return toBuilder();
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The request's own header map (never null); changes to it change what is sent.
     */
    public HeaderMap getHeaders() {
        return headers;
    }

    public RequestBody2 getBody() {
        return body;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int[] getRetryTimeouts() {
        return retryTimeouts;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public boolean isXFlag() {
        return xFlag;
    }

    public boolean isEncryptable() {
        return encryptable;
    }

    /**
     * Runs the request on TaskExecutor and delivers the result to the callback: through
     * OkHttpRequest when retry timeouts are set, else through AsyncRequest.
     *
     * @return the request's Retrier, or null when it cannot be retried
     */
    public Retrier performRequest(final RequestCallback callback) {
        AbstractRequest.ResultListener listener = new AbstractRequest.ResultListener() {
            @Override
            public void onSuccess(NetworkResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }

            @Override
            public void onError(Error error) {
                if (callback != null) {
                    callback.onRequestFailed(error);
                }
            }
        };
        AbstractRequest task = retryTimeouts != null
                ? new OkHttpRequest(this, listener)
                : new AsyncRequest(this, listener);
        TaskExecutor.execute(ExecutorType.WorkExecutor, task);
        return task.getRetrier();
    }

    public static class Builder {
        private Method method = Method.GET;
        private String url;
        private HeaderMap headers;
        private RequestBody2 body;
        private int connectTimeout;
        private int readTimeout;
        private int[] retryTimeouts;
        private boolean encrypt;
        private boolean xFlag;
        private boolean encryptable;

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder headers(HeaderMap headers) {
            this.headers = headers;
            return this;
        }

        public Builder body(RequestBody2 body) {
            this.body = body;
            return this;
        }

        /**
         * In milliseconds; zero or less keeps the default.
         */
        public Builder connectTimeout(int ms) {
            this.connectTimeout = ms;
            return this;
        }

        /**
         * In milliseconds; zero or less keeps the default.
         */
        public Builder readTimeout(int ms) {
            this.readTimeout = ms;
            return this;
        }

        /**
         * The delays in seconds before each retry; null (the default) runs without retries.
         */
        public Builder retryTimeouts(int... seconds) {
            this.retryTimeouts = seconds;
            return this;
        }

        /**
         * Through OkHttp: send the body gzip-compressed through the encrypting interceptor.
         */
        public Builder encrypt(boolean encrypt) {
            this.encrypt = encrypt;
            return this;
        }

        /**
         * Through OkHttp: add the X-MI-XFLAG header.
         */
        public Builder xFlag(boolean xFlag) {
            this.xFlag = xFlag;
            return this;
        }

        /**
         * Through a connection: send it in the encrypted envelope when the server's key is set.
         */
        public Builder encryptable(boolean encryptable) {
            this.encryptable = encryptable;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
