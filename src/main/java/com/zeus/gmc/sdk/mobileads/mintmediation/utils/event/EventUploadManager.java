package com.zeus.gmc.sdk.mobileads.mintmediation.utils.event;

import android.content.Context;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import org.json.JSONObject;


public final class EventUploadManager {
    public static EventUploadManager getInstance() {
        throw new UnsupportedOperationException("skeleton");
    }
    public void init(Context context) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void updateConfig(InitConfig config) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void uploadEvent(int eventId, JSONObject body) {
        throw new UnsupportedOperationException("skeleton");
    }
}
