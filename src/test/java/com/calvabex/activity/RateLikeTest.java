/*
 * Drives the chain of rating dialogs on a SectionFront reached from the splash screen. setUp shows
 * RateLike, and each test clicks through to the RateStore or RateFeedback dialog and checks the
 * intent that comes out, or the toast when no store can take it. The helpers look dialogs up by
 * tag on the platform fragment manager and wait, because dialog fragments are added and shown
 * asynchronously. click also waits for the fragment to be removed, so the next lookup cannot
 * return the dialog that is closing.
 */
package com.calvabex.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.mflib_common.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate-the-app dialogs, shown as a caller would: RateLike on the activity's fragment manager. */
@RunWith(RobolectricTestRunner.class)
public class RateLikeTest {

    @Rule
    public AppRun run = new AppRun();

    private SectionFront front;

    @Before
    public void setUp() throws Exception {
        // open is handed the splash activity and the SectionFront class and returns the
        // SectionFront it waits for.
        front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        // Shown on getFragmentManager (the platform manager, not the support one), so dialog and
        // click must search that same manager.
        new RateLike().show(front.getFragmentManager(), "RateLike");
    }

    /** The dialog shown under the tag, once it shows. */
    private Dialog dialog(String tag) {
        FragmentManager manager = front.getFragmentManager();
        // Both checks are needed: the fragment can be found before its dialog exists or is
        // showing, and the && stops a null fragment from being cast and dereferenced.
        waitFor(() -> manager.findFragmentByTag(tag) != null && ((DialogFragment) manager.findFragmentByTag(tag)).getDialog().isShowing());
        return ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    /** Clicks a button of the dialog shown under the tag and waits for the dialog to go. */
    private void click(String tag, int button) {
        dialog(tag).findViewById(button).performClick();
        waitFor(() -> front.getFragmentManager().findFragmentByTag(tag) == null);
    }

    @Test
    public void yesLeadsToTheStorePage() {
        assertTrue(((TextView) dialog("RateLike").findViewById(R.id.ratingThankYou)).getText().toString().startsWith("Do you love "));
        // The market URI is built from the app's package name; registering a ResolveInfo for
        // exactly this intent makes the package manager report a handler, which the next test
        // leaves out.
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + front.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(front.getPackageManager()).addResolveInfoForIntent(market, store);
        click("RateLike", R.id.rateYes);
        click("RateStore", R.id.rateButton);
        // getNextStartedActivity returns null when nothing was started, which the no-store test
        // relies on.
        Intent started = shadowOf(front).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(market.getData(), started.getData());
    }

    @Test
    public void withoutAStoreTheDialogClosesWithANote() {
        click("RateLike", R.id.rateYes);
        click("RateStore", R.id.rateButton);
        // With no handler registered, no activity starts, and the dialog closes with a toast
        // instead.
        assertNull(shadowOf(front).getNextStartedActivity());
        assertEquals("Can't open PlayStore", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLeadsToAFeedbackMail() {
        click("RateLike", R.id.rateNo);
        ((EditText) dialog("RateFeedback").findViewById(R.id.ratingFeedback)).setText("Bigger fonts please");
        click("RateFeedback", R.id.rateSend);
        Intent mail = shadowOf(front).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Sample News Rating Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only a prefix is checked, since the app puts further text after the typed feedback and a
        // newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bigger fonts please\n"));
        assertArrayEquals(new String[]{"feedback@sample.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
