/*
 * Sends five ad failures through AdEventTracker.reportAdFailure, each arranged to hit a different
 * status, and reads them back from a mock event endpoint to check the code and text each one
 * carries. The config is both cached in CacheManager and handed to EventUploadManager, so the
 * events post to this test's server. The static init flag is switched by reflection around the
 * calls, and its starting value is put back in finally.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import static org.junit.Assert.assertEquals;

import com.zeus.gmc.sdk.mobileads.mintmediation.MintAds;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead.NativeAdMediationLoader;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.init.MintInitManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.event.AdEventTracker;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.event.EventUploadManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.event.EventUploadManagerTest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AdStatusEventTest {

    /** Sets what MintAds.isInit() answers, as a finished or a missing init would. */
    private static void setInit(boolean init) throws Exception {
        // Reaches the static Kotlin lazy delegate that backs MintAds.isInit().
        Field field = MintInitManager.class.getDeclaredField("successFlag$delegate");
        field.setAccessible(true);
        ((AtomicBoolean) ((Lazy<?>) field.get(null)).getValue()).set(init);
    }

    @Test
    public void failureEventCarriesTheStatusOfTheManagerWithItsText() throws Exception {
        MockWebServer server = EventUploadManagerTest.startServer();
        boolean wasInit = MintAds.isInit();
        try {
            InitConfig config = new InitConfig(new JSONObject("{'api':{'event':'" + server.url("/event")
                    + "'},'placements':[{'id':'6001','type':1,'instances':[{'id':61,'mediationId':1}]},"
                    + "{'id':'6002','type':1}]}"));
            CacheManager.getInstance().put("Config", config);
            EventUploadManager.getInstance().updateConfig(config);
            AdEventTracker tracker = AdEventTracker.getInstance();
            NativeAdMediationLoader manager = new NativeAdMediationLoader("6001");

            setInit(false);
            // Sent while init is off, so it carries code 0.
            tracker.reportAdFailure("6001", null, 1, manager);
            setInit(true);
            // 9999 is not in the config, which gives code 2.
            tracker.reportAdFailure("9999", null, 1, manager);
            // 6002 has no instances, which gives code 1.
            tracker.reportAdFailure("6002", null, 1, manager);
            // 6001 exists but this manager has loaded nothing, which gives code 11.
            tracker.reportAdFailure("6001", null, 1, manager);
            manager.showing = true;
            // The same call made while the manager is showing gives code 8.
            tracker.reportAdFailure("6001", null, 1, manager);

            Map<Integer, String> texts = new HashMap<>();
            // Takes five events whose placement matches one of the three ids.
            for (JSONObject event : EventUploadManagerTest.takeEvents(server, 5, "6001|6002|9999")) {
                JSONObject body = event.getJSONObject("body");
                // The outer msg field holds a JSON string whose own msg is the text; texts are
                // keyed by code, so the five distinct codes fill five entries.
                texts.put(body.getInt("code"), new JSONObject(body.getString("msg")).getString("msg"));
            }
            assertEquals("SDK not initialized", texts.get(0));
            assertEquals("Placement not found", texts.get(2));
            assertEquals("Placement has no instance", texts.get(1));
            assertEquals("Ad not loaded yet", texts.get(11));
            assertEquals("Ad is showing", texts.get(8));
        } finally {
            setInit(wasInit);
            server.shutdown();
        }
    }
}
