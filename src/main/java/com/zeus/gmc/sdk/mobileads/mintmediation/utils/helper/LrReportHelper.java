package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper;

import android.os.SystemClock;
import android.util.SparseArray;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.CloseReason;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.JsonHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash.CrashReporter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.LoadStatus;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.LrRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LrReportHelper {

    public static void reportPlacement(String str, int i2, int i3, int i4, int i5, long j2) {
        // Without an instance, the ids and pt are sent as -1, the price as "-1" and the rid as "".
        sendReport(null, str, -1, i2, i3, i4, i5, j2, -1, null);
    }

    public static void reportInstance(BaseInstance baseInstance, int i2, int i3, int i4, int i5) {
        reportInstanceDetail(baseInstance, -1, i2, i3, i4, i5);
    }

    public static void reportInstanceWithHb(String str, int i2, int i3, long j2, BaseInstance baseInstance) {
        sendReport(baseInstance, str, -1, i2, i3, 3, baseInstance == null ? 0 : baseInstance.getHb(), j2, -1, null);
    }

    public static void reportLoadDuration(BaseInstance baseInstance, int i2, int i3, int i4) {
        if (baseInstance == null) {
            return;
        }
        long loadStartTime = baseInstance.getLoadStartTime();
        // The duration is -1 when no load start time was recorded (value 0 or less).
        // elapsedRealtime keeps counting through device sleep.
        sendReport(baseInstance, baseInstance.getPlacementId(), -1, i2, i3, 5, i4, loadStartTime > 0 ? SystemClock.elapsedRealtime() - loadStartTime : -1, -1, null);
    }

    /**
     * baseInstance must not be null, because it is used before any check.
     */
    public static void reportWaterfall(BaseInstance baseInstance, int i2, int i3, long j2) {
        // Any hb value other than 1 is reported as 0.
        int i4 = baseInstance.getHb() == 1 ? 1 : 0;
        JSONArray jSONArray = new JSONArray();
        AdUnit adUnit = AdUnitRepository.getAdUnit(baseInstance.getPlacementId());
        if (!(adUnit == null || adUnit.getInstances() == null)) {
            SparseArray<BaseInstance> instances = adUnit.getInstances();
            int size = instances.size();
            ArrayList<BaseInstance> arrayList = new ArrayList<>();
            for (int i5 = 0; i5 < size; i5++) {
                BaseInstance baseInstance4 = instances.get(instances.keyAt(i5));
                if (baseInstance4 != null) {
                    arrayList.add(baseInstance4);
                }
            }
            // Entries are sorted by ascending index, so the array follows waterfall order. Null
            // entries were already dropped when the list was built.
            Collections.sort(arrayList, new Comparator<BaseInstance>() {
                @Override
                public int compare(BaseInstance baseInstance, BaseInstance baseInstance2) {
                    return baseInstance.getIndex() - baseInstance2.getIndex();
                }
            });
            for (BaseInstance baseInstance3 : arrayList) {
                if (baseInstance3 == null) {
                    continue;
                }
                String str = "";
                // Each key joins the mediation id and the instance id, for example 3 and 12 give
                // "3_12".
                String mediationId = baseInstance3.getMediationId() + "_" + baseInstance3.getId();
                JSONObject jSONObject = new JSONObject();
                // Per-instance status: 20000 reporting instance, 20001 ready after load start,
                // 20002 not ready since load start, 20003 never loaded
                if (baseInstance3.getId() == baseInstance.getId()) {
                    JsonHelper.put(jSONObject, mediationId, "20000");
                } else {
                    LoadStatus lastLoadStatus = baseInstance3.getLastLoadStatus();
                    // A recorded load status code takes precedence over the timing check. If
                    // readyTime equals loadStartTime, the code is 20002.
                    if (lastLoadStatus == null) {
                        long readyTime = baseInstance3.getReadyTime();
                        long loadStartTime = baseInstance3.getLoadStartTime();
                        if (loadStartTime == 0) {
                            str = "20003";
                        } else if (readyTime > loadStartTime) {
                            str = "20001";
                        } else {
                            str = "20002";
                        }
                    } else {
                        str = lastLoadStatus.getCode();
                    }
                    JsonHelper.put(jSONObject, mediationId, str);
                }
                jSONArray.put(jSONObject);
            }
        }
        // If the ad unit or its instances are missing, an empty array is sent. A missing ad unit
        // also sends -1 as wfAbt.
        sendReport(baseInstance, baseInstance.getPlacementId(), i3, i2, adUnit == null ? -1 : adUnit.getWfAbt(), 6, i4, j2, baseInstance.getIndex(), jSONArray);
    }

    public static void reportInstanceDetail(BaseInstance baseInstance, int i2, int i3, int i4, int i5, int i6) {
        if (baseInstance == null) {
            return;
        }
        sendReport(baseInstance, baseInstance.getPlacementId(), i2, i3, i4, i5, i6, -1, -1, null);
    }

    private static void sendReport(BaseInstance baseInstance, String placementId, int i2, int eventType, int status, int i5, int subStatus, long j2, int index, JSONArray jSONArray) {
        // When this check is false, no report is built, cached or dispatched.
        if (!CloseReason.h().v()) {
            return;
        }
        try {
            // Load type 1 reports the RETRY event value and load type 2 the TIMEOUT value in place
            // of the given event type. A null or non-numeric placement id makes parseInt throw;
            // the catch logs it and sends it to CrashReporter, so nothing is cached or dispatched.
            JSONObject jSONObject = LrRequestBuilder.build(Integer.parseInt(placementId), i2, (baseInstance == null || 1 != baseInstance.getInsLoadType()) ? (baseInstance == null || 2 != baseInstance.getInsLoadType()) ? eventType : CloseReason.LoadEvent.TIMEOUT.getValue() : CloseReason.LoadEvent.RETRY.getValue(), baseInstance == null ? -1 : baseInstance.getMediationId(), baseInstance == null ? -1 : baseInstance.getId(), status, i5, subStatus, baseInstance == null ? "" : baseInstance.getRid(), j2, baseInstance == null ? "-1" : baseInstance.getPrice(), i5 == 6 ? index : -1, baseInstance != null ? baseInstance.getPt() : -1, jSONArray);
            // The report is cached as a string before it is dispatched, so it is cached even if
            // dispatch throws.
            ReportCache.INSTANCE.add(jSONObject.toString());
            ReportDispatcher.INSTANCE.dispatch(i5, jSONObject);
        } catch (Exception e1) {
            MLog.e("LrReportHelper", "httpLr error ", e1);
            CrashReporter.getInstance().report(e1);
        }
    }
}
