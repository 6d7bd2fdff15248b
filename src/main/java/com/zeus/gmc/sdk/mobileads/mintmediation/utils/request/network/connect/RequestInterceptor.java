package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.connect;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;

/**
 * What a connection runs a request and its response through before sending and after receiving.
 */
interface RequestInterceptor {
    /**
     * @return the request to send in place of the given one, or null to send it as it is
     */
    HttpRequest interceptRequest(HttpRequest request, byte[] publicKey);

    NetworkResponse interceptResponse(NetworkResponse response);
}
