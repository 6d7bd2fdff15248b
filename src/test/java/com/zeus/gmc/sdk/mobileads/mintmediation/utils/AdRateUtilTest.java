/*
 * Checks AdRateUtil's frequency caps on a placement, its scenes and its instances after
 * OpenTracker records opens. The test caches an InitConfig for placement 5001 with a cap of 2, a
 * scene "other" capped at 1, instance 51 capped at 1 and instance 52 with no cap. It then records
 * two opens and finally advances the main looper's clock by 61 minutes, after which the counts no
 * longer block.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.OpenTracker;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Scene;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdRateUtilTest {

    @Test
    public void capsCountOpensWithinTheirPeriodAndZeroNeverBlocks() throws Exception {
        InitConfig config = new InitConfig(new JSONObject("{'placements':[{'id':'5001','type':4,"
                + "'frequencyCap':2,'frequencyUnit':1,'scenes':[{'id':1,'name':'main','isDefault':1},"
                + "{'id':2,'name':'other','frequencyCap':1}],'instances':[{'id':51,'frequencyCap':1,"
                + "'frequencyUnit':1},{'id':52}]}]}"));
        CacheManager.getInstance().put("Config", config);
        AdUnit unit = config.getAdUnits().get("5001");
        Instance capped = (Instance) unit.getInstances().get(51);
        Instance uncapped = (Instance) unit.getInstances().get(52);
        Scene other = SceneUtil.getScene(unit, "other");
        AdConfig ad = new AdConfig("5001", 4);

        // After the first open on 51, outside any scene: the placement is at 1 of 2 and not
        // blocked, 51 is at 1 of 1 and blocked, and "other" has seen no open.
        OpenTracker.trackOpen(capped, ad.getSettings());
        assertFalse(AdRateUtil.shouldBlockPlacement(unit));
        assertTrue(AdRateUtil.shouldBlockInstance("5001", capped));
        assertFalse(AdRateUtil.shouldBlockScene("5001", other));

        // The second open is tagged with scene "other". The placement reaches 2 of 2 and "other"
        // reaches 1 of 1, so both block. "main" has no cap, 52 has none, and a null scene never
        // blocks.
        ad.getSettings().put("scene", other);
        OpenTracker.trackOpen(uncapped, ad.getSettings());
        assertTrue(AdRateUtil.shouldBlockPlacement(unit));
        assertTrue(AdRateUtil.shouldBlockScene("5001", other));
        assertFalse(AdRateUtil.shouldBlockScene("5001", SceneUtil.getScene(unit, "main")));
        assertFalse(AdRateUtil.shouldBlockInstance("5001", uncapped));
        assertFalse(AdRateUtil.shouldBlockScene("5001", null));

        // Advancing the looper clock past the period releases both the placement cap and instance
        // 51.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertFalse(AdRateUtil.shouldBlockPlacement(unit));
        assertFalse(AdRateUtil.shouldBlockInstance("5001", capped));
    }
}
