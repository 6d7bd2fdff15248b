/*
 * Empty marker type returned by AbstractRequest.getRetrier; declares no methods.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

public interface Retrier {

}
