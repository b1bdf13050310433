package com.calvabex;

import android.app.Activity;
import android.provider.Settings;
import android.widget.ListView;

import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.sybemex.forecastsdk.controllers.SdkTest;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import stubserver.NewsServer;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.serve;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;

/**
 * The start (README): the weather and alerts stand-ins on the sample data (before MFApp starts) and
 * the news server stand-in on the sample content, then the manifest's launcher under Robolectric
 * (MFApp, SplashScreen), then the SectionFront it starts; prints what that screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @ClassRule
    public static final ExternalResource weather = SdkTest.weatherServers();

    @Test
    public void start() throws Exception {
        NewsServer server = serve(new File("stubs/content"));
        // the device's id, with which the weather start-up registers for alerts
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "sample-device");
        try {
            Activity front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
            ListView list = front.findViewById(android.R.id.list);
            // Header rows alone count toward getCount, so this waits for at least one story row
            // beyond them.
            waitFor(() -> list.isShown() && list.getCount() > list.getHeaderViewsCount());
            texts(front.getWindow().getDecorView()).forEach(System.out::println);
        } finally {
            // Stopped even when a wait fails, so the server never outlives the run.
            server.stop();
        }
    }
}
