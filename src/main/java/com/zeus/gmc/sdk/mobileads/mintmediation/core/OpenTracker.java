package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import java.util.Map;


public final class OpenTracker {
    public static void trackOpen(Instance instance, Map<String, Object> settings) {
        throw new UnsupportedOperationException("skeleton");
    }
}
