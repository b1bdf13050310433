/*
 * Drives the app under Robolectric from the splash screen, through the section front, into story
 * pages, media, galleries, saved stories, sharing, the pay meter and inline ads, all on the sample
 * content that the AppRun rule serves. front opens SectionFront and can switch section through the
 * selector menu. loaded waits until the rows are tagged and the stories are saved, tap clicks a
 * row by its tag, and open waits for the next activity. page and html find a StoryDetailFragment
 * by its "resId" argument and read the HTML last loaded into its WebView. Tests that need other
 * content edit the sample JSON in run.folder before the app starts, so the served files include
 * their changes.
 */
package com.calvabex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.shareintentutils.App;
import com.calvabex.utils.ConfigPrefs.UserPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Read a story, its media, photo galleries, saved stories and share, from the start on the sample content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StoryTest {

    /**
     * A fresh AppRun per test supplies the server, with its request log, and the sample folder
     * that file and edit point into.
     */
    @Rule
    public AppRun run = new AppRun();

    @Before
    public void setUp() throws Exception {
        // StoryView keeps its content list in a static field, which would otherwise carry over
        // from the previous test.
        StoryView.setContentList(null);
    }

    /** SectionFront on the section at the menu position (0 = Top Stories), its stories listed. */
    private static SectionFront front(int section) {
        // SplashScreen is built and set up, and open waits for it to start SectionFront.
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        loaded(front);
        // Section 0 is already showing after launch; any other section is chosen by clicking its
        // row in the selector's list.
        if (section > 0) {
            // The switch counts as done only once the first row's title changes, so this relies on
            // the new section's first title differing from the old one.
            String first = SectionFront.mContentList.get(0).getTitle();
            front.findViewById(R.id.sectionSelector_button).performClick();
            // The selector's list is created asynchronously, so it has to appear before it can be
            // clicked.
            waitFor(() -> front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list) != null);
            ((ListView) front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list)).performItemClick(null, section, 0);
            waitFor(() -> !SectionFront.mContentList.get(0).getTitle().equals(first));
            // Waits a second time so the new section's rows are tagged and saved before any tap.
            loaded(front);
        }
        return front;
    }

    /** Rows take taps once the section has loaded and its stories are saved (the story page reads them back). */
    private static void loaded(SectionFront front) {
        // Every condition must hold together: the content list exists, row 0 is laid out with its
        // tag, AppRun reports the stories saved, the progress view is hidden and no refresh is
        // running.
        waitFor(() -> SectionFront.mContentList != null && front.findViewById(android.R.id.list).findViewWithTag(0) != null && AppRun.saved()
                && !front.findViewById(android.R.id.progress).isShown() && !((SwipeRefreshLayout) front.findViewById(R.id.swipe_container)).isRefreshing());
    }

    /** Taps the story at the position in the section's list. */
    private static void tap(SectionFront front, int position) {
        // Rows carry their list position as a tag; findViewWithTag returns null for a row that is
        // not laid out.
        front.findViewById(android.R.id.list).findViewWithTag(position).performClick();
    }

    /** The HTML page of the story fragment at the pager position, once built. */
    private static String html(StoryView story, int position) {
        StoryDetailFragment page = page(story, position);
        WebView web = page.getView().findViewById(R.id.webView);
        // The shadow records the last loadDataWithBaseURL call; waiting for it means the fragment
        // has built its page.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static StoryDetailFragment page(StoryView story, int position) {
        // A one-element array lets the lambda hand back the match, since captured locals must be
        // effectively final.
        StoryDetailFragment[] found = new StoryDetailFragment[1];
        waitFor(() -> {
            for (Fragment f : story.getSupportFragmentManager().getFragments()) {
                // The pager keeps neighbouring pages alive, so several fragments exist; the match
                // needs the resId argument equal to the pager position and a created view.
                if (f instanceof StoryDetailFragment && f.getArguments().getInt("resId") == position && f.getView() != null) {
                    found[0] = (StoryDetailFragment) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Installs share targets as apps answering ACTION_SEND text/plain. */
    private static void installShareApps(String... packageAndLabel) {
        Application app = RuntimeEnvironment.getApplication();
        // GET_ACCOUNTS is granted up front so the share flow does not stop on a permission
        // request; shareStillOpensWhenTheAccountsPermissionIsDenied skips this helper and answers
        // that request itself.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Arguments come in pairs, package then label, so an odd count would index past the end.
        for (int i = 0; i < packageAndLabel.length; i += 2) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageAndLabel[i];
            info.activityInfo.name = packageAndLabel[i] + ".Share";
            info.activityInfo.nonLocalizedLabel = packageAndLabel[i + 1];
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = packageAndLabel[i];
            // Every target is registered for the same ACTION_SEND text/plain intent, so a query
            // for that intent returns all of them.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
    }

    /** Picks the app at the position in the share dialog; returns the text handed to it. */
    private static String share(Activity from, int position, String expectedPackage) {
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.custom_share_list);
        apps.performItemClick(null, position, 0);
        Intent[] sent = new Intent[1];
        // The assignment inside the condition keeps the started intent; polling goes on until the
        // activity has started one.
        waitFor(() -> (sent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals(expectedPackage, sent[0].getPackage());
        return sent[0].getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowOpensTheStory() {
        SectionFront front = front(0);
        tap(front, 0);
        StoryView story = open(front, StoryView.class);
        String html = html(story, 0);
        for (String part : List.of("City council approves new bridge", "Sample Desk", "Published", "The vote was 7 to 2 after a long debate.", "Sample News")) {
            assertTrue(part, html.contains(part));
        }
        // The index label counts from 1 over the section's stories, and it changes as the pager
        // moves.
        assertEquals("1 of 4", text(story, R.id.storyIndex));
        ((ViewPager) story.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2 of 4", text(story, R.id.storyIndex));
        assertTrue(html(story, 1).contains("Crews cleared fallen trees across the county."));

        story.findViewById(R.id.fontSize).performClick();
        assertTrue(story.findViewById(R.id.fontSettings).isShown());
        ((SeekBar) story.findViewById(R.id.seekBar)).setProgress(4);
        assertEquals(160, new UserPrefs(story).getFontSize());
        assertEquals(160, ((WebView) page(story, 1).getView().findViewById(R.id.webView)).getSettings().getTextZoom());

        story.findViewById(R.id.back).performClick();
        // Back finishes StoryView instead of only hiding a panel.
        assertTrue(story.isFinishing());
    }

    @Test
    public void aStorysMediaPlaysVideoInlineAndOpensImagesFullScreen() {
        SectionFront front = front(3);
        tap(front, 0);
        StoryView story = open(front, StoryView.class);
        StoryDetailFragment page = page(story, 0);
        // Waits until both media child fragments exist before it reads the photo count.
        waitFor(() -> page.getChildFragmentManager().getFragments().size() == 2);
        assertEquals("1 of 2", ((TextView) page.getView().findViewById(R.id.photoCount)).getText().toString());
        StoryMediaFragment[] media = new StoryMediaFragment[2];
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            // Slots each fragment by getMediaIndex, because the fragment manager's order is not
            // tied to media order.
            media[((StoryMediaFragment) f).getMediaIndex()] = (StoryMediaFragment) f;
        }
        StoryMediaFragment video = media[0], photo = media[1];

        video.getView().findViewById(R.id.featureImage).performClick();
        // Inline playback is checked through the server's request log, which must show the video
        // file being fetched.
        waitFor(() -> run.server.requests.contains("GET /video/601.mp4"));

        photo.getView().findViewById(R.id.featureImage).performClick();
        MediaViewer viewer = open(story, MediaViewer.class);
        waitFor(() -> text(viewer, R.id.imageDesc).length() > 0);
        assertEquals("The river bank", text(viewer, R.id.imageDesc));
        assertEquals("2 of 2", text(viewer, R.id.imageIndex));
        assertEquals("Volunteers clean up the river", text(viewer, android.R.id.title));
    }

    @Test
    public void aGalleryOpensThePhotoViewerAndSharesIt() {
        installShareApps("com.google.android.gm", "Gmail");
        SectionFront front = front(3);
        tap(front, 1);
        PhotoViewer viewer = open(front, PhotoViewer.class);
        assertEquals("Photos: river cleanup", text(viewer, R.id.sectionName));
        assertEquals(4, ((LinearLayout) viewer.findViewById(R.id.thumbnails)).getChildCount()); // two thumbnails, two spacers
        assertEquals("Bags of litter", text(viewer, R.id.imageDesc));
        // Thumbnails are tagged by image index, so tag 1 selects the second photo and replaces the
        // description.
        viewer.findViewById(R.id.thumbnails).findViewWithTag(1).performClick();
        assertEquals("Clean water again", text(viewer, R.id.imageDesc));

        viewer.findViewById(R.id.share).performClick();
        assertTrue(share(viewer, 0, "com.google.android.gm").contains("http://127.0.0.1:8787/story/602"));
    }

    @Test
    public void aLinkAlreadyOnHttpsIsSharedAsItIs() throws Exception {
        JSONObject galleries = read(file("category/600.json"));
        // Gives the second item of category 600, the gallery, a share_url that is already https;
        // the shared text must hold it unchanged inside the "Link:" block.
        galleries.getJSONObject("response").getJSONArray("content").getJSONObject(1).put("share_url", "https://127.0.0.1:8787/story/602");
        write(file("category/600.json"), galleries);
        installShareApps("com.google.android.gm", "Gmail");
        SectionFront front = front(3);
        tap(front, 1);
        PhotoViewer viewer = open(front, PhotoViewer.class);
        viewer.findViewById(R.id.share).performClick();
        String text = share(viewer, 0, "com.google.android.gm");
        assertTrue(text, text.contains("\n\nLink:\nhttps://127.0.0.1:8787/story/602\n\n"));
    }

    @Test
    public void aGalleryPageInAStoryOpensThePhotos() {
        SectionFront front = front(3);
        tap(front, 0);
        StoryView story = open(front, StoryView.class);
        ((ViewPager) story.findViewById(R.id.pager)).setCurrentItem(1);
        TextView label = story.findViewById(R.id.moreMediaLabel);
        assertEquals("Tap to browse the gallery (2)", label.getText().toString());
        story.findViewById(R.id.thumb).performClick();
        PhotoViewer viewer = open(story, PhotoViewer.class);
        assertEquals("Bags of litter", text(viewer, R.id.imageDesc));
    }

    @Test
    public void aSavedStoryIsListedOpenedAndRemoved() {
        SectionFront front = front(0);
        tap(front, 0);
        StoryView story = open(front, StoryView.class);
        // html is called only to wait for the page to be built before Save is tapped.
        html(story, 0);
        story.findViewById(R.id.save).performClick();
        story.findViewById(R.id.back).performClick();

        front.findViewById(R.id.sectionSelector_button).performClick();
        waitFor(() -> front.findViewById(R.id.saved) != null);
        front.findViewById(R.id.saved).performClick();
        waitFor(() -> front.findViewById(R.id.listView) != null);
        ListView saved = front.findViewById(R.id.listView);
        waitFor(() -> texts(saved).contains("City council approves new bridge"));
        assertEquals(1, saved.getCount());

        // The real row view is passed so the list's click handling sees the row that was tapped.
        saved.performItemClick(saved.getChildAt(0), 0, 0);
        StoryView savedStory = open(front, StoryView.class);
        assertTrue(html(savedStory, 0).contains("The vote was 7 to 2 after a long debate."));
        // Tapping Save again on a saved story removes it and finishes the activity.
        savedStory.findViewById(R.id.save).performClick();
        assertTrue(savedStory.isFinishing());
        // Robolectric does not deliver activity results on its own, so StoryView's result is
        // handed to the front by hand; the front then hides the now-empty list and shows its
        // empty-state text.
        shadowOf(front).receiveResult(savedStory.getIntent(), shadowOf(savedStory).getResultCode(), shadowOf(savedStory).getResultIntent());
        assertFalse(saved.isShown());
        assertTrue(front.findViewById(R.id.textView).isShown());
    }

    @Test
    public void shareListsTheInstalledAppsAndHandsOnTheLink() {
        installShareApps("com.whatsapp", "WhatsApp", "com.example.notes", "Notes", "com.google.android.gm", "Gmail");
        SectionFront front = front(0);
        tap(front, 0);
        StoryView story = open(front, StoryView.class);
        html(story, 0);
        story.findViewById(R.id.share).performClick();
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.custom_share_list);
        // Three targets are installed but the dialog lists only two; the com.example.notes target
        // is left out.
        assertEquals(2, apps.getCount());
        assertEquals("Gmail", ((App) apps.getItemAtPosition(0)).getTitle());
        assertEquals("WhatsApp", ((App) apps.getItemAtPosition(1)).getTitle());
        // Position 1 is the com.whatsapp target, which must receive the story title and its share
        // link.
        String text = share(story, 1, "com.whatsapp");
        assertTrue(text, text.contains("City council approves new bridge") && text.contains("http://127.0.0.1:8787/story/101"));
    }

    @Test
    public void shareStillOpensWhenTheAccountsPermissionIsDenied() {
        StoryView story = firstStory();
        html(story, 0);
        story.findViewById(R.id.share).performClick();
        PermissionsRequest request = shadowOf(story).getLastRequestedPermission();
        // The permission request is answered as denied by hand; a share dialog holding the app
        // list must still be showing afterwards.
        story.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue("no share choice shown", choice != null && choice.isShowing() && choice.findViewById(R.id.custom_share_list) != null);
    }

    private File file(String path) {
        // Resolves a path inside the sample folder that the server serves.
        return new File(run.folder, path);
    }

    /** Edits the sample: the config, the Top Stories category and its first story. */
    private void edit(JSONObject config, JSONObject topStories, JSONObject firstStory) throws Exception {
        JSONObject pub = read(file("publication/1.json"));
        merge(pub.getJSONObject("response").getJSONObject("config"), config);
        merge(pub.getJSONObject("response").getJSONArray("categories").getJSONObject(0), topStories);
        write(file("publication/1.json"), pub);
        JSONObject stories = read(file("category/10.json"));
        merge(stories.getJSONObject("response").getJSONArray("content").getJSONObject(0), firstStory);
        write(file("category/10.json"), stories);
    }

    /**
     * Shallow merge: top-level keys from the second object overwrite those in the first, and
     * nested values are replaced whole.
     */
    private static void merge(JSONObject into, JSONObject from) throws Exception {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    /** A paid story in a section sold as "premium", with a login server configured. */
    private void paidStory(String payMeter) throws Exception {
        // Sets the login URL and the stub text that replaces the rest of a paid story.
        JSONObject config = new JSONObject().put("login_url", "http://127.0.0.1:8787/login").put("login_stub_code", "<p>Log in to read on.</p>");
        // A null payMeter leaves out paymeter_config_android, so the app falls back on its own
        // meter; put returns the same object, which lets the calls chain.
        edit(payMeter == null ? config : config.put("paymeter_config_android", payMeter), new JSONObject().put("prod_code", "premium"),
                new JSONObject().put("paid", 1).put("content", "<p>The vote was 7 to 2 after a long debate.</p><p>Members spoke for hours.</p>"));
    }

    private StoryView firstStory() {
        SectionFront front = front(0);
        tap(front, 0);
        return open(front, StoryView.class);
    }

    @Test
    public void pastThePayMeterAPaidStoryShowsItsDescriptionAndTheLoginStub() throws Exception {
        // A meter entry with count 0 leaves no free stories. The story shows only its first
        // paragraph followed by the login stub, and the overlay shows that entry's message.
        paidStory("{\"paymeter_config\":[{\"count\":0,\"message\":\"Your free stories are used up.\"}]}");
        StoryView story = firstStory();
        String html = html(story, 0);
        assertTrue(html.contains("The vote was 7 to 2 after a long debate.") && html.contains("Log in to read on."));
        assertFalse(html.contains("Members spoke for hours."));
        PayMeterOverlay overlay = open(story, PayMeterOverlay.class);
        assertEquals("Your free stories are used up.", text(overlay, R.id.message));
        overlay.findViewById(R.id.cancel).performClick();
    }

    @Test
    public void underThePayMeterAPaidStoryShowsInFullUntilTheLastFreeOneBringsTheOverlay() throws Exception {
        paidStory(null); // the app's own meter: 10 free stories a month
        UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());
        // Eight stories already read in the current month, so the month check does not reset the
        // count.
        prefs.setFreeStoryViewedCount(8);
        prefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
        SectionFront front = front(0);
        tap(front, 0);
        StoryView story = open(front, StoryView.class);
        // The ninth view still shows the full story and raises the count to 9.
        assertTrue(html(story, 0).contains("Members spoke for hours."));
        assertEquals(9, prefs.getFreeStoryViewedCount());
        story.findViewById(R.id.back).performClick();

        tap(front, 0);
        story = open(front, StoryView.class);
        // Tapping the same story again is the tenth view, which brings up the overlay and cuts the
        // text.
        PayMeterOverlay overlay = open(story, PayMeterOverlay.class);
        assertEquals("You have read 10 of 10 free items for this month. Please login to view complete story.", text(overlay, R.id.message));
        assertFalse(html(story, 0).contains("Members spoke for hours."));
        overlay.findViewById(R.id.cancel).performClick();
    }

    @Test
    public void inlineAdsFollowEveryNthParagraphOrEndAShortStory() throws Exception {
        // Frequency 2 with three paragraphs: an ad goes after paragraph two, and paragraph three
        // follows it.
        edit(new JSONObject().put("common_cat_banner_adcode", "<i>AD</i>"), new JSONObject().put("inline_ad_frequency", "2"),
                new JSONObject().put("content", "<p>One.</p><p>Two.</p><p>Three.</p>"));
        StoryView story = firstStory();
        // The ad code is wrapped in a centred paragraph holding a 90%-wide div.
        String ad = "<p align='center'><div style='width:90%;'><i>AD</i></div></p>";
        assertTrue(html(story, 0).contains("<p>One.</p><p>Two.</p>" + ad + "<p>Three.</p></div>"));
        // Page 1's story has a single paragraph, fewer than the frequency, so its ad goes at the
        // end, just before the closing div.
        assertTrue(html(story, 1).contains("<p>Crews cleared fallen trees across the county.</p>" + ad + "</div>"));
    }
}
