package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zeus.gmc.sdk.mobileads.mintmediation.InitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.InitOptions;
import com.zeus.gmc.sdk.mobileads.mintmediation.MintAds;
import com.zeus.gmc.sdk.mobileads.mintmediation.TestAdServer;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.init.MintInitManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.splash.SplashAdListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SplashAdPlacementTest {
    private static final String PID = "4001";
    private final List<String> calls = new ArrayList<>();
    private final SplashAdListener listener = new SplashAdListener() {
        @Override
        public void onSplashAdFailed(String error) {
            calls.add("failed:" + error);
        }

        @Override
        public void onSplashAdShowFailed(String actionText, String error) {
            calls.add("showFailed:" + actionText + ":" + error);
        }
    };
    /**
     * A shared instance, so placements and listeners set in one test are still there in the next.
     */
    private final SplashAdManager manager = SplashAdManager.getInstance();
    private MockWebServer server;
    private Activity activity;

    private String config() {
        String base = server.url("").toString().replaceAll("/$", "");
        return "{\"api\":{\"load\":\"" + base + "/load\",\"event\":\"" + base + "/event\",\"lr\":\"" + base
                + "/lr\",\"notice\":\"" + base + "/notice\"},\"mediations\":[{\"id\":1,\"name\":\"StandIn\","
                + "\"className\":\"com.zeus.gmc.sdk.mobileads.mintmediation.stubs.StandInAdapter\"}],"
                + "\"placements\":[{\"id\":\"" + PID + "\",\"type\":4,\"cacheSize\":1,\"pt\":10,"
                + "\"scenes\":[{\"id\":1,\"name\":\"main\",\"isDefault\":1}],"
                + "\"instances\":[{\"id\":41,\"mediationId\":1,\"key\":\"splash-a\",\"price\":\"0.5\"}]}]}";
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                String body = path.startsWith("/config") ? config()
                        : path.startsWith("/load") ? "{\"abt\":0,\"ins\":[41]}" : "{\"code\":0}";
                return new MockResponse().setBody(body);
            }
        });
        server.start();
        // Set before init so that init reads its config from this server.
        TestAdServer.setMetaData("mintmediation.config_url", server.url("/config").toString());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // createPlacement needs a current activity
        ContextProvider.INSTANCE.registerAppCallback(activity);
        if (!MintAds.isInit()) {
            MintInitManager.INSTANCE.initWithActivity(activity, new InitOptions("splash-app", ""),
                    new InitCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Error error) {
                            // Init errors land in calls, so the empty-calls assertion at the end
                            // also shows that init did not fail.
                            calls.add("init:" + error);
                        }
                    });
            TestAdServer.waitFor(MintAds::isInit);
        } else {
            // init ran in an earlier test: point the cached config at this test's server
            CacheManager.getInstance().put("Config", new InitConfig(new JSONObject(config())));
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void splashLoadsShowsAndDismissesThroughManager() throws Exception {
        manager.createPlacement(PID);
        manager.setListenerForPlacement(PID, listener);
        // Not ready before any load.
        assertFalse(manager.checkReady(PID, null));

        manager.loadAdForPlacement(PID, 0, 3000);
        TestAdServer.waitFor(() -> manager.getPlacement(PID).isReady());
        assertTrue(manager.checkReady(PID, null));
        // a cached ad expires after the placement's timeout, and keeps without one
        manager.setTimeoutForPlacement(PID, 1000);
        // Advancing 2 s passes the 1 s timeout, so the cached ad no longer counts as ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(manager.checkReady(PID, null));
        manager.setTimeoutForPlacement(PID, 0);
        assertTrue(manager.checkReady(PID, null));

        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        manager.showPlacement(activity, container, PID);
        assertTrue(container.getChildAt(0) instanceof TextView);
        // Runs the work posted by show before dismiss is called.
        shadowOf(Looper.getMainLooper()).idle();
        manager.dismissPlacement(PID);
        // Dismiss takes the ad back out of the container.
        assertEquals(0, container.getChildCount());

        // dismiss reloads; the pid-less calls use the splash unit, shown in a view of its own
        TestAdServer.waitFor(manager::isReady);
        ViewGroup content = activity.findViewById(android.R.id.content);
        manager.showPlacementWithText(activity, "", "Skip");
        // The content now holds the container plus the manager's own view.
        assertEquals(2, content.getChildCount());
        ViewGroup own = (ViewGroup) content.getChildAt(1);
        // The own view's second child shows the action text.
        assertEquals("Skip", ((TextView) own.getChildAt(1)).getText().toString());
        manager.dismiss();
        // Dismiss removes only the manager's own view and leaves the container.
        assertEquals(1, content.getChildCount());
        assertEquals(new ArrayList<String>(), calls);
    }

    @Test
    public void unknownPidReachesTheStoredListener() {
        manager.setListenerForPlacement("9999", listener);
        // Dismiss of an unknown pid reports through onSplashAdFailed.
        manager.dismissPlacement("9999");
        // showPlacement passes an empty action text, so the entry reads "showFailed::" followed by
        // the error.
        manager.showPlacement(activity, new FrameLayout(activity), "9999");
        manager.showPlacementWithText(activity, "9999", "Skip");
        // Show failures wrap the not-found text in a "SplashAd Show Failed: " prefix, while the
        // dismiss failure carries it bare.
        String notFound = "SplashAd Show Failed: Placement Not Found";
        assertEquals(Arrays.asList("failed:Placement Not Found", "showFailed::" + notFound,
                "showFailed:Skip:" + notFound), calls);
    }
}
