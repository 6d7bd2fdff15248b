/*
 * Runs the SDK end to end on one screen, with each step started from the previous step's callback.
 * Init success loads a native ad, and each ready ad is added to a vertical column. After two
 * native ads it clicks the second, destroys the loader and moves to a splash ad; a native load
 * failure skips straight to the splash. The splash is polled until ready, then shown in its own
 * container and dismissed. Every path that ends the example (init failure, splash never ready,
 * splash shown) sets finished, which the host test loops on.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zeus.gmc.sdk.mobileads.mintmediation.InitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.InitOptions;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead.NativeAdMediationLoader;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.splash.SplashAdManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.init.MintInitManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAd;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.nativead.NativeAdOptions;
import com.zeus.gmc.sdk.mobileads.mintmediation.splash.SplashAdListener;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;

/**
 * The example's screen: it inits the SDK, shows two native ads and clicks one, then loads, shows
 * and dismisses a splash ad, printing every callback it gets.
 */
public class ExampleActivity extends Activity {
    private static final String NATIVE_PLACEMENT = "1001";
    private static final String SPLASH_PLACEMENT = "1002";

    /** Set once the example has run through. */
    public static volatile boolean finished;

    /**
     * Work is posted to the main looper, the one the host test idles, so delayed steps run only
     * while the host advances it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout column;
    private NativeAdMediationLoader nativeLoader;
    /**
     * Counts native ads added to the column; at 2 the example stops loading native ads and moves
     * on.
     */
    private int nativeAdsShown;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        setContentView(column);

        // The activity itself is passed in, so init may use it; the native load waits for
        // onSuccess, since loading before init has finished would run against an uninited SDK.
        MintInitManager.INSTANCE.initWithActivity(this, new InitOptions("example-app-key", "example"),
                new InitCallback() {
                    @Override
                    public void onSuccess() {
                        print("init success");
                        loadNativeAd();
                    }

                    @Override
                    public void onError(Error error) {
                        print("init failed: " + error);
                        finished = true;
                    }
                });
    }

    /**
     * Creates the loader on the first call only, so both loads go through one loader, and the
     * single destroy call at the end covers both.
     */
    private void loadNativeAd() {
        if (nativeLoader == null) {
            nativeLoader = new NativeAdMediationLoader(NATIVE_PLACEMENT);
        }
        nativeLoader.loadAd(new NativeAdListener() {
            @Override
            public void onAdReady() {
                print("native onAdReady");
                showNativeAd(nativeLoader.getAd());
            }

            @Override
            public void onAdFailed(String error) {
                print("native onAdFailed: " + error);
                loadSplashAd();
            }

            @Override
            public void onAdClicked() {
                print("native onAdClicked");
            }
        }, new NativeAdOptions());
    }

    private void showNativeAd(NativeAd ad) {
        if (ad == null) {
            print("native ad: none ready");
            return;
        }
        View view = (View) ad.getAdObject();
        column.addView(view);
        nativeAdsShown++;
        print("native ad " + nativeAdsShown + " shows: " + ((TextView) view).getText());
        // For the first ad, the next load is posted rather than called directly, so it starts on a
        // later looper turn, after this onAdReady callback has returned.
        if (nativeAdsShown < 2) {
            handler.post(this::loadNativeAd);
            return;
        }
        // The click should reach the listener's onAdClicked before the loader is destroyed.
        view.performClick();
        nativeLoader.destroy();
        print("native ads destroyed: " + ad.isDestroyed());
        loadSplashAd();
    }

    private void loadSplashAd() {
        SplashAdManager splash = SplashAdManager.getInstance();
        splash.createPlacement(SPLASH_PLACEMENT);
        // The listener is set before the load so that a failure during the load is heard.
        splash.setListenerForPlacement(SPLASH_PLACEMENT, new SplashAdListener() {
            @Override
            public void onSplashAdFailed(String error) {
                print("splash onSplashAdFailed: " + error);
            }

            @Override
            public void onSplashAdShowFailed(String actionText, String error) {
                print("splash onSplashAdShowFailed: " + error);
            }
        });
        splash.loadAdForPlacement(SPLASH_PLACEMENT, 0, 3000);
        // Gives the splash 50 polls of 100 ms each, about 5 seconds of looper time, to become
        // ready.
        waitForSplash(50);
    }

    /**
     * Checks readiness once; if not ready it reschedules itself with one try fewer, and at 0 tries
     * left it ends the example.
     */
    private void waitForSplash(final int triesLeft) {
        SplashAdManager splash = SplashAdManager.getInstance();
        if (splash.checkReady(SPLASH_PLACEMENT, null)) {
            showSplashAd();
        } else if (triesLeft > 0) {
            handler.postDelayed(() -> waitForSplash(triesLeft - 1), 100);
        } else {
            print("splash ad: not ready");
            finished = true;
        }
    }

    private void showSplashAd() {
        SplashAdManager splash = SplashAdManager.getInstance();
        print("splash ready");
        FrameLayout container = new FrameLayout(this);
        column.addView(container);
        // The container is in the column before showing, so the ad has a parent in the window to
        // draw into.
        splash.showPlacement(this, container, SPLASH_PLACEMENT);
        // Reads the shown ad's text as a TextView when showPlacement added a view.
        if (container.getChildCount() > 0) {
            print("splash shown: " + ((TextView) container.getChildAt(0)).getText());
        }
        splash.dismissPlacement(SPLASH_PLACEMENT);
        // The count after dismissal shows whether dismissPlacement removed the ad view from the
        // container.
        print("splash dismissed, container holds " + container.getChildCount() + " views");
        finished = true;
    }
}
