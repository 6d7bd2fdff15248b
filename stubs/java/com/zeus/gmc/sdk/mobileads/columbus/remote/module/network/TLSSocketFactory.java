package com.zeus.gmc.sdk.mobileads.columbus.remote.module.network;

import javax.net.ssl.SSLSocketFactory;

public abstract class TLSSocketFactory extends SSLSocketFactory {
    public static TLSSocketFactory create() {
        throw new UnsupportedOperationException("skeleton");
    }
}
