/*
 * Builds load-result reports for placements and ad instances and hands them on for sending. Each
 * public method fills unused fields with -1 or null and routes into sendReport. sendReport does
 * nothing unless a switch is enabled; otherwise it builds one JSON report, adds its text to a
 * cache and dispatches it by report type. reportWaterfall also attaches a status entry for every
 * instance of the placement's ad unit, ordered by index.
 */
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

    /**
     * With no instance, sendReport fills the mediation id, instance id and pt with -1, rid with an
     * empty string and price with "-1".
     */
    public static void reportPlacement(String placementId, int eventType, int wfAbt, int reportType, int subStatus, long duration) {
        sendReport(null, placementId, -1, eventType, wfAbt, reportType, subStatus, duration, -1, null);
    }

    public static void reportInstance(BaseInstance instance, int eventType, int wfAbt, int reportType, int subStatus) {
        reportInstanceDetail(instance, -1, eventType, wfAbt, reportType, subStatus);
    }

    public static void reportInstanceWithHb(String placementId, int eventType, int wfAbt, long duration, BaseInstance instance) {
        // Uses report type 3, and the sub-status carries the instance's hb, or 0 when instance is
        // null.
        sendReport(instance, placementId, -1, eventType, wfAbt, 3, instance == null ? 0 : instance.getHb(), duration, -1, null);
    }

    public static void reportLoadDuration(BaseInstance instance, int eventType, int wfAbt, int subStatus) {
        if (instance == null) {
            return;
        }
        long loadStartTime = instance.getLoadStartTime();
        // Report type 5. The duration is the time since load start, for example start 1000 and now
        // 1500 gives 500; it is -1 when no start time was recorded.
        sendReport(instance, instance.getPlacementId(), -1, eventType, wfAbt, 5, subStatus, loadStartTime > 0 ? SystemClock.elapsedRealtime() - loadStartTime : -1, -1, null);
    }

    /**
     * instance must not be null, because it is used before any check.
     */
    public static void reportWaterfall(BaseInstance instance, int eventType, int sceneId, long duration) {
        // Any hb other than 1 is reported as 0.
        int hb = instance.getHb() == 1 ? 1 : 0;
        JSONArray waterfall = new JSONArray();
        AdUnit adUnit = AdUnitRepository.getAdUnit(instance.getPlacementId());
        // With no ad unit or no instances, the waterfall stays an empty array; wfAbt is sent as -1
        // only when the ad unit is missing.
        if (!(adUnit == null || adUnit.getInstances() == null)) {
            SparseArray<BaseInstance> instances = adUnit.getInstances();
            int size = instances.size();
            ArrayList<BaseInstance> sorted = new ArrayList<>();
            // Copies the non-null values out of the SparseArray so they can be sorted.
            for (int i = 0; i < size; i++) {
                BaseInstance unitInstance = instances.get(instances.keyAt(i));
                if (unitInstance != null) {
                    sorted.add(unitInstance);
                }
            }
            // Sorts by ascending index, so the waterfall follows index order rather than
            // SparseArray key order.
            Collections.sort(sorted, new Comparator<BaseInstance>() {
                @Override
                public int compare(BaseInstance first, BaseInstance second) {
                    return first.getIndex() - second.getIndex();
                }
            });
            for (BaseInstance other : sorted) {
                if (other == null) {
                    continue;
                }
                String status = "";
                // Keys look like "3_12" for mediation id 3 and instance id 12.
                String instanceKey = other.getMediationId() + "_" + other.getId();
                JSONObject entry = new JSONObject();
                // Per-instance status: 20000 reporting instance, 20001 ready after load start,
                // 20002 not ready since load start, 20003 never loaded
                if (other.getId() == instance.getId()) {
                    JsonHelper.put(entry, instanceKey, "20000");
                } else {
                    LoadStatus lastLoadStatus = other.getLastLoadStatus();
                    // A status is derived from timestamps only when no last load status is
                    // recorded. For example, start 100 and ready 250 give 20001, while ready 0
                    // gives 20002.
                    if (lastLoadStatus == null) {
                        long readyTime = other.getReadyTime();
                        long loadStartTime = other.getLoadStartTime();
                        if (loadStartTime == 0) {
                            status = "20003";
                        } else if (readyTime > loadStartTime) {
                            status = "20001";
                        } else {
                            status = "20002";
                        }
                    } else {
                        status = lastLoadStatus.getCode();
                    }
                    JsonHelper.put(entry, instanceKey, status);
                }
                waterfall.put(entry);
            }
        }
        // Report type 6 is the only type for which sendReport keeps the reporting instance's
        // index.
        sendReport(instance, instance.getPlacementId(), sceneId, eventType, adUnit == null ? -1 : adUnit.getWfAbt(), 6, hb, duration, instance.getIndex(), waterfall);
    }

    public static void reportInstanceDetail(BaseInstance instance, int sceneId, int eventType, int wfAbt, int reportType, int subStatus) {
        if (instance == null) {
            return;
        }
        // Duration and index are always -1 here; a null instance sends nothing.
        sendReport(instance, instance.getPlacementId(), sceneId, eventType, wfAbt, reportType, subStatus, -1, -1, null);
    }

    private static void sendReport(BaseInstance instance, String placementId, int sceneId, int eventType, int wfAbt, int reportType, int subStatus, long duration, int index, JSONArray waterfall) {
        // When the switch is disabled, nothing is built, cached or dispatched.
        if (!CloseReason.getLrSwitch().isEnabled()) {
            return;
        }
        try {
            // The event type is replaced by the RETRY value when insLoadType is 1 and by the
            // TIMEOUT value when it is 2. The placement id must parse as an int; otherwise
            // parseInt throws and the exception is handled below.
            JSONObject report = LrRequestBuilder.build(Integer.parseInt(placementId), sceneId, (instance == null || 1 != instance.getInsLoadType()) ? (instance == null || 2 != instance.getInsLoadType()) ? eventType : CloseReason.LoadEvent.TIMEOUT.getValue() : CloseReason.LoadEvent.RETRY.getValue(), instance == null ? -1 : instance.getMediationId(), instance == null ? -1 : instance.getId(), wfAbt, reportType, subStatus, instance == null ? "" : instance.getRid(), duration, instance == null ? "-1" : instance.getPrice(), reportType == 6 ? index : -1, instance != null ? instance.getPt() : -1, waterfall);
            // The report text is cached before it is dispatched, so it is cached even if dispatch
            // then throws.
            ReportCache.INSTANCE.add(report.toString());
            ReportDispatcher.INSTANCE.dispatch(reportType, report);
        } catch (Exception e) {
            MLog.e("LrReportHelper", "httpLr error ", e);
            CrashReporter.getInstance().report(e);
        }
    }
}
