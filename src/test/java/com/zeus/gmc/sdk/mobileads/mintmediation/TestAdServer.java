/*
 * Runs a MockWebServer that answers config requests with one fixed config, load requests with a
 * fixed bid order, and every other path with code 0, logging each request as it comes in.
 * startAndInit must run first. It starts the server, points the manifest config URL at it, and
 * runs a real SDK init only if none has succeeded yet. It then always overwrites the cached config
 * and the bid setup, so each test gets fresh instances whose api URLs carry this server's port.
 * bodies() reads the log. The static helpers flip the init flag by reflection, set manifest
 * meta-data and pump the main looper until a condition holds.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintAuctionManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.init.MintInitManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import kotlin.Lazy;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A config server for native tests: placements 1001 (two instances), 1003 (two bidders, which
 * the load answer orders 32, 31) and 1005 (one instance never fills, the other's adapter class is
 * missing). It records the bodies it gets as "path body".
 */
public class TestAdServer {
    /**
     * Written with single quotes and a "B/" prefix on each api URL; config() rewrites both before
     * the JSON is used, so the constant alone is not valid for this server.
     */
    private static final String CONFIG = "{'api':{'load':'B/load','lr':'B/lr','notice':'B/notice'},'configLoadLimit':2,"
            + "'configTimeout':2,'timeoutMinutes':5,'retryIntervalMinutes':2,'mediations':[{'id':1,'className':"
            + "'com.zeus.gmc.sdk.mobileads.mintmediation.stubs.StandInAdapter'},{'id':2,'className':'x.Gone'}],"
            + "'placements':[{'id':'1001','type':1,'cacheSize':2,'instances':[{'id':11,'mediationId':1,"
            + "'key':'native-a','index':0},{'id':12,'mediationId':1,'key':'native-b','index':1}]},{'id':'1003',"
            + "'type':1,'bid':1,'instances':[{'id':31,'mediationId':1,'key':'bid-a','index':0,'hb':1,'price':'0.8'},"
            + "{'id':32,'mediationId':1,'key':'bid-b','index':1,'hb':1,'price':'1.2'}]},{'id':'1005','type':1,"
            + "'instances':[{'id':51,'mediationId':1,'key':'fail-a','index':0},{'id':52,'mediationId':2,'index':1}]}]}";
    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the dispatcher appends from the server's threads while tests read it
     * through bodies().
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private String config() {
        return CONFIG.replace('\'', '"').replace("B/", server.url("/").toString());
    }

    /**
     * Starts the server and inits the SDK against it with the activity in front; after an earlier
     * init, puts the config (with fresh instances) in place as init does.
     */
    public void startAndInit(Activity activity) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // readUtf8 drains the recorded body, so it is read exactly once here, and the log
                // keeps the only copy.
                received.add(path + " " + request.getBody().readUtf8());
                // The reply is chosen by path prefix alone; "/lr" and "/notice" both fall through
                // to {"code":0}.
                return new MockResponse().setBody(path.startsWith("/config") ? config()
                        : path.startsWith("/load") ? "{\"abt\":1,\"ins\":[32,31]}" : "{\"code\":0}");
            }
        });
        server.start();
        // Set before init so that init fetches its config from this server.
        setMetaData("mintmediation.config_url", server.url("/config").toString());
        ContextProvider.INSTANCE.registerAppCallback(activity);
        // An init that already succeeded is not repeated; waitFor blocks until the flag turns
        // true, and fails the test if it stays false through its rounds.
        if (!MintAds.isInit()) {
            MintInitManager.INSTANCE.initWithActivity(activity, new InitOptions("native-app", ""), new InitCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Error error) {
                }
            });
            waitFor(MintAds::isInit);
        }
        // Parsed again from the string so the instances are new objects rather than ones changed
        // by an earlier test.
        InitConfig config = new InitConfig(new JSONObject(config()));
        CacheManager.getInstance().put("Config", config);
        MintAuctionManager.getInstance().initBid(RuntimeEnvironment.getApplication(), config);
    }

    public void shutdown() throws Exception {
        server.shutdown();
    }

    /** The bodies received on the path, in order. */
    public List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        // Iterates over a copy, because walking a synchronized list unlocked while the dispatcher
        // adds to it could throw ConcurrentModificationException.
        for (String request : new ArrayList<>(received)) {
            // The trailing space keeps "/lr" from matching a request logged under a longer path
            // such as "/lrx".
            if (request.startsWith(path + " ")) {
                bodies.add(request.substring(path.length() + 1));
            }
        }
        return bodies;
    }

    /** Sets what MintAds.isInit() answers, as a finished or a missing init would. */
    public static void setInit(boolean init) throws Exception {
        // The flag sits behind a Kotlin lazy delegate in a static field; getValue() returns the
        // AtomicBoolean the delegate holds, which isInit reads.
        Field field = MintInitManager.class.getDeclaredField("successFlag$delegate");
        field.setAccessible(true);
        ((AtomicBoolean) ((Lazy<?>) field.get(null)).getValue()).set(init);
    }

    /** Gives the app the one manifest meta-data setting name = value. */
    public static void setMetaData(String name, String value) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString(name, value);
        // Replaces the whole meta-data bundle, so any earlier keys are gone after this call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each idling the main looper and then sleeping 20 ms, which gives the
        // condition about 6 s of sleep plus looper time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If the condition is still false after the last round, this assertion fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
