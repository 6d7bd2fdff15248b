/*
 * Checks that LrReportHelper posts reports to the lr URL of the cached config. setUp queues one
 * {"code":0} answer and builds placement 3001 with wfAbt 2 and four instances, 31 to 34. Each
 * instance has mediation 1, key k plus its id, index 0 to 3 and price "0.5". Each test triggers
 * one report and reads the posted JSON through takeReport.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LrReportHelperTest {
    private final MockWebServer server = new MockWebServer();
    private AdUnit unit;

    @Before
    public void setUp() throws Exception {
        // Only one answer is queued, because each test sends exactly one report.
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        server.start();
        // The template takes the id twice and then the index, so String.format(ins, 32, 32, 1)
        // yields id 32, key k32 and index 1.
        String ins = "{'id':%d,'mediationId':1,'key':'k%d','index':%d,'price':'0.5'}";
        InitConfig config = new InitConfig(new JSONObject("{'api':{'lr':'" + server.url("/lr")
                + "'},'placements':[{'id':'3001','type':4,'wfAbt':2,'instances':["
                + String.format(ins, 31, 31, 0) + "," + String.format(ins, 32, 32, 1) + ","
                + String.format(ins, 33, 33, 2) + "," + String.format(ins, 34, 34, 3) + "]}]}"));
        CacheManager.getInstance().put("Config", config);
        unit = config.getAdUnits().get("3001");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private JSONObject takeReport() throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/lr", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void instanceReportReachesTheLrUrl() throws Exception {
        // Only the type argument, 7, is checked in the report. The instance report carries pid,
        // iid, mid and price but neither scene nor wf.
        LrReportHelper.reportInstance(unit.getInstances().get(32), 1, 2, 7, 1);

        JSONObject report = takeReport();
        assertEquals(3001, report.getInt("pid"));
        assertEquals(32, report.getInt("iid"));
        assertEquals(1, report.getInt("mid"));
        assertEquals(7, report.getInt("type"));
        assertEquals("0.5", report.getString("price"));
        assertFalse(report.has("scene"));
        assertFalse(report.has("wf"));
    }

    @Test
    public void waterfallReportGivesEachInstanceItsStatus() throws Exception {
        // Instance 32 starts loading, the clock moves on 5 ms and its load succeeds. Instance 33
        // only starts loading, and 31 and 34 stay untouched, giving the waterfall entries
        // different states.
        Instance ready = (Instance) unit.getInstances().get(32);
        ready.reportInsLoad();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        ready.onLoadSuccess("ad");
        ((Instance) unit.getInstances().get(33)).reportInsLoad();

        // The report built from instance 31 carries type 6, scene 1 and index 0. abt 2 is taken
        // from the placement's wfAbt.
        LrReportHelper.reportWaterfall(unit.getInstances().get(31), 0, 1, 10);

        JSONObject report = takeReport();
        // Each wf entry is keyed mediationId_instanceId, and the entries follow instance index
        // order 0 to 3.
        assertEquals("[{\"1_31\":\"20000\"},{\"1_32\":\"20001\"},{\"1_33\":\"20002\"},{\"1_34\":\"20003\"}]",
                report.getJSONArray("wf").toString());
        assertEquals(6, report.getInt("type"));
        assertEquals(2, report.getInt("abt"));
        assertEquals(1, report.getInt("scene"));
        assertEquals(0, report.getInt("index"));
    }
}
