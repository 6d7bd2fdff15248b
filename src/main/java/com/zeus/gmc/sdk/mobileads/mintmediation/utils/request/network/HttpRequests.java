/*
 * Shortcuts returning a fresh HttpRequest builder with the method already set to GET or POST.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

public final class HttpRequests {

    public static HttpRequest.Builder getRequestBuilder() {
        return HttpRequest.builder().method(HttpRequest.Method.GET);
    }

    public static HttpRequest.Builder postRequestBuilder() {
        return HttpRequest.builder().method(HttpRequest.Method.POST);
    }
}
