package com.calvabex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.calvabex.activity.SectionFront;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.database.Database;

import stubserver.NewsServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the news server on a content folder, activities handed on, waiting.
 * As a rule: a test's own copy of the sample content served, the screens' process-wide state cleared before and after.
 */
public class AppRun extends ExternalResource {

    private final TemporaryFolder temporary = new TemporaryFolder();
    public File folder;
    public NewsServer server;

    @Override
    protected void before() throws Throwable {
        temporary.create();
        folder = content(temporary.getRoot());
        server = serve(folder);
        forget();
    }

    @Override
    protected void after() {
        waitFor(AppRun::saved);
        server.stop();
        forget();
        temporary.delete();
        // the database handle lasts as long as the process: the next app opens its own
        try {
            Field database = Database.class.getDeclaredField("mDatabase");
            database.setAccessible(true);
            database.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The section list and its section, the bars and the table last as long as the process; their timers are stopped, as a pause does. */
    private static void forget() {
        SectionFront.mContentList = null;
        SectionFront.mSection = null;
        AlertBar.pause();
        AlertBar.destroy();
        AlertTable.pause();
        AlertTable.destroy();
    }

    /** True when no section's contents are being saved (the thread NetworkHelper starts and nobody waits for). */
    public static boolean saved() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Database.saveContent()"));
    }

    /** Copies the sample content (stubs/content) into the folder, for a test to change. */
    public static File content(File folder) throws IOException {
        Path from = new File("stubs/content").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = folder.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to);
                }
            }
        }
        return folder;
    }

    /** Starts the news server on the folder; HTTPS clients (the login) trust its certificate. */
    public static NewsServer serve(File folder) throws IOException {
        HttpsURLConnection.setDefaultSSLSocketFactory(NewsServer.context().getSocketFactory());
        NewsServer server = new NewsServer(folder);
        server.start(NewsServer.PORT);
        return server;
    }

    public static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Writes the file and moves its date on, as a server's content change would. */
    public static void write(File file, JSONObject json) throws IOException {
        long before = file.lastModified();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        file.setLastModified(before + 60000);
    }

    /** Hands the activity that {@code from} starts to Robolectric, as the system would. */
    public static <T extends Activity> T open(Activity from, Class<T> next) {
        return openControlled(from, next).get();
    }

    /** As open, keeping the activity's controller (to pause and resume it as the system would). */
    public static <T extends Activity> ActivityController<T> openControlled(Activity from, Class<T> next) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(next.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(next, intent[0]).setup();
    }

    /** Runs the main looper until the condition holds (the app's own threads work meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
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

    /** The texts of the shown text views under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
