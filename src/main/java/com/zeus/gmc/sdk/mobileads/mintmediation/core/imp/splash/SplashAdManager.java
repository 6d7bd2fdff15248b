/*
 * Keeps a process-wide registry of splash ad placements and routes load, readiness, show, dismiss,
 * cache-timeout and listener calls to the matching SplashAdPlacement. A placement must first be
 * registered through createPlacement, which needs a current Activity. Every other call finds it
 * through getPlacement, where an empty ID stands for the splash ad unit from AdUnitRepository.
 * Listeners sit in a separate map keyed by the ID exactly as the caller passed it, so "Placement
 * Not Found" failures can still be reported. The no-ID convenience methods all forward an empty
 * ID.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.splash;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.CloseReason;
import com.zeus.gmc.sdk.mobileads.mintmediation.splash.SplashAdListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.SdkUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.event.AdEventTracker;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 1.创建广告位。依据设置的广告位ID，创建对应的广告位，保存到map中
 * 2.获取指定广告位。依据传入的广告位ID，去ConcurrentMap中查找是否存在对应的广告位，如果存在，直接返回；如果不存在，返回null
 * 3.加载广告。
 * 4.查询广告。
 * 5.展示广告。
 * 6.关闭Splash广告。
 * 7.设置Splash广告资源缓存截止时间
 * 8.设置Splash广告事件监听器。
 * 9.设置指定广告位事件监听器。
 */
public class SplashAdManager {

    /**
     * Keyed by the raw caller ID, not the resolved one, so a listener set with an empty ID is
     * found again by the no-ID show and dismiss failure paths, which also look up the empty ID.
     */
    private final ConcurrentMap<String, SplashAdListener> listeners = new ConcurrentHashMap<>();
    /**
     * Keyed by the exact ID given to createPlacement; a lookup with an empty ID only succeeds if
     * the placement was created under the splash ad unit's own placement ID.
     */
    private final ConcurrentMap<String, SplashAdPlacement> placements = new ConcurrentHashMap<>();

    public void loadAd(int lastEcpm, int tmax) {
        // Both values are handed to SplashAdPlacement.load unchanged; when no placement resolves,
        // nothing is loaded and no callback fires.
        this.loadAdForPlacement("", lastEcpm, tmax);
    }

    /**
     * 依据传入的广告位ID，创建对应的广告位，并保存到ConcurrentMap中
     *
     * @param placementId 广告位ID
     */
    public void createPlacement(String placementId) {
        // A repeated ID keeps the first placement. A null ID throws here, because
        // ConcurrentHashMap rejects null keys.
        if (!placements.containsKey(placementId)) {
            Activity activity = ContextProvider.INSTANCE.getActivity();
            // Without a current Activity, no placement is registered, so later calls for this ID
            // find nothing and take their not-found paths.
            if (activity == null) {
                return;
            }
            SplashAdPlacement placement = new SplashAdPlacement(activity, placementId);
            placements.put(placementId, placement);
        }
    }

    public void dismiss() {
        dismissPlacement("");
    }

    /**
     * Private so that the holder below provides the only instance.
     */
    private SplashAdManager() {
    }

    /**
     * 依据传入的广告位ID，加载指定广告位Splash广告
     */
    public void loadAdForPlacement(String placementId, int lastEcpm, int tmax) {
        SplashAdPlacement placement = this.getPlacement(placementId);
        if (placement == null) {
            return;
        }
        // Loading is delegated entirely, and nothing is reported to the listener when the
        // placement is missing.
        placement.load(lastEcpm, tmax);
    }

    /**
     * 依据传入的广告位ID，手动关闭指定广告位的Splash广告
     */
    public void dismissPlacement(String placementId) {
        SplashAdPlacement placement = this.getPlacement(placementId);
        if (placement == null) {
            // This null check is needed because ConcurrentHashMap.get throws on a null key.
            if (placementId != null) {
                SplashAdListener listener = listeners.get(placementId);
                if (listener != null) {
                    SdkUtil.printApiLog("splash onSplashAdFailed callback : Placement Not Found", listener);
                    listener.onSplashAdFailed("Placement Not Found");
                }
            }
            return;
        }
        // A dismiss from this manager is always tagged as a manual close.
        placement.dismiss(CloseReason.Type.MANUAL);
    }

    public static SplashAdManager getInstance() {
        return SplashAdManager.InstanceHolder.instance;
    }

    /**
     * The JVM initializes the holder class on first use of getInstance, so creation is lazy and
     * happens only once, even across threads.
     */
    private static final class InstanceHolder {
        private static final SplashAdManager instance = new SplashAdManager();
    }

    /**
     * 设置本地缓存存活时间
     *
     * @param timeout
     */
    public void setTimeout(long timeout) {
        // Applies only to a placement that already exists; with none, the value is dropped and not
        // applied later.
        setTimeoutForPlacement("", timeout);
    }

    /**
     * Splash广告查询广告可用性
     *
     * @return 广告是否可用
     */
    public boolean isReady() {
        return checkReady("", null);
    }

    /**
     * 设置Splash广告缓存有效时间
     *
     * @param placementId 广告位ID
     * @param timeout     缓存广告有效期
     */
    public void setTimeoutForPlacement(String placementId, long timeout) {
        SplashAdPlacement placement = this.getPlacement(placementId);
        if (placement == null) {
            return;
        }
        placement.setTimeout(timeout);
    }

    /**
     * Splash广告检查广告可用性
     *
     * @param placementId 广告位ID
     * @param scene       场景
     * @return 广告是否可用
     */
    public boolean checkReady(String placementId, String scene) {
        SplashAdPlacement placement = this.getPlacement(placementId);

        if (placement == null) {
            // Each query is reported, even when the placement is missing; in that case, null is
            // passed in its place.
            AdEventTracker.getInstance().reportAdFailure(placementId, scene, AdUnit.TYPE_SPLASH, null);
            return false;
        } else {
            boolean isReady = placement.isReady();
            if (isReady) {
                AdEventTracker.getInstance().reportAdSuccess(placementId, scene, AdUnit.TYPE_SPLASH, placement);
            } else {
                AdEventTracker.getInstance().reportAdFailure(placementId, scene, AdUnit.TYPE_SPLASH, placement);
            }
            return isReady;
        }
    }

    /**
     * Splash广告事件监听
     *
     * @param listener 事件回调对象
     */
    public void setListener(SplashAdListener listener) {
        setListenerForPlacement("", listener);
    }

    /**
     * Splash广告设置指定广告位事件监听器
     *
     * @param placementId 广告位ID
     * @param listener    事件回调对象
     */
    public void setListenerForPlacement(String placementId, SplashAdListener listener) {
        SplashAdPlacement placement = this.getPlacement(placementId);

        // The listener is attached to the live placement only if it already exists. It is still
        // stored in the map below, so not-found failures can reach it.
        if (placement != null) {
            placement.setListener(listener);
        }

        if (placementId != null) {
            // A null listener removes the stored entry and is never put, since ConcurrentHashMap
            // rejects null values.
            if (listener == null) {
                listeners.remove(placementId);
            } else {
                listeners.put(placementId, listener);
            }
        }
    }

    public void show(Activity activity, ViewGroup container) {
        showPlacement(activity, container, "");
    }

    public void show(Activity activity) {
        // Takes the text path with null action text. A not-found failure then passes null as the
        // first callback argument, where the container variant passes an empty string.
        showPlacementWithText(activity, "", null);
    }

    /**
     * Splash广告展示广告
     *
     * @param container   容器
     * @param placementId 广告位ID
     */
    public void showPlacement(Activity activity, ViewGroup container, String placementId) {
        // The scene check is reported before the lookup, so every show attempt is recorded,
        // including those that fail as not found.
        AdEventTracker.getInstance().reportSceneChecked(placementId, null, AdUnit.TYPE_SPLASH);

        SplashAdPlacement placement = this.getPlacement(placementId);
        if (placement == null) {
            if (placementId != null) {
                SplashAdListener listener = listeners.get(placementId);
                if (listener != null) {
                    SdkUtil.printApiLog("splash onSplashAdShowFailed callback", "SplashAd Show Failed: Placement Not Found", listener);
                    listener.onSplashAdShowFailed("", "SplashAd Show Failed: Placement Not Found");
                }
            }
            return;
        }
        placement.show(activity, container);
    }

    public void showPlacementWithText(Activity activity, String placementId, String actionText) {
        AdEventTracker.getInstance().reportSceneChecked(placementId, null, AdUnit.TYPE_SPLASH);

        SplashAdPlacement placement = this.getPlacement(placementId);
        if (placement == null) {
            if (placementId != null) {
                SplashAdListener listener = listeners.get(placementId);
                if (listener != null) {
                    SdkUtil.printApiLog("splash onSplashAdShowFailed callback", "SplashAd Show Failed: Placement Not Found", actionText);
                    listener.onSplashAdShowFailed(actionText, "SplashAd Show Failed: Placement Not Found");
                }
            }
            return;
        }
        // The action text travels with the call, so the placement can use it; the failure path
        // above echoes it back to the listener.
        placement.showWithText(activity, actionText);
    }

    /**
     * 依据广告位ID获取广告位，ID为空时使用默认Splash广告单元的广告位ID
     *
     * @param placementId 广告位ID
     * @return 广告位
     */
    SplashAdPlacement getPlacement(String placementId) {
        // An empty or null ID falls back to the placement ID of the ad unit that AdUnitRepository
        // returns for TYPE_SPLASH. Returns null when that unit is missing or no placement was
        // created under the resolved ID.
        if (TextUtils.isEmpty(placementId)) {
            // For example, getPlacement("") or getPlacement(null) resolves to the splash unit's
            // ID, and placements.get then returns the placement created under that ID, or null.
            AdUnit adUnit = AdUnitRepository.getAdUnitByType(AdUnit.TYPE_SPLASH);

            if (adUnit == null) {
                return null;
            }
            placementId = adUnit.getPlacementId();
        }
        return placements.get(placementId);
    }
}
