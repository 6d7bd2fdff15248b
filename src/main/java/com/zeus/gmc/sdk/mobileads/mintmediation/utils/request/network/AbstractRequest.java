/*
 * Base for runnables that execute one HttpRequest and report its outcome through a ResultListener;
 * subclasses decide whether a Retrier is exposed.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;

import java.io.IOException;

abstract class AbstractRequest implements Runnable {

    protected HttpRequest request;

    AbstractRequest(HttpRequest request) {
        this.request = request;
    }

    abstract Retrier getRetrier();

    interface ResultListener {

        void onSuccess(NetworkResponse response);

        void onError(Error error);
    }

    interface RetryListener extends ResultListener {

        /**
         * Lets the listener veto each retry; the count passed in is 0 for the first retry.
         */
        boolean shouldRetry(int currentRetryCount, IOException exception);
    }
}
