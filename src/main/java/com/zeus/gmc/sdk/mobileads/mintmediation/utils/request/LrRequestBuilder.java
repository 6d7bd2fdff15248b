package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the body of an LR report. The ids, wfAbt, price, rid and pt are always sent (-1, "-1" and
 * "" when there is no instance); a scene, duration or index below zero and a null waterfall mean
 * "not part of this report" and add no key.
 */
public final class LrRequestBuilder {
    private LrRequestBuilder() {
    }

    public static JSONObject build(int placementId, int sceneId, int eventType, int mediationId, int instanceId, int wfAbt, int reportType, int subStatus, String rid, long duration, String price, int index, int pt, JSONArray waterfall) {
        JSONObject json = new JSONObject();
        JsonHelper.put(json, "ts", System.currentTimeMillis());
        JsonHelper.put(json, "pid", placementId);
        if (sceneId >= 0) {
            JsonHelper.put(json, "scene", sceneId);
        }
        JsonHelper.put(json, "eventType", eventType);
        JsonHelper.put(json, "mid", mediationId);
        JsonHelper.put(json, "iid", instanceId);
        JsonHelper.put(json, "abt", wfAbt);
        JsonHelper.put(json, "type", reportType);
        JsonHelper.put(json, "subStatus", subStatus);
        JsonHelper.put(json, "rid", rid == null ? "" : rid);
        if (duration >= 0) {
            JsonHelper.put(json, "duration", duration);
        }
        JsonHelper.put(json, "price", price == null ? "-1" : price);
        if (index >= 0) {
            JsonHelper.put(json, "index", index);
        }
        JsonHelper.put(json, "pt", pt);
        if (waterfall != null) {
            JsonHelper.put(json, "wf", waterfall);
        }
        return json;
    }
}
