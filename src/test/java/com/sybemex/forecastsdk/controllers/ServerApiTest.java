/*
 * Checks that after a full start-up, alerts are still retrieved when the stored access key is one
 * the server rejects, by replacing the key and retrying the request.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerApiTest extends SdkTest {

    @Test
    public void anAccessKeyTheServerNoLongerKnowsIsReplacedAndTheRequestRetried() throws Exception {
        startUp();
        BaronForecast.getInstance().setAlertKeys("purged-key", "purged-secret");
        complete(BSAlertStorageManager.getInstance()::retrieveAlerts);
        assertEquals("n1", BSAlertStorageManager.getInstance().getAlerts().get(0).getAlertId());
    }
}
