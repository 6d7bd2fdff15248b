package com.mi.encrypt.okhttp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class EncryptInterceptorV2 implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        throw new UnsupportedOperationException("skeleton");
    }

    public static class Builder {
        public Builder setDefaultEncrypt(boolean encrypt) {
            throw new UnsupportedOperationException("skeleton");
        }

        public EncryptInterceptorV2 build() {
            throw new UnsupportedOperationException("skeleton");
        }
    }
}
