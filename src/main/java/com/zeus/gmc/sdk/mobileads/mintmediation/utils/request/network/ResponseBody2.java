package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

import java.io.BufferedInputStream;
import java.io.Closeable;

/**
 * The body of a response, read once through its stream.
 */
public interface ResponseBody2 extends Closeable {
    String getContentType();

    BufferedInputStream stream();
}
