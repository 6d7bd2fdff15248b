package com.zeus.gmc.sdk.mobileads.mintmediation.core;


public class DefaultRetryController implements RetryController {
    public DefaultRetryController(ComponentRegistry registry) {
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException("skeleton");
    }
    @Override
    public void recordFailure() {
        throw new UnsupportedOperationException("skeleton");
    }
    @Override
    public boolean isExhausted() {
        throw new UnsupportedOperationException("skeleton");
    }
    @Override
    public void setNetworkAvailable(boolean available) {
        throw new UnsupportedOperationException("skeleton");
    }
}
