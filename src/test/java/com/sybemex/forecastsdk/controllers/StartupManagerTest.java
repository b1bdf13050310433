package com.sybemex.forecastsdk.controllers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;

import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class StartupManagerTest extends SdkTest {

    private final List<String> steps = new ArrayList<>();

    private void beginStartup() {
        StartupManager.getInstance().delegate = (StartupManagerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{StartupManagerDelegate.class}, (proxy, method, args) -> steps.add(method.getName()));
        StartupManager.getInstance().beginStarttup(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void startupRegistersActivatesAndCompletesInOrder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(35.39);
        here.setLongitude(-97.6);
        LocationServices.setLocation(here);
        beginStartup();
        await(() -> steps.contains("startupComplete"));
        assertEquals(asList("initComplete", "loadComplete", "fmComplete", "registerComplete", "enableAlertsComplete",
                "updateSubscriptionsComplete", "gpsQueryComplete", "gpsStartComplete", "weatherFetchComplete", "startupComplete"), steps);
        assertNotNull(ServerApi.getInstance().getSubscriptionId());
        assertTrue(ServerApi.getInstance().isAlertsActive());
    }

    @Test
    public void failedRegistrationStopsStartupWithAToast() throws Exception {
        BaronForecast.getInstance().setAlertSharedSecret("not-the-app's-secret");
        beginStartup();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(asList("initComplete", "loadComplete", "fmComplete"), steps);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Provision"));
    }
}
