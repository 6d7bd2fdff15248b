/*
 * Drives DefaultMediationController.loopInstances, TimeoutHandler and
 * NativeAdMediationLoader.shouldReportAvailability directly, with the test class standing in for
 * the loop listener and the schedule provider. Callbacks are recorded as short strings in events,
 * so each assertion compares the exact order of requests, ready and exhausted. Instances are built
 * only through ins(), which also adds them to the list getInstances returns. The order of ins()
 * calls is therefore the waterfall order that both the loop and the timeout check see.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintBidResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead.NativeAdMediationLoader;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance.MediationState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Rules AbstractAdsManager rests on: the waterfall loop, the timeout refresh and the availability
 * callbacks. The test is the loop's listener (mediation 1 is up) and the timeout provider (1 s,
 * bidders 2 s).
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractAdsManagerTest implements MediationController.LoopListener, TimeoutScheduler.ScheduleProvider {
    /**
     * One controller per test instance; JUnit builds a new test object for each test, so retry
     * bookkeeping does not carry between tests.
     */
    private final DefaultMediationController controller = new DefaultMediationController();
    private final List<String> events = new ArrayList<>();
    private final List<Instance> instances = new ArrayList<>();

    @Override
    public boolean isInstanceInitialized(int mediation) {
        return mediation == 1;
    }

    @Override
    public void onLog(String logStr) {
    }

    @Override
    public void onExhausted() {
        events.add("exhausted");
    }

    @Override
    public void onInstanceRequest(Instance instance, boolean refreshOnly) {
        events.add("request " + instance.getId());
    }

    @Override
    public void onBidReplaced(BaseInstance instance, MintBidResponse keptBid, MintBidResponse lostBid) {
    }

    @Override
    public void onReadyFound() {
        // Records ready only once, however many times the loop reports it.
        if (!events.contains("ready")) {
            events.add("ready");
        }
    }

    @Override
    public long getTimeout() {
        return 1000;
    }

    @Override
    public long getHbTimeout() {
        return 2000;
    }

    @Override
    public void onTimeout(Instance instance) {
        events.add("refresh " + instance.getId());
    }

    @Override
    public List<Instance> getInstances() {
        return instances;
    }

    private Instance ins(int id, int mediationOrHb, MediationState state) throws Exception {
        // The one number is used as both mediationId and hb: 1 gives an initialized mediation and
        // a bidder, while 0 gives an uninitialized mediation and a non-bidder.
        Instance instance = new Instance("1", new JSONObject().put("id", id).put("mediationId", mediationOrHb)
                .put("hb", mediationOrHb));
        instance.setMediationState(state);
        instances.add(instance);
        return instance;
    }

    private void loop(int batch, int capacity, int retry) {
        // Passes a copy of the list and a fresh empty map on every call.
        controller.loopInstances(new ArrayList<>(instances), false, false, batch, capacity, retry, new HashMap<>(), this);
    }

    @Test
    public void batchAndCapacityBoundTheLoadsStarted() throws Exception {
        ins(1, 1, MediationState.INITIATED);
        ins(2, 1, MediationState.NOT_AVAILABLE);
        ins(3, 1, MediationState.INITIATED);
        // With batch 2 and capacity 3, requests stop after two starts; instance 2 is requested
        // even though it is NOT_AVAILABLE, and instance 3 waits.
        loop(2, 3, 0);
        assertEquals(Arrays.asList("request 1", "request 2"), events);

        events.clear();
        instances.clear();
        ins(1, 1, MediationState.AVAILABLE);
        ins(2, 1, MediationState.AVAILABLE);
        ins(3, 1, MediationState.INITIATED);
        // Two AVAILABLE instances already fill capacity 2, so the loop reports ready and exhausted
        // without requesting instance 3.
        loop(2, 2, 0);
        assertEquals(Arrays.asList("ready", "exhausted"), events);
    }

    @Test
    public void failedInstancesWithinRetryAreRetriedOnce() throws Exception {
        Instance first = ins(1, 1, MediationState.LOAD_FAILED);
        Instance second = ins(2, 1, MediationState.LOAD_FAILED);
        Instance third = ins(3, 1, MediationState.LOAD_FAILED);
        // With retry 2, only the first two waterfall positions qualify: the second instance (index
        // 1) does and the third (index 2) does not.
        assertTrue(controller.isRetryable(instances, second, 2));
        assertFalse(controller.isRetryable(instances, third, 2));

        loop(3, 3, 2);
        assertEquals(Arrays.asList("request 1", "request 2"), events);
        // The retried load is marked with load type 1.
        assertEquals(1, first.getInsLoadType());
        assertEquals(MediationState.LOAD_FAILED, third.getMediationState());

        // failed again: the retry pass is spent until reset
        events.clear();
        first.setMediationState(MediationState.LOAD_FAILED);
        second.setMediationState(MediationState.LOAD_FAILED);
        loop(3, 3, 2);
        assertEquals(Arrays.asList("exhausted"), events);
        assertFalse(controller.isRetryable(instances, first, 2));
        // reset() clears the spent retry pass, so the first instance becomes retryable again.
        controller.reset();
        assertTrue(controller.isRetryable(instances, first, 2));
    }

    @Test
    public void anAdStillAvailableAtItsTimeoutIsRefreshed() throws Exception {
        // Runs on the main looper, so the idleFor call below is what fires the scheduled timeouts:
        // 1 s for instances 1 and 2, and 2 s for bidder 3.
        TimeoutHandler handler = new TimeoutHandler(Looper.getMainLooper());
        // a bidder with no available ad ahead of it keeps its ad; a shown ad is not refreshed
        handler.schedule(ins(3, 1, MediationState.AVAILABLE), this);
        handler.schedule(ins(1, 0, MediationState.AVAILABLE), this);
        handler.schedule(ins(2, 0, MediationState.AVAILABLE), this);
        // Index 2 is instance 2, since ins() was called in the order 3, 1, 2; making it
        // NOT_AVAILABLE stands for an ad that was shown.
        instances.get(2).setMediationState(MediationState.NOT_AVAILABLE);
        // 2.5 s passes both the 1 s and the 2 s timeouts, yet only instance 1 is refreshed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Arrays.asList("refresh 1"), events);
    }

    @Test
    public void availabilityIsReportedOnlyWhenItChanges() {
        // The placement id does not need to be in any config for this check.
        AbstractAdsManager loader = new NativeAdMediationLoader("none");
        assertTrue(loader.shouldReportAvailability(true));
        assertFalse(loader.shouldReportAvailability(true));
        assertTrue(loader.shouldReportAvailability(false));
        assertFalse(loader.shouldReportAvailability(false));
        loader.showing = true;
        // While showing, a change is not reported, and the last reported value stays false.
        assertFalse(loader.shouldReportAvailability(true));
        loader.showing = false;
        // Because the suppressed report did not record true, true counts as a change here.
        assertTrue(loader.shouldReportAvailability(true));
    }
}
