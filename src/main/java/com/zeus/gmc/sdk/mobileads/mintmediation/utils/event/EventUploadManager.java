package com.zeus.gmc.sdk.mobileads.mintmediation.utils.event;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.JsonHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ByteArrayBody;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequests;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The one uploader of events: each event is POSTed as JSON {"id", "ts", "bundle", "body"} to the
 * event URL of the config. Events made before the config is known wait in a bounded queue (the
 * oldest are dropped first) and are sent once updateConfig gives the URL.
 */
public final class EventUploadManager {
    private static final String TAG = "EventUploadManager";
    private static final int MAX_PENDING = 100;
    private static final int TIMEOUT_MS = 10000;

    private final Object lock = new Object();
    private final ArrayDeque<JSONObject> pending = new ArrayDeque<>();
    private String eventUrl;
    private volatile String packageName;

    private EventUploadManager() {
    }

    public static EventUploadManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Keeps the app's package name, sent with every event.
     */
    public void init(Context context) {
        if (context != null) {
            packageName = context.getPackageName();
        }
    }

    /**
     * Takes the event URL of the config and sends the events that waited for it. Without a config
     * or an event URL in it, events wait again.
     */
    public void updateConfig(InitConfig config) {
        String url = config == null || TextUtils.isEmpty(config.getEventUrl())
                ? null : config.getEventUrl();
        List<JSONObject> waiting;
        synchronized (lock) {
            eventUrl = url;
            if (url == null) {
                return;
            }
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (JSONObject event : waiting) {
            send(url, event);
        }
    }

    /**
     * Sends the event now, or queues it until the event URL is known.
     */
    public void uploadEvent(int eventId, JSONObject body) {
        JSONObject event = new JSONObject();
        JsonHelper.put(event, "id", eventId);
        JsonHelper.put(event, "ts", System.currentTimeMillis());
        JsonHelper.put(event, "bundle", packageName);
        JsonHelper.put(event, "body", body);
        String url;
        synchronized (lock) {
            url = eventUrl;
            if (url == null) {
                if (pending.size() >= MAX_PENDING) {
                    pending.pollFirst();
                }
                pending.addLast(event);
                return;
            }
        }
        send(url, event);
    }

    private void send(String url, final JSONObject event) {
        byte[] bytes = event.toString().getBytes(Charset.forName("UTF-8"));
        HttpRequests.postRequestBuilder()
                .url(url)
                .body(new ByteArrayBody(bytes))
                .connectTimeout(TIMEOUT_MS)
                .readTimeout(TIMEOUT_MS)
                .build()
                .performRequest(new HttpRequest.RequestCallback() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        if (response.getCode() < 200 || response.getCode() >= 300) {
                            MLog.e(TAG, "event " + event.optInt("id") + " refused: " + response.getCode());
                        }
                        IoUtils.closeQuietly(response);
                    }

                    @Override
                    public void onRequestFailed(Error error) {
                        MLog.e(TAG, "event " + event.optInt("id") + " failed: " + error);
                    }
                });
    }

    private static final class InstanceHolder {
        private static final EventUploadManager instance = new EventUploadManager();
    }
}
