package com.calvabex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.NewsServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the news server stand-in on the sample content, then the manifest's launcher
 * under Robolectric (MFApp, SplashScreen), then the SectionFront it starts; prints what that
 * screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        NewsServer server = new NewsServer(new File("stubs/content"));
        server.start(NewsServer.PORT);
        try {
            Activity front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
            ListView list = front.findViewById(android.R.id.list);
            waitFor(() -> list.isShown() && list.getCount() > list.getHeaderViewsCount());
            print(front.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Hands the activity that {@code from} starts to Robolectric, as the system would. */
    static <T extends Activity> T open(Activity from, Class<T> next) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue(intent[0].getComponent().getClassName(), intent[0].getComponent().getClassName().equals(next.getName()));
        return Robolectric.buildActivity(next, intent[0]).setup().get();
    }

    /** Runs the main looper until the condition holds (the app's own threads work meanwhile). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
