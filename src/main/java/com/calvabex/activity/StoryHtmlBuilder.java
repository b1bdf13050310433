package com.calvabex.activity;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.calvabex.activity.MediaViewer.Media;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.GigyaLoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.Subscription.Status;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to construct the html page of a story.
 */
public class StoryHtmlBuilder {

    /**
     * Complete page markup; it stays null when no content item is found or an exception is thrown
     * before the builder's result is assigned.
     */
    public String storyHtml = null;
    
    public String storyTitle =  null;
    public String imgUrl = null;
    /**
     * Counts every entry of the media JSON array, null entries included, so it can be larger than
     * mediaList's size; it is set to 1 when only the icon path is used.
     */
    public int mediaCount = 0;
    public boolean firstMediaIsVideo = false;
    /**
     * Set for audio entries as well as video entries, both here and in firstMediaIsVideo.
     */
    public boolean hasVideo = false;
    public Vector<Media> mediaList = null;
    /**
     * True whenever the resolved status is SL_SUBSCRIBED, which includes every story when the pay
     * meter is disabled.
     */
    public boolean isSubscribed = false;

    /**
     * All building happens inside the constructor, so the public fields are final for this story
     * once it returns.
     */
    public StoryHtmlBuilder(Context context, NewsSection section, String storyId) {
        buildStoryHtml(context, section, storyId);
    }
    
    /**
     * @param context
     * @param storyLink - link of this story
     * @return Returns the gigya detail html
     */
    private String getGigyaScript(Context context, String storyLink) {
        // JSON keys added to the stored account info before it is embedded in the page.
        final String PUSH_TOKEN = "PushToken";
        final String PUSH_CHANNEL = "PushChannel";
        final String OS_VERSION = "OSVersion";

        // The first script tag loads a resource URL, and the next inline script defines the global
        // str, which later receives the account JSON.
        final String GIGYA_PIXEL_TRACKER_PREPEND = "<script src='" + context.getString(R.string.pixel_tracker_md5_js_url) +
                "' ></script><script>var str='";
        // refLink is defined before the second external script tag, so that script runs with both
        // str and refLink already set as globals.
        final String GIGYA_PIXEL_TRACKER_APPEND = "';var refLink='#storylink#';</script><script src='" +
                context.getString(R.string.pixel_tracker_cookies_js_url) + "'> </script>";

        String gigyaScript = GIGYA_PIXEL_TRACKER_PREPEND + "#gigya#" + GIGYA_PIXEL_TRACKER_APPEND;

        // The stored account JSON is extended with device fields; an empty store starts from an
        // empty object.
        String userInfoJson = new UserPrefs(context).getGigyaAccountInfoJson();
        try
        {
            JSONObject jsonObject = null;
            if (TextUtils.isEmpty(userInfoJson)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(userInfoJson);
            }
            // The Android ID is stored under the PushToken key, and PushChannel is always an empty
            // string.
            jsonObject.put(PUSH_TOKEN,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonObject.put(PUSH_CHANNEL,
                    "");
            jsonObject.put(OS_VERSION,
                    "Android " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")");
            userInfoJson = jsonObject.toString();
        }
        catch(Exception e1)
        {
            // On a parse failure userInfoJson keeps the stored string without the added device
            // fields, and it is still embedded below.
            e1.printStackTrace();
        }

        // Both values are escaped before substitution because they land inside single-quoted
        // JavaScript literals in the str and refLink assignments.
        gigyaScript = gigyaScript.replace("#storylink#", escapeJsString(storyLink));
        gigyaScript = gigyaScript.replace("#gigya#", escapeJsString(userInfoJson));

        return gigyaScript;
    }

    /**
     * @param value - text to place inside a single quoted JavaScript string literal
     * @return Returns the text with the characters special to the literal escaped
     */
    private static String escapeJsString(String value) {
        // Escapes each character of the value by itself in one pass, so the output can only grow;
        // for example a'b becomes a\'b.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Angle brackets become Unicode escapes so a value holding "</script>" cannot end
                // the enclosing script element early.
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                // Line and paragraph separators are escaped too, since older JavaScript engines
                // treat them as line breaks inside a string literal.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @param context
     * @param copyrightText  - copyright string to use
     * @param storyLink - link of this story
     * @return Returns the html string for copyright
     */
    private String getHtmlCopyrightText(Context context, String copyrightText, String storyLink) {
        // If Gigya is enabled
        String gigyaScript = "";
        if(GigyaLoginManager.shouldUseGigyaLoginManager(context))
        {
            gigyaScript = getGigyaScript(context, storyLink);
        }
        if (copyrightText == null || copyrightText.length() <= 0 || copyrightText.equalsIgnoreCase("null")) {
            return "<HR/><P style='margin-top:0px; margin-bottom:0px;'><B><FONT color='GREY' size='2'>&copy; " +
            "Copyright " + context.getString(R.string.appName) + ", All Rights Reserved</FONT></B></P></BODY></HTML>";
        }
        // This footer closes BODY and HTML, so it has to be the last part appended to the page.
        return gigyaScript + "<HR/><P style='margin-top:0px; margin-bottom:0px;'><B><FONT color='GREY' size='2'>" +
                copyrightText + "</FONT></B></P></BODY></HTML>";
    }

    /**
     * Method to construct the page to be shown in the webview.
     *
     * @param section
     */
    private void buildStoryHtml(Context context, NewsSection section, String storyId) {
        try {
            ContentItem contentItem = null;
            // Saved stories are looked up by id alone with 0 as the second argument; other
            // sections also pass their section id.
            if(section.mSectionType == SectionType.SAVED)
            {
                ContentTable contentTable = new ContentTable();
                contentItem = contentTable.getSavedStoryContent(storyId, 0);
            }
            else
            {
                ContentTable contentTable = new ContentTable();
                contentItem = contentTable.getStoryContent(storyId, section.mSectionId);
            }

            if (contentItem != null) {
                Status status;
				// When the pay meter is off, every story is treated as subscribed, so the full
				// content is shown and isSubscribed is set.
				if(!PayMeterOverlay.isPayMeterEnabled(context)) {
					status = Status.SL_SUBSCRIBED; //All stories are accessible if paymeter is not enabled.
				} else {
                    status = Subscription.getStatus(context, contentItem);
				}
				String htmlText = "";
				if (status == Status.SL_SUBSCRIBED) {
					htmlText = contentItem.getContent();
                    isSubscribed = true; //user has an active subscription
				} else {
					// Any status other than SL_SUBSCRIBED shows only the description, and
					// getHtmlStory may later add a login or subscribe stub.
					htmlText = contentItem.getDescription();
				}
                Timestamp pubDate = contentItem.getPubDate();
                Timestamp updatedDate = contentItem.getModifiedPubDate();
                boolean useLocalTime = contentItem.getUseOffset();
                String author = contentItem.getAuthor();
                // The author is trimmed on both sides of tag stripping, because removing tags can
                // expose whitespace that sat between them.
                if(author != null) {
                    author = author.trim();
                    author = Utils.stripHTMLTags(author);
                    author = author.trim();
                }

                storyTitle = contentItem.getTitle();
                storyTitle = Utils.stripHTMLTags(storyTitle);

                String iconPath = contentItem.getIconPath();

                String caption = contentItem.getCaption();
                // A literal "null" caption is treated the same as a missing one.
                if (caption == null || caption.length() == 0 || caption.equalsIgnoreCase("null")) {
                    caption = null;
                }

                String mediaList = contentItem.getMediaList();
                int sectionID = (int) contentItem.getSectionID();

                int frequency;
                // Section ids -99 and -98 and the push-story section id do not get inline ads;
                // every other id reads its frequency from the section handler.
                boolean notificationOrintenalArticles = sectionID == -99
                        || sectionID == -98
                        || sectionID == NewsSection.PUSH_STORY_SECTION_ID;
                if (notificationOrintenalArticles) { // inline ad frequency is not applicable for these articles
                    frequency = 0;
                } else {
                    frequency = SectionHandler.getSection(sectionID).mInlineAdFrequency;
                }

                String link = contentItem.getUri();

                StringBuilder builder = new StringBuilder();
                builder.append(getHtmlHeader(context));
                builder.append(getHtmlTitle(storyTitle));
                builder.append(getAuthorAndDate(context, author, pubDate, updatedDate, useLocalTime));
                builder.append(getHtmlStory(context, htmlText, frequency, status));
                builder.append(getHtmlCopyrightText(context, StoryView.htmlCopyrightText, link));

                storyHtml = builder.toString();

                // Media details are read from the same content item after the page markup, so a
                // failure here leaves storyHtml already set.
                prepareMediaDetails(context, storyId, mediaList, iconPath, caption);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context
     * @return Returns the html header content for the page
     */
    private String getHtmlHeader(Context context) {
        String htmlHeader = "";
        int margin = 0;
        // The body's side margin is 8 px on phones and 12 px on other devices.
        if(MFApp.isPhone())
            margin = 8;
        else
            margin = 12;

        String scriptStartTag = "<script type='text/javascript'> ";
        String scriptEndTag =   "</script>";
        // The listener is registered in the capture phase because media play events do not bubble,
        // so playing one video pauses every other video.
        String pauseOtherMediaScript = scriptStartTag + " document.addEventListener('play', function(e){"
                + "    var videos = document.getElementsByTagName('video');"
                + "    for(var i = 0, len = videos.length; i < len;i++){"
                + "        if(videos[i] != e.target){"
                + "            videos[i].pause();"
                + "        }"
                + "    }"
                + "  }, true);" + scriptEndTag;
        // Does the same for audio elements; the two listeners are independent, so playing a video
        // does not pause audio.
        String pauseOtherAudiosScript = scriptStartTag + " document.addEventListener('play', function(e){"
                + "    var audios = document.getElementsByTagName('audio');"
                + "    for(var i = 0, len = audios.length; i < len;i++){"
                + "        if(audios[i] != e.target){"
                + "            audios[i].pause();"
                + "        }"
                + "    }"
                + "  }, true);" + scriptEndTag;
        // Caps images and iframes at the viewport width so wide embedded content does not make the
        // page scroll sideways.
        String imgIframeResponsiveStyle = "<style type='text/css'>";
        imgIframeResponsiveStyle += " iframe " + "{max-width: 100%;}";
        imgIframeResponsiveStyle += " img " + "{max-width: 100%;}";
        imgIframeResponsiveStyle += "</style>";

		// The page header loads jQuery from a public CDN, and the body gets the id bodyId; the
		// BODY element stays open for the parts that follow.
		String pageHeader = "<HTML><HEAD><meta name='viewport' content='width=device-width' />"
				+ pauseOtherMediaScript + pauseOtherAudiosScript + imgIframeResponsiveStyle
				+ " <script type='text/javascript' src='https://code.jquery.com/jquery-3.2.1.min.js'></script> "
				+ "</HEAD><BODY "
				+ "style= 'margin-left:" + margin + "px; margin-right:" + margin + "px; word-wrap: break-word; background: white; "
				+ "display:block;' id='bodyId'>";
		String headerStr = htmlHeader + pageHeader;
		return headerStr;
    }

    /**
     * @param title
     * @return Returns the html formatted html string with the story title
     */
    private String getHtmlTitle(String title) {
        // The title is inserted as is, so the caller strips HTML tags from it first.
        return "<H2 style='margin-top:5px; margin-bottom:4px;'>" + title + "</H2>";
    }

    /**
     * Method to get the formatted time string.
     *
     * @param context
     * @param timestamp
     * @param header
     * @param useLocalTime
     * @return Returns the timestamp string
     */
    private String getHtmlTimestamp(Context context, Timestamp timestamp, String header, boolean useLocalTime) {
        String timestampStr = null;
        String timeString = null;
        try {
            if (timestamp != null) {
                // Conversion to the configured time zone happens only for push stories, items
                // flagged to use an offset, or a current section without a URL; the zone must also
                // be non-empty.
                if ((context instanceof StoryViewForPush) || useLocalTime || StoryView.getSection().mUrl == null) {
                    // Convert to the configured time zone, if there is one
                    if (StoryView.timeZone != null && StoryView.timeZone.length() > 0) {
                        timestamp = ArticleTimeStamp.convertToLocalTime(timestamp, StoryView.timeZone);
                    }
                }
                // The label and the formatted time share one FONT element whose colour comes from
                // ArticleTimeStamp for that timestamp.
                timeString = ArticleTimeStamp.getTimeStamp(context, timestamp, true);
                timestampStr = "<FONT color='" + ArticleTimeStamp.getTimeStampColor(context, timestamp) + "' size='2'>"
                        + header + " " + timeString + "</FONT>";
                return timestampStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when the timestamp is null or formatting throws, and callers use null to
        // skip that line.
        return timestampStr;
    }

    /**
     * Method to get the author and date string for html page.
     *
     * @param context
     * @param author
     * @param pubDate
     * @param updatedDate
     * @param useLocalTime
     * @return Returns the author and date string
     */
    private String getAuthorAndDate(Context context, String author, Timestamp pubDate, Timestamp updatedDate,
            boolean useLocalTime) {
        String boldTagStart = "<P style='margin-top:4px; margin-bottom:4px;'><B>";
        // With no author, the paragraph starts with only the bold tag, and the dates follow after
        // a line break.
        if(!TextUtils.isEmpty(author))
            boldTagStart = "<P style='margin-top:4px; margin-bottom:4px;'><B><FONT color='GREY' size='2'>" + author +
                "</FONT>";
        String pubDateStr = getHtmlTimestamp(context, pubDate, "Published", useLocalTime);
        if (pubDateStr != null) {
            boldTagStart += "<BR/>" + pubDateStr;
            // An update line is added only when the update time is strictly later than the
            // publication time; equal or earlier values are hidden.
            if (updatedDate != null) {
                //Check if the updatedDate is after the pubDate.
                if(!(pubDate.equals(updatedDate)) && updatedDate.after(pubDate)){
                    String updateDateStr = getHtmlTimestamp(context, updatedDate, "Updated", useLocalTime);
                    if (updateDateStr != null) {
                        boldTagStart += "<BR/>" + updateDateStr;
                    }
                }
            }
        } else if (updatedDate != null) {
            String updateDateStr = getHtmlTimestamp(context, updatedDate, "Published", useLocalTime);
            if (updateDateStr != null) {
                boldTagStart += "<BR/>" + updateDateStr;
            }
        }
        boldTagStart += "</B></P>";
        return boldTagStart;
    }

    /**
     * Method to create the media list of a story.
     *
     * @param section
     * @param storyId
     */
    public void createMediaList(NewsSection section, String storyId) {
        // Reloads the item from the content table on its own, without going through the
        // constructor's build, and replaces mediaList with the entries it finds.
        Vector<Media> list = new Vector<Media>(0);
        ContentItem contentItem = null;
        if(section.mSectionType == SectionHandler.SectionType.SAVED)
        {
            ContentTable contentTable = new ContentTable();
            contentItem = contentTable.getSavedStoryContent(storyId, 0);
        }
        else
        {
            ContentTable contentTable = new ContentTable();
            contentItem = contentTable.getStoryContent(storyId, section.mSectionId);
        }
        try {
            // A null content item throws here and is caught below, which leaves mediaList
            // unchanged.
            String mediaList = contentItem.getMediaList();
            // Initialize the media list
            if (mediaList != null && mediaList.length() > 0) {
                JSONArray jsonArray = new JSONArray(mediaList);
                int length = jsonArray.length();
                for(int i=0; i < length; i++) {
                    // Null array entries are skipped, so list positions can differ from array
                    // indexes.
                    if(!jsonArray.isNull(i)) {
                        Media media = new Media();
                        JSONObject mediaInJson = jsonArray.getJSONObject(i);
                        media.url = mediaInJson.optString("media");
                        media.thumbnail = mediaInJson.optString("thumbnail");
                        media.type = mediaInJson.optString("type");
                        media.caption = mediaInJson.optString("caption");
                        list.add(media);
                    }
                }
            }
            // An empty result is stored as null, not as an empty vector.
            if(list.size() > 0)
                this.mediaList = list;
            else
                this.mediaList = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context
     * @param storyId
     * @param mediaList
     * @param thumbUrl
     * @param caption
     */
    private void prepareMediaDetails(Context context, String storyId, String mediaList, String thumbUrl, String caption) {
        try {
            // Resets the count, while hasVideo, imgUrl and mediaList keep any earlier values when
            // no branch below sets them.
            mediaCount = 0;

            // Initialize the media list
            JSONArray jsonArray = null;
            if (mediaList != null && mediaList.length() > 0 && !mediaList.equalsIgnoreCase("null"))
            {
                jsonArray = new JSONArray(mediaList);
                mediaCount += jsonArray.length();

            }

            // Check if there is any thumbnail
            if(jsonArray != null && jsonArray.length() > 0 && !jsonArray.isNull(0)) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String type = jsonObject.optString("type");
                String repImg = thumbUrl;
                // Audio counts as video here: for example [{type:audio}, {type:image}] sets
                // hasVideo and firstMediaIsVideo, and imgUrl takes the audio entry's thumbnail.
                if(type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                    hasVideo = true;
                    firstMediaIsVideo = true;
                    repImg = jsonObject.optString("thumbnail");
                }
                else {
                    repImg = jsonObject.optString("media");
                }
                imgUrl = repImg;

                // Initialize the media list
                this.mediaList = new Vector<Media>(mediaCount);
                // Loops over mediaCount, which equals the array length at this point, and skips
                // null entries, so mediaList can end up shorter than mediaCount.
                for(int i = 0; i < mediaCount; i++) {
                    if(!jsonArray.isNull(i)) {
                        JSONObject jsonMedia = jsonArray.getJSONObject(i);
                        Media media = new Media();
                        media.type = jsonMedia.optString("type");
                        // hasVideo becomes true if any entry is video or audio, not only the first
                        // one.
                        if(media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio"))
                            hasVideo = true;
                        media.url = jsonMedia.optString("media");
                        media.thumbnail = jsonMedia.optString("thumbnail");
                        media.caption = jsonMedia.optString("caption");
                        this.mediaList.add(media);
                    }
                }

            }
            else if(!TextUtils.isEmpty(thumbUrl)){
                mediaCount = 1;
                imgUrl = thumbUrl;
                Media media = new Media();
                media.type = "";
                media.url = thumbUrl;
                media.thumbnail = thumbUrl;
                media.caption = "";
                // Initialize the media list
                this.mediaList = new Vector<Media>(mediaCount);
                this.mediaList.add(media);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context
     * @param story
     * @return Returns the html story of the article
     */
    private String processIFrameTags(Context context, String story) {
        String bodyText = null;
        final String IMAGE_TAG_START = "<img width='99%' src='";
        // Completes the thumbnail URL with /0.jpg after the video id.
        final String MEDIA_TAG_END = "/0.jpg' style='margin-bottom:10px;'>";                // ending the thumbnail tag;
        final String PLAY_TAG_START = "<img src='";
        // Ends with an unclosed "</div" on purpose; the '>' that followed the original iframe's
        // opening tag is appended later and closes it.
        final String PLAY_TAG_END =
                "' style='position: absolute;top: 45%;left: 45%; width: 48px; height:48px;'></a></div";
        try {
            if (story != null && story.contains("<iframe")) {
                StringBuilder builder = new StringBuilder(0);
                // Splitting on "<iframe" puts each iframe's attributes at the start of its own
                // piece.
                String[] iframes = story.split("<iframe");

                // The first element before any iframe tag will not be edited/processed
                builder.append(iframes[0]);

                for (int i = 1; i < iframes.length; i++) {
                    String iframe = iframes[i];

                    // Index of the first '>', the end of the iframe's opening tag; if it is
                    // missing, substring throws and the finally block returns the original story.
                    int endindex = iframe.indexOf('>');
                    String temp1 = iframe.substring(0, endindex);

                    String temp = new String(temp1);

                    if (temp.contains("youtube.com")) {

                        // Double quotes are turned into single quotes in the copy so one "src='"
                        // search covers both quoting styles.
                        temp = temp.replaceAll("\"", "'");
                        int startIndex = temp.indexOf("src='") + 5;
                        temp = temp.substring(startIndex);
                        int endIndex = temp.indexOf('\'');
                        String videoUrl = temp.substring(0, endIndex);

                        // Extract ID and construct thumbnail URL
                        // This video id is also used for the link that opens the video
                        int dotIndex = videoUrl.lastIndexOf("?");
                        String videoIdIntent = "";
                        if (dotIndex != -1) {
                            int temp2Index = videoUrl.lastIndexOf("/");
                            videoIdIntent = videoUrl.substring((temp2Index + 1), dotIndex);
                        } else {
                            int temp2Index = videoUrl.lastIndexOf("/");
                            videoIdIntent = videoUrl.substring((temp2Index + 1));
                        }

                        // Construct the new complete HTML to be displayed
                        builder.append("<div style='position:relative; padding: 10px 0; text-align:center;'>");

                        // With the YouTube app installed, the link uses the vnd.youtube scheme
                        // with the id; otherwise a whiz:iframe- link carries the original src,
                        // read from the unconverted tag text.
                        if (StoryView.isYouTubeAppInstalled) {
                            builder.append("<a href='vnd.youtube:" + videoIdIntent);
                        } else {
                            int tempStartIndex = temp1.indexOf("src='") + 5;
                            int tempEndIndex = temp1.indexOf("'", tempStartIndex + 1);
                            builder.append("<a href='whiz:iframe-" + temp1.substring(tempStartIndex, tempEndIndex));
                        }

                        builder.append("'>");
                        builder.append(IMAGE_TAG_START);
                        builder.append("https://img.youtube.com/vi/");
                        builder.append(videoIdIntent);
                        builder.append(MEDIA_TAG_END);

                        String resourceStr = context.getString(R.string.youtubeIcon);
                        builder.append(PLAY_TAG_START + resourceStr + PLAY_TAG_END);

                        // Removes the first closing iframe tag and keeps the text from the old
                        // opening tag's '>', which closes PLAY_TAG_END's "</div".
                        String dummy = iframe.replaceFirst("</iframe>", "");
                        builder.append(dummy.substring(endindex));
                    } else {
                        // Iframes not pointing at youtube.com are put back unchanged, restoring
                        // the delimiter that split removed.
                        builder.append("<iframe");
                        builder.append(iframe);
                    }
                }
                if (builder.length() > 0)
                    bodyText = builder.toString();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the caller gets either the rewritten text or the
            // original story.
            if (bodyText == null || bodyText.length() == 0)
                bodyText = story;
        }

        return bodyText;
    }

    /**
     * @param context
     * @param story
     * @param tag
     * @param stripAllPx
     * @return Returns the html string with the width and height values of the given tag adjusted
     */
    private String adjustElementWidth(Context context, String story, String tag, boolean stripAllPx) {
        String bodyText = null;
        try {
            if (story != null && story.contains(tag)) {
                StringBuilder builder = new StringBuilder(0);
                // The tag text is used as a split pattern; the tags passed in here contain no
                // regex metacharacters.
                String[] iframes = story.split(tag);

                // The first element before any tag will not be edited/processed
                builder.append(iframes[0]);
                for (int i = 1; i < iframes.length; i++) {

                    String iframe = iframes[i];
                    String original = "width:\\d+px";
                    String replace = "width:100%";
                    // Each piece covers everything up to the next occurrence of the tag, so the
                    // rewrites below reach any markup in that span, not only the tag's own
                    // attributes.
                    String temp = tag + " " + iframe;
                    // Double quotes become single quotes, and CSS pixel widths such as width:300px
                    // become width:100%; the pattern does not match a space after the colon.
                    temp = temp.replaceAll("\"", "'").replaceAll(original, replace);
                    // Pixel heights are removed so the element keeps its aspect ratio at full
                    // width.
                    temp = temp.replaceAll("height:\\d+px", "");

                    // Make the width attribute 100% and remove any height attribute
                    temp = temp.replaceAll("width=['\"][^'\"]+['\"]", "width='100%'");
                    temp = temp.replaceAll("height=['\"][^'\"]+['\"]", "");

                    builder.append(temp);
                }
                if (builder.length() > 0) {
                    bodyText = builder.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bodyText == null || bodyText.length() == 0)
                bodyText = story;
        }
        return bodyText;
    }

    /**
     * @param context
     * @param story
     * @param adFrequency
     * @param status
     * @return Returns the html story of the given article
     */
    private String getHtmlStory(Context context, String story, int adFrequency, Status status) {
        try {
            // A missing or literal "null" body becomes empty, but the wrapper and any stub are
            // still added.
            if (TextUtils.isEmpty(story) || story.equalsIgnoreCase("null")) {
                story = "";
            }

            // Strip leading whitespace and decode the encoded angle brackets in the HTML content
            story = story.replaceAll("^[\t \n\r]+", "");
            // Entity-encoded angle brackets are decoded before the tag rewrites, so encoded tags
            // are rewritten as real tags.
            story = story.replaceAll("\\&lt;", "<");
            story = story.replaceAll("\\&gt;", ">");

            // Content that does not start with a paragraph gets a leading line break
            if (!story.startsWith("<p") && !story.startsWith("<P")) {
                // The line break separates a body that does not start with a paragraph from the
                // byline above.
                story = "<br/>" + story;
            }
            // Strip all the 'width and height' attributes from <img> tags
            story = adjustElementWidth(context, story, "<img", false);

            // Strip all the 'width and height' attributes from <embed> tags
            story = adjustElementWidth(context, story, "<embed", false);

            // Strip all the 'width and height' attributes from <object> tags
            story = adjustElementWidth(context, story, "<object", false);

            // Strip all the 'width and height' attributes from <video> tags
            story = adjustElementWidth(context, story, "<video", false);

            // Replace all pixel widths with 'width:100%' so that the elements take the whole width
            String original = "width: ?\\d+px";
            String replace = "width:100%";
            story = story.replaceAll(original, replace);

            // For each YouTube iframe, replace it with a thumbnail that when clicked
            // will show the video in a larger size in full screen
            if (!context.getResources().getBoolean(R.bool.inlineYouTube)) {
                story = processIFrameTags(context, story);
            }

            // Insert the inline ads (if any)
            if (adFrequency > 0) {
                story = insertInlineAds(story, adFrequency);
            }

            /*
             * If the login url is not blank or null and the user is not subscribed,
             * the login or subscribe content is appended to the story
             */
            if (StoryView.loginUrl != null && StoryView.loginUrl.length() > 0) {
                String sotryForNonSubUsers = null;
                // With in-app purchase, any unsubscribed status gets the login stub from the
                // stored in-app config; a missing key throws and leaves the story without a stub.
                if (IABConfig.useIAP(context)) {
                    if (status != Status.SL_SUBSCRIBED) {
                        String inAppConfig = new AppPrefs(context).getInAppConfig();
                        JSONObject jsonObject = new JSONObject(inAppConfig);
                        String loginScript =  jsonObject.getString("android_login_stub");
                        UserPrefs userPrefs = new UserPrefs(context);
                        // The restore message is removed from the stub when the user has no
                        // subscription to restore.
                        if (!userPrefs.isRestoreSubscription()) {
                            String prefixMsg = jsonObject.getString("android_login_stub_restore_msg");
                            loginScript = loginScript.replace(prefixMsg, "");
                        }
                        sotryForNonSubUsers = loginScript;
                    } else {
                        sotryForNonSubUsers = null;
                    }
                } else {
                    // Without in-app purchase, no subscription shows the login HTML and a limited
                    // status shows the subscribe HTML; other statuses add nothing.
                    if (status == Status.SL_NO_SUBSCRIPTION) {
                        sotryForNonSubUsers = StoryView.loginHtml;
                    } else if (status == Status.SL_LIMITED) {
                        sotryForNonSubUsers = StoryView.subscribeHtml;
                    }
                }

                if (sotryForNonSubUsers != null && !sotryForNonSubUsers.equalsIgnoreCase("null")) {
                    story = story + sotryForNonSubUsers;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String strPaddingAtStartOfElement = "<style>#contentWrap img, #contentWrap iframe {width:100%;}</style>"
                + "<div id='contentWrap' style='width:100%;'>";
        String strPaddingAtEndOfElement = "</div></P>";
        story = strPaddingAtStartOfElement + story + strPaddingAtEndOfElement;
        return story;
    }

    /**
     * Method to insert inline adds after every adFrequency.
     *
     * @param source
     * @param adFrequency
     * @return Returns the new source text
     */
    private String insertInlineAds(String source, int adFrequency) {
        if(adFrequency > 0) {
            try {
                int count = 0;
                if(StoryView.bannerAdScript != null && StoryView.bannerAdScript.length() > 0 &&
                        !StoryView.bannerAdScript.equalsIgnoreCase("null")) {
                    // Splitting on closing paragraph tags drops trailing empty pieces, and each
                    // piece gets "</p>" back, so a final unclosed fragment gets one added.
                    String[] paragraphs = source.split("</[pP]>");
                    StringBuilder builder = new StringBuilder();
                    for(int i = 0; i < paragraphs.length; i++) {
                        builder.append(paragraphs[i] + "</p>");
                        count++;
                        // An ad follows every adFrequency-th piece; for example five pieces with
                        // frequency 2 place ads after pieces 2 and 4.
                        if(count % adFrequency == 0) {
                            builder.append("<p align='center'><div style='width:90%;'>" + StoryView.bannerAdScript + "</div></p>");
                        }
                    }
                    source = builder.toString();
                }
                // A story with fewer pieces than the frequency gets one ad at the end; for example
                // one paragraph with frequency 3 gives count 1, so an ad is appended.
                if(count < adFrequency) {
                    source += "<p align='center'><div style='width:90%;'>" + StoryView.bannerAdScript + "</div></p>";
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return source;
    }
}
