/*
 * Runs the SDK's init flow against a local MockWebServer that answers /config requests from a
 * queue and every other path with {"code":0}. Each test queues its config answers and calls init.
 * init resets MintInitManager's static state by reflection, starts the SDK on a fresh Robolectric
 * activity and pumps the main looper until a callback sets success or error. The body of each
 * /config request is recorded, so tests can count attempts and inspect the JSON sent. setUp loads
 * the config JSON from a file, points its {{base}} placeholder at the server and publishes the
 * config URL as app metadata.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.zeus.gmc.sdk.mobileads.mintmediation.TestAdServer;
import com.zeus.gmc.sdk.mobileads.mintmediation.InitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.InitOptions;
import com.zeus.gmc.sdk.mobileads.mintmediation.MintAds;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper.ConfigHelper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MintInitManagerTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, answer
     * queue and recorded bodies.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher takes answers in the order they were queued, on the server's own threads, so
     * the queue is concurrent. When the queue is empty the dispatcher answers 404, so a test that
     * queues nothing sees every config request fail.
     */
    private final Queue<MockResponse> configAnswers = new ConcurrentLinkedQueue<>();
    /**
     * Server threads write to this list while the test thread reads it, so a copy-on-write list is
     * used.
     */
    private final List<String> configBodies = new CopyOnWriteArrayList<>();
    private String config;
    /**
     * The SDK callbacks set these fields and the polling loop in init reads them, possibly on
     * another thread, so they are volatile.
     */
    private volatile Error error;
    private volatile boolean success;
    private volatile boolean onUiThread;
    /**
     * resetSdk copies this value into MintInitManager.retryCount before each init. It is 0 unless
     * a test sets it, as initFailsOnceRetriesRunOut does with 11.
     */
    private int retriesUsed;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Non-config paths get a plain answer and are not recorded, so configBodies counts
                // only config attempts.
                if (!request.getPath().startsWith("/config")) {
                    return new MockResponse().setBody("{\"code\":0}");
                }
                // The body is recorded before an answer is taken, so an attempt still counts when
                // it gets the 404 fallback.
                configBodies.add(request.getBody().readUtf8());
                MockResponse answer = configAnswers.poll();
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        config = Files.readString(Path.of("stubs/server/config.json"))
                .replace("{{base}}", server.url("").toString().replaceAll("/$", ""));
        // Publishes the config URL under the metadata key mintmediation.config_url. The counts in
        // the tests rely on config requests arriving at this server's /config path.
        TestAdServer.setMetaData("mintmediation.config_url", server.url("/config").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void initSucceedsWithServerConfig() throws Exception {
        configAnswers.add(new MockResponse().setBody(config));
        init("app-key");
        assertTrue(success);
        assertTrue(onUiThread);
        assertTrue(MintAds.isInit());
        assertEquals(2, AdUnitRepository.getAdUnit("1001").getInstances().size());
        assertEquals("1002", AdUnitRepository.getAdUnitByType(4).getPlacementId());
        // The source is 0 after a config fetched from the server. The offline case later expects
        // 1.
        assertEquals(0, ConfigHelper.getSource());
        String body = configBodies.get(0);
        // The request must carry the app key, the channel "test" given in InitOptions, and a model
        // field.
        assertTrue(body, body.contains("\"appKey\":\"app-key\"") && body.contains("\"channel\":\"test\"")
                && body.contains("\"model\""));
    }

    @Test
    public void initFailuresReportTheirErrorWithoutRetry() throws Exception {
        // An empty app key fails with a message containing code=132 before any request is made,
        // which is why the recorded body count stays at 0.
        init("");
        assertInitError("code=132");
        assertEquals(0, configBodies.size());

        // Each failing answer below adds exactly one recorded body, which the final count depends
        // on.
        configAnswers.add(new MockResponse().setResponseCode(500));
        init("app-key");
        assertInitError("code=135");

        configAnswers.add(new MockResponse().setBody("{not a config"));
        init("app-key");
        assertInitError("code=137");

        // Sets the global switch-off setting and flips adSwitchFlag in the served config, together
        // expecting code=139.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "mint_ad_switch_off", 1);
        configAnswers.add(new MockResponse().setBody(config.replace("\"adSwitchFlag\": 0", "\"adSwitchFlag\": 1")));
        init("app-key");
        assertInitError("code=139");
        // resetSdk set retryDelay to 1, so any pending retry has time to arrive during this wait.
        // Exactly three bodies (the 500, the malformed config and the switch-off config) then show
        // that none of the failures was retried.
        Thread.sleep(1500);
        assertEquals(3, configBodies.size());
    }

    @Test
    public void initRecoversFromFailedRequestAndMissingNetwork() throws Exception {
        // The first attempt is dropped after the request is sent, and the second gets the real
        // config. Success therefore takes exactly one retry, so the retry counter read back by
        // reflection rises from 0 to 1.
        configAnswers.add(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        configAnswers.add(new MockResponse().setBody(config));
        init("app-key");
        assertTrue(success);
        assertEquals(2, configBodies.size());
        Field retryCount = MintInitManager.class.getDeclaredField("retryCount");
        retryCount.setAccessible(true);
        assertEquals(1, retryCount.getInt(null));

        // Without network, the config saved by the success above is used.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, init still succeeds and sends no request, because the body count
        // stays 2. The source switches to 1 and unit 1003 is present, so the config saved by the
        // earlier success is used.
        shadowOf(manager).setActiveNetworkInfo(null);
        init("app-key");
        assertTrue(success);
        assertEquals(2, configBodies.size());
        assertEquals(1, ConfigHelper.getSource());
        assertNotNull(AdUnitRepository.getAdUnit("1003"));
    }

    @Test
    public void initFailsOnceRetriesRunOut() throws Exception {
        // The retry counter starts at 11, so the single dropped attempt ends init with code=511
        // and no second request is sent.
        retriesUsed = 11;
        configAnswers.add(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        init("app-key");
        assertInitError("code=511");
        assertEquals(1, configBodies.size());
    }

    /**
     * Every init failure arrives with the outer code 131, and the specific cause appears in the
     * message text.
     */
    private void assertInitError(String cause) {
        assertNotNull(error);
        assertEquals(131, error.getErrorCode());
        assertTrue(error.getErrorMessage(), error.getErrorMessage().contains(cause));
    }

    /** Starts the SDK afresh and inits it, waiting for its callback. */
    private void init(String appKey) throws Exception {
        // Resetting first keeps earlier inits in the same test from leaking flags, counters or
        // saved lists into this one.
        resetSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // startSdk is called before initWithActivity, with the same activity, in the order the
        // tests depend on.
        MintInitManager.INSTANCE.startSdk(activity, null);
        MintInitManager.INSTANCE.initWithActivity(activity, new InitOptions(appKey, "test"), new InitCallback() {
            @Override
            public void onSuccess() {
                // Records whether success was delivered on the main looper, which
                // initSucceedsWithServerConfig asserts.
                onUiThread = Looper.myLooper() == Looper.getMainLooper();
                success = true;
            }

            @Override
            public void onError(Error e) {
                error = e;
            }
        });
        // Robolectric runs tasks posted to the main looper only when the looper is idled. The loop
        // runs up to 250 rounds of idle plus a 20 ms sleep, about 5 s in all, and stops as soon as
        // a callback fires.
        for (int i = 0; i < 250 && !success && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Every declared field of MintInitManager is read as static. Booleans become false, retryCount
     * becomes retriesUsed and retryDelay becomes 1. A Lazy has its value cast to AtomicBoolean and
     * cleared, and lists are emptied. ContextProvider's static application field is then set to
     * null.
     */
    private void resetSdk() throws Exception {
        success = false;
        error = null;
        for (Field field : MintInitManager.class.getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(null);
            if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else if (field.getName().equals("retryCount") || field.getName().equals("retryDelay")) {
                field.setInt(null, field.getName().equals("retryDelay") ? 1 : retriesUsed);
            } else if (value instanceof Lazy) {
                ((AtomicBoolean) ((Lazy<?>) value).getValue()).set(false);
            } else if (value instanceof List) {
                ((List<?>) value).clear();
            }
        }
        Field application = ContextProvider.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(null, null);
    }
}
