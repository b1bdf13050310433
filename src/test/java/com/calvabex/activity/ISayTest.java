/*
 * Exercises the iSay tip form under Robolectric. setUp adds an isay category to the copied
 * publication, starts the app through to SectionFront, picks that category from the section menu,
 * and keeps the view of the fragment tagged ISay.TAG. Each test fills fields, presses send or the
 * photo button, and answers the confirmation dialog through answer. It then checks either the
 * intent the activity started, read from its shadow, or the toast when nothing was started.
 * Results of started activities are fed back with receiveResult, as the system would deliver them.
 */
package com.calvabex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The iSay section: its form, opened from the section menu, mails the reader's tip to isay_email. */
@RunWith(RobolectricTestRunner.class)
public class ISayTest {

    @Rule
    public AppRun run = new AppRun();

    private SectionFront front;
    private View form;

    @Before
    public void setUp() throws Exception {
        File publication = new File(run.folder, "publication/1.json");
        JSONObject json = read(publication);
        JSONArray categories = json.getJSONObject("response").getJSONArray("categories");
        // The new category copies the first one through its JSON text, so the original entry is
        // untouched. It then overrides id 850, atype isay, and the label the menu is searched by.
        categories.put(new JSONObject(categories.getJSONObject(0).toString()).put("id", "850").put("atype", "isay").put("label", "Send a Tip"));
        // write moves the file's date on, so the app treats the edited publication as changed
        // content.
        write(publication, json);
        front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        // The menu is opened only after the content list exists and the pull-to-refresh spinner
        // has stopped.
        waitFor(() -> SectionFront.mContentList != null && !refresh.isRefreshing());
        front.findViewById(R.id.sectionSelector_button).performClick();
        // The settings fragment's list exists only after the button's posted work has run on the
        // looper, hence the wait.
        waitFor(() -> front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list) != null);
        ListView menu = front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list);
        // Linear search by label from position 0. It relies on the category added above being in
        // the menu.
        int isay = 0;
        while (!"Send a Tip".equals(((SectionHandler.NewsSection) menu.getItemAtPosition(isay)).mLabel)) {
            isay++;
        }
        // A null view and id 0 are passed; the position picks the item.
        menu.performItemClick(null, isay, 0);
        // Both the fragment and its view are checked, because the fragment can be found before its
        // view has been created.
        waitFor(() -> front.getSupportFragmentManager().findFragmentByTag(ISay.TAG) != null
                && front.getSupportFragmentManager().findFragmentByTag(ISay.TAG).getView() != null);
        form = front.getSupportFragmentManager().findFragmentByTag(ISay.TAG).getView();
    }

    private void type(int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /**
     * Clicks a button of the most recently shown dialog, then idles the main looper so the work
     * the click posts has run before the caller checks the started intent.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aTipIsMailedToTheIsayAddress() {
        assertEquals("Send a Tip", ((TextView) form.findViewById(android.R.id.title)).getText().toString());
        type(R.id.name, "Ann");
        type(R.id.phone, "555-0100");
        type(R.id.email, "ann@example.com");
        type(R.id.comments, "Tree down on Main St");
        form.findViewById(R.id.sendAction).performClick();
        // Send first asks for confirmation; only the positive answer leads to the mail intent.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(front).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"tips@sample.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sample News (Send a Tip)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body lists name, email, phone and comments in that order, not in the order the
        // fields were typed.
        assertEquals("Sender Name: Ann\nEmail Id: ann@example.com\nPhone#: 555-0100\nComments: Tree down on Main St",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        // a sent mail closes the form
        shadowOf(front).receiveResult(mail, Activity.RESULT_OK, null);
        // Delivering RESULT_OK for the mail intent is what removes the fragment; the wait covers
        // the posted removal.
        waitFor(() -> front.getSupportFragmentManager().findFragmentByTag(ISay.TAG) == null);
    }

    @Test
    public void withoutCommentsNothingIsSentButTheSenderIsKept() {
        type(R.id.name, "Ann");
        form.findViewById(R.id.sendAction).performClick();
        // A missing comment is reported by toast, and no activity is started.
        assertEquals("Please enter comments", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(front).getNextStartedActivity());
        // The typed name is stored in the user prefs even though nothing was sent.
        assertEquals("Ann", new ConfigPrefs.UserPrefs(front).getUserName());
    }

    @Test
    public void aPickedPhotoIsAttached() {
        // Granted beforehand, so the photo button goes on to its dialog and the picker intent
        // checked below.
        shadowOf(front.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(front).getNextStartedActivity();
        assertEquals("image/*", ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Delivers a picked file as the system would; the form then shows the photo view.
        shadowOf(front).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/tree.jpg")));
        assertEquals(View.VISIBLE, form.findViewById(R.id.photo).getVisibility());
        type(R.id.comments, "Tree down");
        form.findViewById(R.id.sendAction).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The picked Uri travels with the mail as its EXTRA_STREAM attachment.
        assertEquals(Uri.parse("file:///sdcard/tree.jpg"), shadowOf(front).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
