package com.zeus.gmc.sdk.mobileads.mintmediation.example;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.TimeUnit;

/**
 * The example's host: Robolectric plays the device, starting the example app and its activity and
 * running its UI thread until the example has run through.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        for (int i = 0; i < 600 && !ExampleActivity.finished; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the example did not run through", ExampleActivity.finished);
    }
}
