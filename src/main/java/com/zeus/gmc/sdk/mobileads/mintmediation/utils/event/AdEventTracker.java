/*
 * Builds analytics events for the ad lifecycle and passes each to EventUploadManager under a
 * numeric action code. One process-wide instance, created lazily through a holder class, keeps a
 * single start timestamp set by startTiming. Load-result, finish and error reports add a duration
 * measured from that timestamp. Show, click and video reports forward a JSON the caller has
 * already built. Placement-level reports go through sendEvent, which starts from
 * AdUnitRepository's event JSON and adds scene, msg, duration and code only when each is present
 * or non-negative.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.event;

import android.os.SystemClock;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.MintAds;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.AbstractAdsManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.CodeMessages;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.SceneUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.JsonHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper.ConfigHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Scene;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEventTracker {

    /**
     * Holds the SystemClock.elapsedRealtime() milliseconds of the first startTiming call. Zero
     * means timing has not started, and every duration check below treats it that way, leaving the
     * "duration" key out.
     */
    private long startTime = 0L;

    private AdEventTracker() {
    }

    /**
     * The holder class is loaded only on first access, so the JVM creates the instance lazily and
     * only once, with no explicit locking.
     */
    public static AdEventTracker getInstance() {
        return InstanceHolder.instance;
    }

    public void startTiming() {
        // Only the first call records a start, so later durations always count from the earliest
        // start. Action 100 is still uploaded on every call.
        if (startTime == 0) startTime = SystemClock.elapsedRealtime();
        EventUploadManager.getInstance().uploadEvent(100, null);
    }

    public void reportRetry(int retryCount) {
        // The retry count is nested inside a "msg" object here, while reportLoadResult puts it at
        // the top level of its event.
        JSONObject json = new JSONObject();
        JSONObject msgJson = new JSONObject();
        JsonHelper.put(msgJson, "retryCount", retryCount);
        JsonHelper.put(json, "msg", msgJson);
        EventUploadManager.getInstance().uploadEvent(107, json);
    }

    public void reportLoadResult(boolean result, int retryCount, Error error) {
        // Action 101 marks success and 104 failure. The error is still attached whenever it is
        // non-null, even on success.
        int action = result
                ? 101 : 104;
        JSONObject jsonObject = new JSONObject();
        if (error != null) {
            JsonHelper.put(jsonObject, "msg", error.toJSON());
        }
        // Example: startTiming ran at 10000 ms and this runs at 12500 ms, so "duration" is 2500.
        if (startTime != 0) {
            JsonHelper.put(jsonObject, "duration", SystemClock.elapsedRealtime() - startTime);
        }
        JsonHelper.put(jsonObject, "retryCount", retryCount);
        EventUploadManager.getInstance().uploadEvent(action, jsonObject);
    }

    public void reportFinish() {
        JSONObject jsonObject = new JSONObject();
        if (startTime != 0L) {
            JsonHelper.put(jsonObject, "duration", SystemClock.elapsedRealtime() - startTime);
        }
        // Source values 0, 1 and 2 pass through unchanged. Any other value, such as 5 or -1, is
        // reported as 1.
        int source = 1;
        switch (ConfigHelper.getSource()) {
            case 0:
                source = 0;
                break;
            case 1:
                source = 1;
                break;
            case 2:
                source = 2;
                break;
            default:
                break;
        }
        JsonHelper.put(jsonObject, "from", source);
        EventUploadManager.getInstance().uploadEvent(105, jsonObject);
    }

    public void reportError(Error error) {
        JSONObject jsonObject = new JSONObject();
        if (error != null) {
            JsonHelper.put(jsonObject, "msg", error.toJSON());
        }
        if (startTime != 0L) {
            JsonHelper.put(jsonObject, "duration", SystemClock.elapsedRealtime() - startTime);
        }
        EventUploadManager.getInstance().uploadEvent(106, jsonObject);
    }

    /**
     * This and the following report methods forward the caller's JSON unchanged, including null,
     * and differ only in the action code.
     */
    public void reportVideoError(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(303, jsonObject);
    }

    public void reportVideoComplete(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(307, jsonObject);
    }

    public void reportVideoStart(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(277, jsonObject);
    }

    public void reportVideoClick(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(275, jsonObject);
    }

    public void reportVideoSkip(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(276, jsonObject);
    }

    public void reportPause(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(278, jsonObject);
    }

    public void reportResume(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(274, jsonObject);
    }

    public void reportRewardGranted(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(270, jsonObject);
    }

    public void reportRewardClosed(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(271, jsonObject);
    }

    public void reportRewardFailed(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(273, jsonObject);
    }

    public void reportInterstitialShow(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(301, jsonObject);
    }

    public void reportAdShown(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(602, jsonObject);
    }

    public void reportBannerShow(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(202, jsonObject);
    }

    public void reportBannerClick(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(201, jsonObject);
    }

    public void reportNativeShow(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(203, jsonObject);
    }

    public void reportNativeClick(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(206, jsonObject);
    }

    public void reportSplashShow(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(205, jsonObject);
    }

    public void reportSplashClick(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(208, jsonObject);
    }

    public void reportSplashClose(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(211, jsonObject);
    }

    public void reportSplashSkip(JSONObject jsonObject) {
        EventUploadManager.getInstance().uploadEvent(272, jsonObject);
    }

    public void onBannerFailed(JSONObject jsonObject) {

    }

    public void onBannerLoaded(JSONObject jsonObject) {

    }

    public void onInterstitialFailed(JSONObject jsonObject) {

    }

    public void onInterstitialLoaded(JSONObject jsonObject) {

    }

    public void onRewardedVideoFailed(JSONObject jsonObject) {

    }

    public void onRewardedVideoLoaded(JSONObject jsonObject) {

    }

    public void onNativeFailed(JSONObject jsonObject) {

    }

    public void onNativeLoaded(JSONObject jsonObject) {

    }

    public void onSplashFailed(JSONObject jsonObject) {

    }

    public void onSplashLoaded(JSONObject jsonObject) {

    }

    public void onPromotionFailed(JSONObject jsonObject) {

    }

    public void onPromotionLoaded(JSONObject jsonObject) {

    }

    public void onSceneA(String sn) {
    }

    public void onSceneAIndexed(String sn, int adType) {
    }

    public void onSceneAError(String sn, int adType, Error error) {
    }

    public void onSceneATime(String sn, long elapsedTime) {
    }

    public void onSceneB(String sn) {
    }

    public void onSceneBIndexed(String sn, int adType) {
    }

    public void onSceneC(String sn) {

    }

    public void onSceneCIndexed(String sn, int adType) {

    }

    public void onSceneD(String sn) {

    }

    public void onSceneDIndexed(String sn, int adType) {

    }

    public void onSceneE(String sn) {

    }

    public void onSceneEIndexed(String sn, int adType) {
    }

    public void onSceneF(String sn, int adType) {

    }

    public void onSceneG(String sn, int adType) {

    }

    public void onSceneH(String sn, int adType) {

    }

    public void onSceneI(String sn, int adType) {

    }

    public void reportTimeout(String placementName, Error error, long waitingDuration) {
        // A scene id and a code of -1 keep both keys out of the event. A null error leaves msg
        // null, so "msg" is omitted too. The waiting duration is included only when it is zero or
        // more.
        sendEvent(
                601,
                placementName, -1,
                error == null ? null : error.toJSON(),
                waitingDuration, -1
        );
    }

    public void reportReadyState(String placementName, int adType, String sn,
                                 long duration, boolean result) {
        // ad types 2, 3 and 6 carry a scene
        boolean isSceneAd = adType == 2 || adType == 3 || adType == 6;
        // An empty name falls back to the ad unit registered for this ad type. If none exists, the
        // empty name goes on to createEventJson as it is.
        if (TextUtils.isEmpty(placementName)) {
            final AdUnit adUnit = AdUnitRepository.getAdUnitByType(adType);
            if (adUnit != null) {
                placementName = adUnit.getPlacementId();
            }
        }
        // The scene id defaults to 0, not -1, so sendEvent writes "scene" even for ad types
        // without scenes.
        int sceneId = 0;
        if (isSceneAd) {
            Scene scene = SceneUtil.getScene(AdUnitRepository.getAdUnit(placementName), sn);
            if (scene != null) {
                sceneId = scene.getId();
            }
        }
        // The ready flag is sent only as text inside an error-332 JSON string. The code stays -1,
        // so no "code" key is written.
        final String readyCallbackMsg =
                ErrorBuilder.build(332, result ? "ready" : "not ready").toJSON();
        sendEvent(506,
                placementName, sceneId, readyCallbackMsg, duration, -1);
    }

    public void reportSceneChecked(String placementId, String sn, int adType) {
        // Unlike reportReadyState, the scene is looked up for every ad type. A missing scene is
        // reported as id 0.
        if (TextUtils.isEmpty(placementId)) {
            final AdUnit adUnit = AdUnitRepository.getAdUnitByType(adType);
            if (adUnit != null) {
                placementId = adUnit.getPlacementId();
            }
        }
        final AdUnit adUnit = AdUnitRepository.getAdUnit(placementId);
        Scene scene = SceneUtil.getScene(adUnit, sn);
        sendEvent(
                501,
                placementId, scene == null ? 0 : scene.getId(), null, -1, -1
        );
    }

    public void reportAdSuccess(String placementId, String sn, int adType, Object adsManager) {
        reportAdResult(true, placementId, sn, adType, adsManager);
    }

    public void reportAdFailure(String placementId, String sn, int adType, Object adsManager) {
        reportAdResult(false, placementId, sn, adType, adsManager);
    }

    void reportAdResult(boolean isSuccess, String placementName, String sn, int adType,
                        Object adsManager) {
        // Action 502 marks success and 503 failure. The code carried by the event is worked out
        // below.
        int action = isSuccess
                ? 502 : 503;
        // ad types 2, 3 and 6 carry a scene
        boolean isSceneAd = adType == 2 || adType == 3 || adType == 6;
        long loadTimeCost = -1;
        JSONObject mediationInfo = null;
        // The value 14 is kept when adsManager is non-null but not an AbstractAdsManager.
        int code = 14; //default
        String message = null;
        AdUnit adUnit = null;
        // The adUnit found here decides code 2 or 1 below, so it must be resolved before the code
        // checks.
        if (TextUtils.isEmpty(placementName)) {
            adUnit = AdUnitRepository.getAdUnitByType(adType);
            if (adUnit != null) {
                placementName = adUnit.getPlacementId();
            }
        } else {
            adUnit = AdUnitRepository.getAdUnit(placementName);
        }
        int sceneId = 0;
        if (isSceneAd) {
            Scene scene = SceneUtil.getScene(AdUnitRepository.getAdUnit(placementName), sn);
            if (scene != null) {
                sceneId = scene.getId();
            }
        }
        // The checks run in order: SDK not initialized gives 0, no ad unit gives 2, and a unit
        // without instances gives 1. Otherwise the manager's own status is used, and status 3 also
        // attaches the manager's stats JSON.
        if (adsManager instanceof AbstractAdsManager) {
            AbstractAdsManager abstractAdsManager = (AbstractAdsManager) adsManager;
            loadTimeCost = abstractAdsManager.getLoadElapsedTime();
            //get code
            if (MintAds.isInit()) {
                if (adUnit == null) {
                    code = 2;
                } else if (adUnit.getInstances() == null || adUnit.getInstances().size() == 0) {
                    code = 1;
                } else {
                    code = abstractAdsManager.getAdStatus();
                    if (3 == code) {
                        mediationInfo = abstractAdsManager.buildStatsJson();
                    }
                }
            } else {
                code = 0;
            }
        } else if (adsManager == null) {
            if (MintAds.isInit()) {
                code = 2;
            } else {
                code = 0;
            }
        }

        // On success the code becomes -1, so sendEvent omits "code" and the message stays null.
        // Example: a failure before SDK init gives code 0, the message from
        // CodeMessages.getMessage(0), and a 503 event with "code":0.
        if (isSuccess) {
            code = -1;
        } else {
            message = CodeMessages.getMessage(code);
        }

        final JSONObject errorJson = Error.toJsonObject(331, message, code);
        // If Error.toJsonObject returns null, an empty object stands in, so "data" and "sn" can
        // still be added.
        final JSONObject msgJson = errorJson == null ? new JSONObject() : errorJson;
        if (mediationInfo != null) {
            try {
                msgJson.put("data", mediationInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The raw sn string goes inside msg, while the resolved scene id goes at the top level as
        // "scene".
        if (!TextUtils.isEmpty(sn)) {
            try {
                msgJson.put("sn", sn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // msg is serialized to a string, so the event's "msg" holds JSON text rather than a nested
        // object.
        sendEvent(action, placementName, sceneId, msgJson.toString(), loadTimeCost, code);
    }

    public void reportSceneCapped(String placementId, int sceneId) {
        // Action 504 means the scene is capped and 505 means it is not. Both carry only the
        // placement and scene id.
        sendEvent(504, placementId, sceneId, null, -1, -1);
    }

    public void reportSceneNotCapped(String placementId, int sceneId) {
        sendEvent(505, placementId, sceneId, null, -1, -1);
    }

    public void reportReady(String placementId, boolean isLoaded) {
        // A loaded ad sends code 1. Otherwise the code is -1, so the event has no "code" key at
        // all.
        sendEvent(102, placementId, -1, null, -1, isLoaded ? 1 : -1);
    }

    public void reportLoadFailure(String placementId, Error error) {
        // A null error becomes an empty string, which is non-null, so "msg" is still written,
        // unlike in reportTimeout.
        sendEvent(
                114,
                placementId, -1, error == null ? "" : error.toJSON(), -1, -1
        );
    }

    /**
     * Negative values act as "absent" for sceneId, duration and code, and null does the same for
     * msg. Each field is written only when it passes its check. Example: sceneId 0, duration -1
     * and code 2 give "scene":0 and "code":2 with no "duration".
     */
    private static void sendEvent(int action, String placementName, int sceneId,
                                  String msg, long duration, int code) {
        final JSONObject json = AdUnitRepository.createEventJson(placementName);
        if (sceneId >= 0) {
            JsonHelper.put(json, "scene", sceneId);
        }
        if (msg != null) {
            JsonHelper.put(json, "msg", msg);
        }
        if (duration >= 0L) {
            JsonHelper.put(json, "duration", duration);
        }
        if (code >= 0) {
            JsonHelper.put(json, "code", code);
        }
        EventUploadManager.getInstance().uploadEvent(action, json);
    }


    private static class InstanceHolder {
        private static final AdEventTracker instance = new AdEventTracker();
    }

}
