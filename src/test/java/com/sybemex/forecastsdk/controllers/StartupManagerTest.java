/*
 * Checks the StartupManager chain through the delegate calls SdkTest records. A full start-up
 * reports every step in a fixed order and leaves a subscription id and active alerts behind. A
 * wrong shared secret stops the chain after three steps and shows a toast.
 */
package com.sybemex.forecastsdk.controllers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartupManagerTest extends SdkTest {

    @Test
    public void startupRegistersActivatesAndCompletesInOrder() throws Exception {
        startUp();
        assertEquals(asList("initComplete", "loadComplete", "fmComplete", "registerComplete", "enableAlertsComplete",
                "updateSubscriptionsComplete", "gpsQueryComplete", "gpsStartComplete", "weatherFetchComplete", "startupComplete"), steps);
        assertNotNull(ServerApi.getInstance().getSubscriptionId());
        assertTrue(ServerApi.getInstance().isAlertsActive());
    }

    @Test
    public void failedRegistrationStopsStartupWithAToast() throws Exception {
        // A secret that does not match the app's makes registration fail.
        BaronForecast.getInstance().setAlertSharedSecret("not-the-app's-secret");
        beginStartup();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Only the steps before registration may have been reported.
        assertEquals(asList("initComplete", "loadComplete", "fmComplete"), steps);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Provision"));
    }
}
