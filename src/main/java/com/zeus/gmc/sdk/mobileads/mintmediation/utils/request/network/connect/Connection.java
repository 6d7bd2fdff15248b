/*
 * One HTTP exchange: execute sends a request and returns its response, and close releases the
 * connection afterwards. Because execute may throw any Exception, callers must catch its failures
 * and still call close.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;

import java.io.IOException;

/**
 * One HTTP exchange over a URL connection.
 */
public interface Connection {
    NetworkResponse execute(HttpRequest request) throws Exception;

    void close() throws IOException;
}
