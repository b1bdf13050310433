package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class ServerApiTest extends SdkTest {

    @Test
    public void anAccessKeyTheServerNoLongerKnowsIsReplacedAndTheRequestRetried() throws Exception {
        startUp();
        BaronForecast.getInstance().setAlertKeys("purged-key", "purged-secret");
        CompletableFuture<Void> done = new CompletableFuture<>();
        BSAlertStorageManager.getInstance().retrieveAlerts(new CompletionHandler() {
            @Override public void onSuccess() { done.complete(null); }
            @Override public void onFailure(Throwable error) { done.completeExceptionally(error); }
        });
        await(done::isDone);
        done.get(0, TimeUnit.SECONDS);
        assertEquals("n1", BSAlertStorageManager.getInstance().getAlerts().get(0).getAlertId());
    }
}
