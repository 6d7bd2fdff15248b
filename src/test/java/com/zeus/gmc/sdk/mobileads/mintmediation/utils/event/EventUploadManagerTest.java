/*
 * Checks that an event reported while EventUploadManager has no config, and one reported after a
 * config with an event URL is set, both reach that URL. startServer and takeEvents are public
 * static helpers. The first starts a server answering every request with {"code":0}. The second
 * drains requests until it has the wanted number of events for matching placements, then orders
 * them by id.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventUploadManagerTest {

    /** A server answering every request with {"code":0}. */
    public static MockWebServer startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"code\":0}");
            }
        });
        server.start();
        return server;
    }

    /** The next count events the server gets for placements matching pids (others skipped), by id. */
    public static List<JSONObject> takeEvents(MockWebServer server, int count, String pids) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        while (events.size() < count) {
            // takeRequest returns null when 5 s pass without a request, so the next line fails the
            // test at that point.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/event", request.getPath());
            JSONObject event = new JSONObject(request.getBody().readUtf8());
            JSONObject body = event.optJSONObject("body");
            // pids is a regular expression matched against the body's pid. Events without a body
            // or with another pid are dropped and do not count toward count.
            if (body != null && body.optString("pid").matches(pids)) {
                events.add(event);
            }
        }
        // Sorting by id gives a fixed order whatever order the uploads arrive in. The test below
        // relies on the failure event having the lower id.
        events.sort(Comparator.comparingInt(event -> event.optInt("id")));
        return events;
    }

    @Test
    public void eventsBeforeAndAfterTheConfigReachTheEventUrl() throws Exception {
        MockWebServer server = startServer();
        try {
            // Clearing the config first means the load failure is reported while no event URL is
            // known.
            EventUploadManager.getInstance().updateConfig(null);
            // Only the event's message is checked below, for the text "Load Capped".
            AdEventTracker.getInstance().reportLoadFailure("7001", ErrorBuilder.build(243));

            InitConfig config = new InitConfig(new JSONObject("{'api':{'event':'"
                    + server.url("/event") + "'},'placements':[{'id':'7001','type':4,"
                    + "'scenes':[{'id':3,'name':'main','isDefault':1}]}]}"));
            // The cached config gives placement 7001 the type 4 that the capped event carries as
            // adType.
            CacheManager.getInstance().put("Config", config);
            EventUploadManager.getInstance().updateConfig(config);
            AdEventTracker.getInstance().reportSceneCapped("7001", 3);

            // Two events are expected for 7001: the failure reported before the config and the
            // scene event reported after it.
            List<JSONObject> events = takeEvents(server, 2, "7001");
            JSONObject failure = events.get(0).getJSONObject("body");
            assertEquals("7001", failure.getString("pid"));
            assertTrue(failure.getString("msg").contains("Load Capped"));
            JSONObject capped = events.get(1).getJSONObject("body");
            assertEquals(3, capped.getInt("scene"));
            assertEquals(4, capped.getInt("adType"));
        } finally {
            server.shutdown();
        }
    }
}
