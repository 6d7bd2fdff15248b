package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead;

import static com.zeus.gmc.sdk.mobileads.mintmediation.TestAdServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zeus.gmc.sdk.mobileads.mintmediation.TestAdServer;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAd;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdMediationLoaderTest {
    /**
     * Synchronized because waitFor polls it while callbacks append to it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final NativeAdListener listener = new NativeAdListener() {
        @Override
        public void onAdReady() {
            calls.add("ready");
        }

        @Override
        public void onAdFailed(String error) {
            calls.add("failed:" + error);
        }

        @Override
        public void onAdClicked() {
            calls.add("clicked");
        }
    };
    private final NativeAdOptions options = new NativeAdOptions();
    private final TestAdServer server = new TestAdServer();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.startAndInit(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** How many LR reports of the type the instance sent. */
    private int reported(int type, int iid) {
        int count = 0;
        for (String body : server.bodies("/lr")) {
            // The trailing comma keeps "iid":1 from matching "iid":11; the check relies on iid and
            // type not being the last fields in the body.
            if (body.contains("\"iid\":" + iid + ",") && body.contains("\"type\":" + type + ",")) {
                count++;
            }
        }
        return count;
    }

    private int readyCount() {
        return Collections.frequency(calls, "ready");
    }

    @Test
    public void loadsShowsClicksAndDestroysNativeAds() throws Exception {
        // Both loaders share placement 1001, and older never loads.
        NativeAdMediationLoader older = new NativeAdMediationLoader("1001");
        NativeAdMediationLoader loader = new NativeAdMediationLoader("1001");
        loader.loadAd(listener, options);
        // destroying an older loader of the placement leaves the newer one its callbacks
        older.destroy();
        waitFor(() -> readyCount() == 1);
        NativeAd first = loader.getAd();
        TextView view = (TextView) first.getAdObject();
        loader.loadAd(listener, options);
        waitFor(() -> readyCount() == 2);
        NativeAd second = loader.getAd();
        // Each getAd hands out a different ad.
        assertNotEquals(view.getText(), ((TextView) second.getAdObject()).getText());

        // taken: opened (LR type 6); clicked: the listener and LR type 7
        activity.setContentView(view);
        view.performClick();
        waitFor(() -> calls.contains("clicked") && reported(6, 11) == 1 && reported(7, 11) == 1);

        // once both instances hold an ad again (a second load duration, LR type 5, each), take
        // them, then load three at once
        waitFor(() -> reported(5, 11) == 2 && reported(5, 12) == 2);
        // Four ads are handed out now: the first two plus one from each reloaded instance.
        List<NativeAd> handedOut = new ArrayList<>(Arrays.asList(first, second, loader.getAd(), loader.getAd()));
        loader.loadAdWithSize(listener, 3, options);
        // The batch of three adds only one ready callback, bringing the total to three.
        waitFor(() -> readyCount() == 3);
        List<NativeAd> three = loader.getAds();
        assertEquals(3, three.size());
        handedOut.addAll(three);
        // Destroying the loader also marks every ad it handed out as destroyed, including earlier
        // ones.
        loader.destroy();
        for (NativeAd ad : handedOut) {
            assertTrue(ad.isDestroyed());
        }
        // The listener saw nothing else, so no failure was reported along the way.
        assertEquals(Arrays.asList("ready", "ready", "clicked", "ready"), calls);
    }

    @Test
    public void bidPlacementLoadsInServerOrderAndNoticesWinAndLoss() throws Exception {
        NativeAdMediationLoader loader = new NativeAdMediationLoader("1003");
        List<TextView> taken = new ArrayList<>();
        // as apps do, the ad is taken in onAdReady, before the load round has ended; it shows later
        loader.loadAd(new NativeAdListener() {
            @Override
            public void onAdReady() {
                taken.add((TextView) loader.getAd().getAdObject());
            }

            @Override
            public void onAdFailed(String error) {
                calls.add("failed:" + error);
            }

            @Override
            public void onAdClicked() {
            }
        }, options);
        waitFor(() -> taken.size() == 1);
        JSONObject load = new JSONObject(server.bodies("/load").get(0));
        // Bids go out in config order, with price sent as a number rather than the string from the
        // config.
        assertEquals("[{\"iid\":31,\"price\":0.8},{\"iid\":32,\"price\":1.2}]", load.getJSONArray("bids").toString());
        // 32 loads first; 31 never loads and loses when the load ends; taking 32's ad wins its bid
        assertTrue(taken.get(0).getText().toString().startsWith("bid-b"));
        // Attaching the taken view is what sends both notices.
        activity.setContentView(taken.get(0));
        waitFor(() -> server.bodies("/notice").size() == 2);
        List<String> notices = server.bodies("/notice");
        // Sorted because the two notices may arrive in either order.
        Collections.sort(notices);
        assertEquals(Arrays.asList("{\"iid\":31,\"price\":0.8,\"reason\":102}", "{\"iid\":32,\"price\":1.2,\"win\":1}"),
                notices);
    }

    @Test
    public void failuresAndTheAdStatusTheyLeave() throws Exception {
        NativeAdMediationLoader loader = new NativeAdMediationLoader("1005");
        TestAdServer.setInit(false);
        try {
            // Status 0 while init is off, matching the code of the uninitialized failure event.
            assertEquals(0, loader.getAdStatus());
            // Fails with "Load SDK Uninitialized", the first entry in calls.
            loader.loadAd(listener, options);
        } finally {
            TestAdServer.setInit(true);
        }
        NativeAdMediationLoader unknown = new NativeAdMediationLoader("9999");
        unknown.loadAd(listener, options);
        // An unknown placement reports status 2.
        assertEquals(2, unknown.getAdStatus());
        // After a load that failed before init, the placement reports 11.
        assertEquals(11, loader.getAdStatus());
        loader.loadAd(listener, options);
        // A load under way reports 3, checked before any callback can land.
        assertEquals(3, loader.getAdStatus());
        // Three failures: the uninitialized load, the unknown placement, and the load that runs
        // out of ads in 1005.
        waitFor(() -> calls.size() == 3);
        assertEquals(Arrays.asList("failed:Load SDK Uninitialized", "failed:Config is not contain this placement",
                "failed:Load No Available Ad"), calls);
        assertEquals(4, loader.getAdStatus());
        // a failed load counts as exhausted while offline, until the network is back
        loader.onConnectivityChanged(false);
        assertEquals(5, loader.getAdStatus());
        loader.onConnectivityChanged(true);
        // Back online, the status returns to 4.
        assertEquals(4, loader.getAdStatus());
    }
}
