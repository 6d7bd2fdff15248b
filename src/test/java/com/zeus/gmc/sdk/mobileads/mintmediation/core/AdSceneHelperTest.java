/*
 * Checks that a scene with frequencyCap 1 counts as capped once OpenTracker has recorded one open
 * of an instance in its placement. The config goes into CacheManager under "Config" before
 * anything is asked. isSceneCapped is queried by placement type 4 and scene name, not by placement
 * id.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSceneHelperTest {

    @Test
    public void sceneWithCapOneIsCappedAfterOneOpen() throws Exception {
        InitConfig config = new InitConfig(new JSONObject("{'placements':[{'id':'4101','type':4,"
                + "'scenes':[{'id':1,'name':'main','isDefault':1,'frequencyCap':1,'frequencyUnit':24}],"
                + "'instances':[{'id':41,'mediationId':1,'key':'k41'}]}]}"));
        CacheManager.getInstance().put("Config", config);
        // The instance comes from the same cached config object, so the open is tracked against
        // the placement that holds the scene.
        Instance instance = (Instance) config.getAdUnits().get("4101").getInstances().get(41);
        assertFalse(AdSceneHelper.isSceneCapped(4, "main"));

        // The settings are built for placement 4101 with type 4, matching the type used in the
        // isSceneCapped calls.
        OpenTracker.trackOpen(instance, new AdConfig("4101", 4).getSettings());

        assertTrue(AdSceneHelper.isSceneCapped(4, "main"));
    }
}
