/*
 * Checks cast behaviour when no cast device is present, with each test run inside the AppRun rule.
 * One test opens the section front from the splash screen and expects the cast setup to be
 * configured, with a visible media route button that is the same view setUpChromecastButton
 * returns. The other two start the expanded controls activity without a cast session. Started
 * fully, it finishes at once, cancelled, and asks its caller to resume playback. After a back
 * press, it asks the caller not to resume.
 */
package com.calvabex.castutils;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.calvabex.AppRun;
import com.calvabex.activity.ExpandedControlsActivity;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.mflib_common.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.calvabex.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chromecast with no Cast device about: the cast button, and the expanded controls with no session. */
@RunWith(RobolectricTestRunner.class)
public class ChromeCastUtilsTest {

    @Rule
    public AppRun run = new AppRun();

    @Test
    public void theSectionFrontShowsTheCastButton() {
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        assertTrue(ChromeCastUtils.isChromeCastConfigured(front));
        View button = front.findViewById(R.id.media_route_button);
        assertTrue(button instanceof MediaRouteButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The method must hand back the very button already in the layout, not a new view.
        assertEquals(button, ChromeCastUtils.setUpChromecastButton(front, true));
    }

    @Test
    public void withoutASessionTheExpandedControlsHandPlaybackBack() {
        ActivityController<ExpandedControlsActivity> controls = Robolectric.buildActivity(ExpandedControlsActivity.class).setup();
        // setup alone is enough to end the activity here: without a session it is expected to call
        // finish while starting.
        assertTrue(controls.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controls.get()).getResultCode());
        Intent result = shadowOf(controls.get()).getResultIntent();
        assertTrue(result.getBooleanExtra("resume_video", false));
    }

    @Test
    public void backFromTheExpandedControlsKeepsPlaybackOnTheCastDevice() {
        // Only create is run, so the activity has not yet finished itself when back is pressed; a
        // full setup would already have closed it.
        ExpandedControlsActivity controls = Robolectric.buildActivity(ExpandedControlsActivity.class).create().get();
        controls.onBackPressed();
        // The default is true, so a missing extra fails the check instead of passing.
        assertFalse(shadowOf(controls).getResultIntent().getBooleanExtra("resume_video", true));
    }
}
