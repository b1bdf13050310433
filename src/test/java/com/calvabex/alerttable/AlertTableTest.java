package com.calvabex.alerttable;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.activity.AboutFragment;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SettingsPage;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.Webkit;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.mflib_common.R;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.openControlled;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertTableTest {

    @Rule
    public AppRun run = new AppRun();

    private SectionFront start() {
        return open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
    }

    private static boolean shows(SectionFront front, String text) {
        // Joins every text under the alert table layout, so a line can be searched for without
        // knowing which row holds it.
        return String.join("\n", texts(front.findViewById(R.id.alertTableListLayout))).contains(text);
    }

    private File alerts() {
        return new File(run.folder, "alerts.json");
    }

    @Test
    public void theTableShowsColouredRowsAndARowOpensItsTarget() {
        SectionFront front = start();
        waitFor(() -> shows(front, "Wind advisory until 6 PM"));
        ListView list = front.findViewById(R.id.alert_table_list);
        View row = list.getChildAt(0);
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.title)).getText();
        // The row colour is carried by a background span on the first character; the first row
        // must yield #c62828.
        assertEquals(Color.parseColor("#c62828"), text.getSpans(0, 1, BackgroundColorSpan.class)[0].getBackgroundColor());
        // With a single row the more mark stays hidden.
        assertEquals(View.GONE, front.findViewById(R.id.moreVertical).getVisibility());

        // scheme://settings
        list.performItemClick(row, 0, 0);
        waitFor(() -> front.getSupportFragmentManager().findFragmentById(R.id.settingsFragment) instanceof SettingsPage);
    }

    @Test
    public void rowsPastTheMaxScrollUnderAMoreMark() throws Exception {
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(alerts().toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < 5; i++) {
            // The file's one row plus five copies of it gives the six rows the adapter must then
            // hold.
            rows.put(rows.getJSONObject(0));
        }
        Files.write(alerts().toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
        SectionFront front = start();
        waitFor(() -> shows(front, "Wind advisory until 6 PM"));
        ListView list = front.findViewById(R.id.alert_table_list);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, front.findViewById(R.id.moreVertical).getVisibility());
        // WRAP_CONTENT and MATCH_PARENT are negative constants, so a positive height means the
        // list was given a fixed height to scroll within.
        assertTrue(list.getLayoutParams().height > 0);
    }

    @Test
    public void theTableIsFetchedAgainAfterAPauseOnceItsIntervalHasPassed() throws Exception {
        // openControlled hands back the controller so that the front can be paused and resumed
        // later in the test.
        ActivityController<SectionFront> controller = openControlled(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        SectionFront front = controller.get();
        waitFor(() -> shows(front, "Wind advisory until 6 PM"));
        Files.write(alerts().toPath(), new String(Files.readAllBytes(alerts().toPath()), StandardCharsets.UTF_8)
                .replace("Wind advisory", "Flood watch").getBytes(StandardCharsets.UTF_8));
        // Moving the last update back by a full interval makes the table due for a refetch without
        // waiting on the clock. The resume then fetches the edited file.
        AlertTable.getAlertTable().lastUpdatedTimestamp -= AlertTable.UPDATE_INTERVAL;
        controller.pause().resume();
        waitFor(() -> shows(front, "Flood watch until 6 PM"));
    }

    @Test
    public void eachSchemeActionOpensItsTarget() {
        SectionFront front = start();
        waitFor(() -> shows(front, "Wind advisory until 6 PM"));

        AlertTable.getSchemeDetails(front, "scheme://about");
        waitFor(() -> front.getSupportFragmentManager().findFragmentById(R.id.section_front_container) instanceof AboutFragment);
        // closed again (the last About page stays known to the process while shown)
        front.getSupportFragmentManager().popBackStackImmediate();

        AlertTable.getSchemeDetails(front, "scheme://webkit?url=http://127.0.0.1:8787/weather.html");
        // next consumes the started intent, so each following action's intent is checked on its
        // own.
        assertEquals("http://127.0.0.1:8787/weather.html", next(front, Webkit.class).getStringExtra("WebKitUrl"));

        AlertTable.getSchemeDetails(front, "scheme://video?url=http://127.0.0.1:8787/live/stream.m3u8");
        assertEquals("http://127.0.0.1:8787/live/stream.m3u8", next(front, PlayerActivity.class).getStringExtra("url"));

        AlertTable.getSchemeDetails(front, "scheme://content?url=http://127.0.0.1:8787/story/102&sectionId=10");
        Intent story = next(front, StoryView.class);
        // ContentIdPosition indexes StoryView's content list, and story/102 in section 10 must
        // land on the storm story.
        assertEquals("Storm brings heavy rain overnight", StoryView.getContentList().get(story.getIntExtra("ContentIdPosition", -1)).getTitle());

        // a story the section doesn't hold opens as a web page
        AlertTable.getSchemeDetails(front, "scheme://content?url=http://127.0.0.1:8787/story/999&sectionName=sports");
        assertEquals("http://127.0.0.1:8787/story/999", next(front, Webkit.class).getStringExtra("WebKitUrl"));

        AlertTable.getSchemeDetails(front, "scheme://section?name=sports");
        // The section action switches the current front, so the header name changes instead of a
        // new activity starting.
        waitFor(() -> "Sports".contentEquals(((TextView) front.findViewById(R.id.sectionName)).getText()));
    }

    @Test
    public void anActionWithoutAnAuthorityIsIgnoredAndANonNumericIdFallsBackToTheDefaultSection() {
        SectionFront front = start();
        waitFor(() -> shows(front, "Wind advisory until 6 PM"));

        // Without "//" the URI has no authority, so this call must return without throwing.
        AlertTable.getSchemeDetails(front, "scheme:settings");

        // "top" is not a number, so the default section is used, and story/102 is still found
        // there.
        AlertTable.getSchemeDetails(front, "scheme://content?url=http://127.0.0.1:8787/story/102&sectionId=top");
        Intent story = next(front, StoryView.class);
        assertEquals("Storm brings heavy rain overnight", StoryView.getContentList().get(story.getIntExtra("ContentIdPosition", -1)).getTitle());
    }

    private static Intent next(SectionFront front, Class<?> activity) {
        // A one-element array lets the lambda keep the intent it polls for. The class check runs
        // only after an intent has appeared.
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(front).getNextStartedActivity()) != null);
        assertEquals(activity.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }
}
