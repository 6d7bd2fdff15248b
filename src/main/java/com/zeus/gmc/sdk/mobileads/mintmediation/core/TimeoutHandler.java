/*
 * Runs per-instance ad timeouts on an Android Handler bound to the given looper. schedule posts a
 * delayed message keyed by instance id that carries a weak reference to the instance;
 * handleMessage passes it to fireTimeout, which checks the provider's current list and calls
 * onTimeout. The provider is shared, held weakly and replaced on every schedule call, so the
 * latest provider handles every pending message.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * TimeoutHandler
 *
 */
public class TimeoutHandler extends Handler implements TimeoutScheduler {
    /**
     * Held weakly so a queued timeout does not keep the provider alive; each schedule call
     * overwrites it.
     */
    private WeakReference<ScheduleProvider> provider;

    TimeoutHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void schedule(Instance instance, ScheduleProvider provider) {
        if (provider == null || instance == null) {
            return;
        }
        // The provider is stored even when no timeout ends up being posted.
        this.provider = new WeakReference<>(provider);
        if (Instance.MediationState.AVAILABLE != instance.getMediationState()) {
            return;
        }
        long timeout;
        // if this ins is hb, we have a different timeout rate
        if (1 == instance.getHb()) {
            // Bidding instances use their own timeout from getHbTimeout.
            timeout = provider.getHbTimeout();
        } else {
            timeout = provider.getTimeout();
        }
        // no timeout configured
        if (timeout <= 0) {
            return;
        }
        WeakReference<Instance> weak = new WeakReference<>(instance);
        Message message = Message.obtain();
        if (message == null) {
            message = new Message();
        }
        // Keying by instance id lets removeMessages cancel an earlier pending timeout, so
        // scheduling again restarts the delay.
        message.what = instance.getId();
        // A weak reference, so an instance collected before delivery yields null and the timeout
        // is not fired.
        message.obj = weak;
        removeMessages(message.what);
        sendMessageDelayed(message, timeout);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {
            // Check If adapter timeout
            fireTimeout(msg.obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fireTimeout(Object object) {
        if (!(object instanceof WeakReference<?>)) {
            return;
        }
        Instance instance = (Instance) ((WeakReference<?>) object).get();
        ScheduleProvider provider = this.provider.get();
        if (provider == null) {
            return;
        }
        List<Instance> instances = provider.getInstances();
        if (!shouldFire(instance, instances)) {
            return;
        }
        provider.onTimeout(instance);
    }

    /**
     * Check if timeout status should be fired
     *
     * @param target    target instance
     * @param instances instance list
     * @return if the instance timeout status should be fired
     */
    private boolean shouldFire(Instance target, List<Instance> instances) {
        // A non-bidding instance fires whenever it is still AVAILABLE. A bidding one fires only if
        // no earlier instance in the list is AVAILABLE, or if it is not in the list at all. For [X
        // available, T bidding], T does not fire.
        if (target == null || instances == null || instances.isEmpty()) {
            return false;
        }
        if (Instance.MediationState.AVAILABLE != target.getMediationState()) {
            return false;
        }
        if (1 == target.getHb()) {
            boolean readyInstanceOverCurrent = false;
            for (Instance instance : instances) {
                if (target.getId() == instance.getId()) {
                    return readyInstanceOverCurrent;
                }
                if (Instance.MediationState.AVAILABLE == instance.getMediationState()) {
                    readyInstanceOverCurrent = true;
                }
            }
            return true;
        } else {
            return true;
        }
    }
}
