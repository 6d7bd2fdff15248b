package com.zeus.gmc.sdk.mobileads.mintmediation.utils.model;

import org.json.JSONObject;

/**
 * A scene of a placement: where in the app an ad is shown. A scene may cap its impressions to
 * frequencyCap per frequencyUnit hours; a cap of 0 or less means no cap.
 */
public class Scene {
    private final int id;
    private final String name;
    private final boolean isDefault;
    private final int frequencyCap;
    private final int frequencyUnit;

    public Scene(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        isDefault = json.optInt("isDefault") == 1;
        frequencyCap = json.optInt("frequencyCap");
        frequencyUnit = json.optInt("frequencyUnit", 24);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public int getFrequencyCap() {
        return frequencyCap;
    }

    public int getFrequencyUnit() {
        return frequencyUnit;
    }
}
