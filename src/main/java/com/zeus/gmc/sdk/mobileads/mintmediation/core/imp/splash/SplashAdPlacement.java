/*
 * Loads a splash ad through the mediation flow and puts the loaded ad view on screen until it is
 * dismissed. load stores the bid values and starts the base class's load, and onLoaded asks each
 * instance's adapter for an ad with those values in its params. The adapter's callbacks report
 * load success, failure, impressions and clicks back to the base class. show and showWithText
 * record on the UI thread where the next ad goes and then call showAd; showInstance reads that
 * state, and dismiss clears it. The app's listener hears only failed loads and failed shows.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.splash;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.AbstractAdsManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.CloseReason;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterError;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.splash.SplashAdListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.HandlerUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.SdkUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash.CrashReporter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.PlacementInfo;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * A splash placement: loads its ad through the mediation flow and shows the loaded ad view in the
 * app's container, or in a view of its own with an action text, until it is dismissed.
 */
public class SplashAdPlacement extends AbstractAdsManager {
    private static final String TAG = "SplashAdPlacement";

    private final String placementId;
    /**
     * Held weakly so a finished activity is not kept alive; onLoaded falls back to
     * ContextProvider's activity once it is gone.
     */
    private final WeakReference<Activity> activityRef;
    private volatile SplashAdListener listener;
    /**
     * Set by setTimeout; onLoaded applies it to each instance just before that instance loads.
     */
    private volatile long expireTime;
    /**
     * Both come from the last load call and are put into the adapter's params in onLoaded.
     */
    private int lastEcpm;
    private int tmax;

    // what the current show uses and has put on screen
    private ViewGroup container;
    /**
     * Null until the first show call; showInstance fails with error 311 when neither this activity
     * nor a container is left.
     */
    private WeakReference<Activity> showActivity;
    /**
     * Null for show(); showWithText's text is drawn under the ad and is also passed to
     * onSplashAdShowFailed.
     */
    private String actionText;
    /**
     * Either the ad view itself (container path) or the FrameLayout wrapping it, so dismiss
     * removes whatever was actually added.
     */
    private View shownView;
    /**
     * Volatile because isReady reads it from any thread while the UI thread writes it.
     */
    private volatile Instance shownInstance;

    /**
     * The placement may be null here if no config is cached yet; load looks it up again.
     */
    public SplashAdPlacement(Activity activity, String placementId) {
        this.placementId = placementId;
        this.activityRef = new WeakReference<>(activity);
        setPlacement(AdUnitRepository.getAdUnit(placementId));
        loadType = CloseReason.LoadType.MANUAL;
    }

    /**
     * Takes the placement's instances into the ones this placement mediates.
     */
    @Override
    public void setPlacement(AdUnit placement) {
        // Only model Instance objects are taken, and ones already in the list are skipped, so
        // calling this again adds no duplicates.
        super.setPlacement(placement);
        if (placement != null) {
            SparseArray<BaseInstance> array = placement.getInstances();
            for (int i = 0; i < array.size(); i++) {
                BaseInstance instance = array.valueAt(i);
                if (instance instanceof Instance && !instances.contains(instance)) {
                    instances.add((Instance) instance);
                }
            }
        }
    }

    /**
     * Loads a splash ad; lastEcpm and tmax go to the adapter with the load params.
     */
    public void load(int lastEcpm, int tmax) {
        // Stored before startLoad because onLoaded reads them while building each instance's
        // params.
        this.lastEcpm = lastEcpm;
        this.tmax = tmax;
        // the config may have arrived after this placement was created
        if (placement == null) {
            setPlacement(AdUnitRepository.getAdUnit(placementId));
        }
        startLoad(CloseReason.LoadType.MANUAL);
    }

    /**
     * Whether an ad can be shown now. Unlike findReadyInstance, this changes no instance's state.
     */
    public boolean isReady() {
        // Nothing is ready while an ad is showing.
        if (showing) {
            return false;
        }
        for (Instance instance : instances) {
            // The instance on screen still holds its object until dismiss releases it, so it is
            // skipped here.
            if (instance != shownInstance && isInstanceReady(instance) && !instance.isAdExpiredByMint()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the ad in the container.
     */
    public void show(Activity activity, ViewGroup container) {
        // Posted to the UI thread because it touches views and the show fields that showInstance
        // and dismiss also use.
        HandlerUtil.runOnUiThread(() -> {
            this.container = container;
            this.showActivity = new WeakReference<>(activity);
            // Cleared so a text from an earlier showWithText does not reach onSplashAdShowFailed.
            this.actionText = null;
            showAd(null);
        });
    }

    /**
     * Shows the ad over the activity's content, in a view of its own with the action text.
     */
    public void showWithText(Activity activity, String actionText) {
        HandlerUtil.runOnUiThread(() -> {
            // A null container makes showInstance build its own frame over the activity's content.
            this.container = null;
            this.showActivity = new WeakReference<>(activity);
            this.actionText = actionText;
            showAd(null);
        });
    }

    /**
     * Takes the shown ad off the screen, releases it and loads the next one.
     */
    public void dismiss(CloseReason.Type type) {
        HandlerUtil.runOnUiThread(() -> {
            // Returning here means a second dismiss does not call onAdClosed again.
            if (shownInstance == null) {
                MLog.d(TAG, "[" + placementId + "] dismiss " + type + ", no ad shown");
                return;
            }
            // The parent check covers a view the app has already taken off the screen.
            if (shownView != null && shownView.getParent() instanceof ViewGroup) {
                ((ViewGroup) shownView.getParent()).removeView(shownView);
            }
            // Releasing nulls the object and sets NOT_AVAILABLE, so isReady and isInstanceReady
            // skip this instance afterwards.
            onInstanceReleased(shownInstance);
            shownInstance = null;
            shownView = null;
            container = null;
            onAdClosed();
        });
    }

    /**
     * How long, in ms, a loaded ad may be kept before it expires.
     */
    public void setTimeout(long timeout) {
        // Instances that are loaded later get the same value from expireTime in onLoaded.
        expireTime = timeout;
        for (Instance instance : instances) {
            instance.setExpireTime(timeout);
        }
    }

    public void setListener(SplashAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void showInstance(Instance instance) {
        Object adObject = instance.getObject();
        Activity activity = showActivity == null ? null : showActivity.get();
        // A splash ad object must be a View; anything else, null included, fails the show with
        // 341.
        if (!(adObject instanceof View)) {
            onShowFailed(ErrorBuilder.build(341, "No Ad Ready", -1));
            return;
        }
        if (container == null && activity == null) {
            onShowFailed(ErrorBuilder.build(311, "Show Invalid Argument", 4));
            return;
        }
        View adView = (View) adObject;
        // A view can have only one parent, and addView throws if it already has one, so it is
        // detached first.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        if (container != null) {
            container.addView(adView);
            shownView = adView;
        } else {
            // The frame stacks its children in the order added, so the action text sits over the
            // bottom centre of the full-size ad.
            FrameLayout frame = new FrameLayout(activity);
            frame.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (!TextUtils.isEmpty(actionText)) {
                TextView action = new TextView(activity);
                action.setText(actionText);
                frame.addView(action, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            }
            // The frame is added on top of whatever the activity's content root already holds.
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            shownView = frame;
        }
        // Set only after the view is on screen; the early returns leave the previous value
        // untouched.
        shownInstance = instance;
    }

    @Override
    protected void onShowFailed(Error error) {
        super.onShowFailed(error);
        // Null text and null error become empty strings before they reach the listener.
        String text = actionText == null ? "" : actionText;
        String message = error == null ? "" : error.getErrorMessage();
        // The volatile listener is read once so the null check and the call use the same object.
        SplashAdListener l = listener;
        if (l != null) {
            SdkUtil.printApiLog("splash onSplashAdShowFailed callback", message, text);
            l.onSplashAdShowFailed(text, message);
        }
    }

    @Override
    protected AdConfig getAdConfig() {
        // Without a placement the config is built for the splash type.
        int adType = placement != null ? placement.getAdType() : AdUnit.TYPE_SPLASH;
        AdConfig config = new PlacementInfo(placementId).getPlacementInfo(adType);
        if (scene != null) {
            config.getSettings().put("scene", scene);
        }
        return config;
    }

    @Override
    protected boolean isInstanceReady(Instance instance) {
        return instance.getMediationState() == Instance.MediationState.AVAILABLE
                && instance.getObject() != null;
    }

    @Override
    protected void onInstanceReleased(Instance instance) {
        instance.setObject(null);
        instance.setMediationState(Instance.MediationState.NOT_AVAILABLE);
    }

    /**
     * Loads one instance through its adapter. The adapter needs an Activity, so a missing activity
     * or adapter fails the instance with 246 at once.
     */
    @Override
    protected void onLoaded(final Instance instance, Map<String, Object> params) {
        try {
            BaseAdsAdapter adapter = instance.getAdapter();
            Activity activity = activityRef.get();
            if (activity == null) {
                activity = ContextProvider.INSTANCE.getActivity();
            }
            if (adapter == null || activity == null) {
                failLoad(instance, ErrorBuilder.build(246,
                        adapter == null ? "adapter not found" : "no activity"));
                return;
            }
            // Applied before the load so the ad's expiry counts from this load.
            instance.setExpireTime(expireTime);
            // These go into the caller's own params map, which still holds them after this
            // returns.
            params.put("lastEcpm", lastEcpm);
            params.put("tmax", tmax);
            adapter.loadSplashAd(activity, instance.getKey(), params, new BaseAdsAdapter.AdCallback() {
                @Override
                public void onAdLoaded(List<Object> adObjects) {
                    // Only the first object is kept; an empty list or a null first object counts
                    // as a failed load.
                    if (adObjects == null || adObjects.isEmpty() || adObjects.get(0) == null) {
                        failLoad(instance, ErrorBuilder.build(246, "no ad object"));
                        return;
                    }
                    instance.onLoadSuccess(adObjects.get(0));
                    onInstanceLoadSuccess(instance);
                }

                @Override
                public void onAdLoadFailed(AdapterError error) {
                    String message = error == null ? null : error.getMessage();
                    failLoad(instance, ErrorBuilder.build(246, message));
                }

                @Override
                public void onAdImpression(Object adObject) {
                    // The network's impression is what marks the instance opened; a click is
                    // reported as an instance event.
                    onInstanceOpened(instance);
                }

                @Override
                public void onAdClicked(Object adObject) {
                    reportInstanceEvent(instance);
                }
            });
        } catch (Exception e) {
            // An adapter that throws is failed like a reported error and the exception also goes
            // to the crash reporter.
            failLoad(instance, ErrorBuilder.build(246, e.getMessage()));
            CrashReporter.getInstance().report(e);
        }
    }

    private void failLoad(Instance instance, Error error) {
        // The instance records its failure before the placement is told, so the placement sees the
        // instance's new state.
        instance.onLoadFailed(error);
        onInstanceLoadFailed(instance, error);
    }

    @Override
    protected void onAvailabilityChanged(boolean available, Error error) {
        // The listener hears only a loss of availability that carries an error.
        if (available || error == null) {
            return;
        }
        // The message is taken now so the posted runnable does not hold the Error.
        final String message = error.getErrorMessage();
        HandlerUtil.runOnUiThread(() -> {
            SplashAdListener l = listener;
            if (l != null) {
                SdkUtil.printApiLog("splash onSplashAdFailed callback", message);
                l.onSplashAdFailed(message);
            }
        });
    }
}
