/*
 * Turns a scheme URL into an in-app action, chosen by the URL's authority. The about and settings
 * hosts open fragments, but only when the context is a SectionFront. The webkit host opens the url
 * query parameter in the Webkit activity, and managenotifications chooses between the system and
 * in-app notification settings. Any other host is turned into a push type plus a section id and
 * passed to launchTarget. For articles, launchTarget searches the section's stored content, then
 * freshly fetched content, and falls back to a web view when the URL is in neither, with an
 * optional OnProgressListener called before and after that work.
 */
package com.calvabex.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.calvabex.activity.NotificationSettings;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.Webkit;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.PushMessageHandler.PushData;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Vector;

public class SchemeUrlHandler {

    /**
     * Host matching ignores case. An empty url, or one whose parsed form has no authority, does
     * nothing. Unknown hosts still reach launchTarget with a null push type, which only triggers
     * the progress start and end calls.
     */
    public static void processUrl (Context context, String url, @Nullable OnProgressListener progressListener){
        if(TextUtils.isEmpty(url)) return;

        Uri uri = Uri.parse(url);

        // The authority includes any user info or port, so a host only matches when the authority
        // is exactly the keyword, for example "content".
        String host = uri.getAuthority();
        if(host == null) return;

        if (host.equalsIgnoreCase("about")) {
            if (context instanceof SectionFront) {
                ((SectionFront) context).showAboutFragment();
            }
        }
        else if (host.equalsIgnoreCase("settings")) {
            if (context instanceof SectionFront) {
                ((SectionFront) context).showSettingsFragment(true);
            }
        }
        else if (host.equalsIgnoreCase("webkit")) {
            String urlString = uri.getQueryParameter("url");
            Intent intent = new Intent(context, Webkit.class);
            intent.putExtra("WebKitUrl", urlString);
            // NEW_TASK lets the activity start even when the context passed in is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else if (host.equalsIgnoreCase("managenotifications")) {
            showManageNotifications(context);
        }
        else {
            // Hosts other than content, section and video reach launchTarget with these defaults
            // unchanged: a null type and section id -1.
            PushData.PushType pushType = null;
            int sectionId = -1;
            String articleUrl = null;
            String idString = null;

            // Read for every host, though only the video and article targets use it.
            articleUrl = uri.getQueryParameter("url");

            if (host.equalsIgnoreCase("content")) {
                pushType = PushData.PushType.ARTICLE;
                idString = uri.getQueryParameter("sectionId");
                // The name lookup runs only when the id parameter is absent. A present but
                // non-numeric id leaves sectionId at -1 instead of falling back to the name.
                if (idString == null) {
                    NewsSection sectionName = SectionHandler.getSection(uri.getQueryParameter("sectionName"));
                    if(sectionName != null){
                        sectionId = sectionName.mSectionId;
                    }
                }
            }
            else if (host.equalsIgnoreCase("section")) {
                pushType = PushData.PushType.SECTION;
                idString = uri.getQueryParameter("id");
                if  (idString == null) {
                    NewsSection sectionName = SectionHandler.getSection(uri.getQueryParameter("name"));
                    if(sectionName != null){
                        sectionId = sectionName.mSectionId;
                    }
                }
            }
            else if (host.equalsIgnoreCase("video")) {
                pushType = PushData.PushType.VIDEO;
            }

            // Example: id=12 gives sectionId 12. id=abc prints the NumberFormatException and keeps
            // -1, which on the article path later selects the default section.
            if (!TextUtils.isEmpty(idString)) {
                try {
                    sectionId = Integer.parseInt(idString);
                }
                catch(NumberFormatException e){
                    e.printStackTrace();
                }
            }

            launchTarget(context, pushType, sectionId, articleUrl, progressListener);
        }
    }

    /**
     * On API 26 or later without Whiz FCM, the system settings screen always opens. Otherwise the
     * in-app NotificationSettings fragment is used, except on API 26 or later when the topic list
     * is null or empty, where the system screen is used instead. Below API 26 the fragment is
     * always the choice, and it only appears when the context is a SectionFront.
     */
    private static void showManageNotifications(Context context){
        boolean isPushSettingsShown = false;

        if(!Utils.shallUseWhizFCM(MFApp.getMFAppContext()) && Build.VERSION.SDK_INT >= 26){
            Utils.openSystemNotificationSettings(context);
        }
        else{
            isPushSettingsShown = true;
            if(Build.VERSION.SDK_INT >= 26){
                List<FCMTopicManager.Topic> fcmTopicList = FCMTopicManager.getPushTopicList();
                if(fcmTopicList == null || fcmTopicList.size() == 0){
                    Utils.openSystemNotificationSettings(context);
                    isPushSettingsShown = false;
                }
            }
        }

        if(isPushSettingsShown && context instanceof SectionFront) {
            FragmentTransaction fragmentTransaction = ((SectionFront)context).getSupportFragmentManager().beginTransaction();
            // The back-stack entry lets Back return to what the container showed before.
            fragmentTransaction.addToBackStack("ABOUT_PAGE_FRAGMENT");
            fragmentTransaction.replace(R.id.section_front_container, new NotificationSettings());
            fragmentTransaction.commit();
        }
    }

    /**
     * onProgressStart runs inside the try, and onProgressEnd runs in finally, so a listener gets
     * its end call even when an exception is caught. isContentExist reaches that call as true only
     * for SECTION or for an article found in a content list. It is false for video, the web-view
     * fallback, an empty URL or a failure.
     */
    private static void launchTarget(Context context, PushData.PushType pushType, int sectionId, String articleUrl, @Nullable OnProgressListener progressListener){
        boolean isHandled = false;
        boolean isContentExist = false;
        try {
            if(progressListener != null){
                progressListener.onProgressStart();
            }
            SectionFront sectionFront = null;
            if (context instanceof SectionFront)
                sectionFront = (SectionFront) context;

            NewsSection selectedSection = null;
            if (pushType == PushData.PushType.SECTION) {
                isContentExist = true;
                selectedSection = SectionHandler.getSection(sectionId);
                if (sectionFront != null)
                    sectionFront.onSectionChanged(selectedSection);
            }
            else if(pushType == PushData.PushType.VIDEO){
                // Video skips all section and content lookups. It starts the player on articleUrl
                // with the app's preroll ad URL, and progress ends with false.
                PlayerActivity.startActivity(context, true, false, false, "", articleUrl, "", new ConfigPrefs.AppPrefs(context).getPrerollAdUrl(), 0);
            }
            else if (pushType == PushData.PushType.ARTICLE) {

                // If it's a bitly.com link, expand it to the full URL first.
                String expandedUrl = Utils.getExpandedBitlyURL(context, articleUrl);

                if ( ! TextUtils.isEmpty(expandedUrl)) {
                    articleUrl = expandedUrl;
                }

                if(!TextUtils.isEmpty(articleUrl)) {
                    // Runs before the section lookups below. A sectionId of 0 or less, or an id
                    // with no matching section, falls back to the default section.
                    SectionHandler.initSections(MFApp.getMFAppContext(), null);
                    if (sectionId > 0){
                        selectedSection = SectionHandler.getSection(sectionId);
                    }

                    if (selectedSection == null){
                        selectedSection = SectionHandler.getDefaultSection();
                    }

                    ContentTable contentTable = new ContentTable();
                    // The locally stored list is searched first. Only when the URL is not there is
                    // the section fetched over the network and searched again. Matching needs
                    // exact string equality with the possibly expanded URL.
                    Vector<ContentTable.ContentItem> contentItems = contentTable.getAllContentList(selectedSection.mSectionId, false);
                    isHandled = openStoryView(context, selectedSection, contentItems, articleUrl);
                    if (!isHandled) {
                        contentItems = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), selectedSection, false);
                        isHandled = openStoryView(context, selectedSection, contentItems, articleUrl);
                    }
                    if (isHandled) {
                        isContentExist = true;
                    }
                    else {
                        // The fallback when neither list holds the URL: the article opens as a web
                        // page, and progress still ends with false.
                        Intent intent = new Intent(context, Webkit.class);
                        intent.putExtra("WebKitUrl", articleUrl);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if(progressListener != null){
                progressListener.onProgressEnd(isContentExist);
            }
        }
    }

    /**
     * Scans for the first item whose URI equals articleUrl. On a match, the whole list and section
     * go to StoryView through static setters before the intent, and the matched index goes in the
     * intent so the story opens at that position. A null list or no match returns false without
     * starting anything.
     */
    private static boolean openStoryView(Context context, NewsSection selectedSection, Vector<ContentTable.ContentItem> contentItems, String articleUrl){
        boolean isContentExist = false;
        if(contentItems != null) {
            for(int j=0; j<contentItems.size(); j++) {
                if(contentItems.get(j).getUri().equals(articleUrl)) {

                    StoryView.setContentList(contentItems);
                    StoryView.setSection(selectedSection);

                    Intent intent = new Intent(context, StoryView.class);
                    intent.putExtra("ContentIdPosition", j);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    isContentExist = true;
                    break;
                }
            }

        }
        return isContentExist;
    }

    /**
     * The start call happens before any target work, and the end call happens once afterwards,
     * with whether the content was found.
     */
    public interface OnProgressListener{
        void onProgressStart();
        void onProgressEnd(boolean isContentExist);
    }
}
