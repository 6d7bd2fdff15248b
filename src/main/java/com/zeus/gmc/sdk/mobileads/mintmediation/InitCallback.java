/*
 * Hears how SDK init ended: success, or the error.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;

public interface InitCallback {
    void onSuccess();

    void onError(Error error);
}
