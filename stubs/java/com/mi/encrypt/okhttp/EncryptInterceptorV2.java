/*
 * Stand-in for the maker's encrypting OkHttp interceptor of this name, a library class that
 * cannot be had. It passes every request on unchanged and returns the answer as it comes, as the
 * stand-in ad server reads plain bodies.
 */
package com.mi.encrypt.okhttp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class EncryptInterceptorV2 implements Interceptor {
    private EncryptInterceptorV2() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    public static class Builder {
        /**
         * Accepted for the callers' sake; the stand-in encrypts nothing either way.
         */
        public Builder setDefaultEncrypt(boolean encrypt) {
            return this;
        }

        public EncryptInterceptorV2 build() {
            return new EncryptInterceptorV2();
        }
    }
}
