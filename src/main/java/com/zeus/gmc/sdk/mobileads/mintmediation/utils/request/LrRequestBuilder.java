package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request;

import org.json.JSONArray;
import org.json.JSONObject;


public final class LrRequestBuilder {
    public static JSONObject build(int placementId, int sceneId, int eventType, int mediationId, int instanceId, int wfAbt, int reportType, int subStatus, String rid, long duration, String price, int index, int pt, JSONArray waterfall) {
        throw new UnsupportedOperationException("skeleton");
    }
}
