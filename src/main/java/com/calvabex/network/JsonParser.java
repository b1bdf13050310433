/*
 * Turns JSON fetched from the network into app data: parseSections reads a response object holding
 * a config block and a categories array, writes the config into the "WHIZ_APP_PREFS" shared
 * preferences and returns the categories as Section objects. parseContent walks a content feed
 * token by token with android.util.JsonReader and builds ContentItem objects, with nested media
 * arrays re-serialized to JSON strings. Config and section parsing first load the whole stream
 * into one string and use org.json. Whether the device is a phone or a tablet decides which ad
 * keys are read, both for the app-wide config and for each section. Most parse failures are logged
 * and give a null result, a skipped entry or a partly filled object.
 */
package com.calvabex.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a Context for preferences, string resources and ad file writes, so the config and content
 * parsers are instance methods; readSectionJson needs no context and is static.
 */
public class JsonParser
{
    private final Context mContext;
    /**
     * Set once from MFApp.isPhone() in the constructor and read only by the config parsers;
     * readSectionJson asks MFApp.isPhone() again on each call.
     */
    private final boolean isTablet;

    // Fields every category object must contain; a section missing any of them is rejected.
    private static String[] requiredCategoryFields = { "id",
            "orderflag", "parent_id", "my_mf",
            "use_feature_story", "prod_code",
            "name", "label", "ipad_label",
            "banner_ad_code", "banner_ad_width",
            "banner_ad_height", "atype", "parser_type",
            "uri", "device", "ipad_catorder",
            "ipadtemplate", "inline_ad_frequency", "icon_uri" };

    public JsonParser(Context context)
    {
        mContext = context;
        isTablet = !MFApp.isPhone();
    }

    /**
     * Builds one Section from a category object and returns null if any required key is missing or
     * a value can't be read as JSON. Presence is tested with has(), so a key mapped to JSON null
     * still counts as present. Optional ad keys are tested with isNull(), which is true both for a
     * missing key and for an explicit null.
     */
    public static SectionTable.Section readSectionJson(JSONObject categoryJSON)
    {
        SectionTable.Section section = new com.calvabex.database.SectionTable.Section();
        try
        {
            // The first missing key throws, and the catch below turns that into a null return, so
            // a section is never half-built from a category that lacks a required field.
            for(String keyName : requiredCategoryFields)
            {
                if (!categoryJSON.has(keyName))
                    throw new JSONException("Missing category field: " + keyName);
            }


            // Read section
            section.setSectionId(categoryJSON.getInt("id"));
            // Numeric fields are read with getString and then Integer.parseInt, so both "12" and
            // 12 in the JSON give 12. A non-numeric value throws NumberFormatException, which the
            // JSONException catch does not handle, so it reaches the caller.
            section.setParentId(Integer.parseInt(categoryJSON.getString("parent_id")));
            // Any non-zero number counts as true: "1" and "2" give true, and only "0" gives false.
            section.setFavorite(Integer.parseInt(categoryJSON.getString("my_mf")) != 0);
            section.setUseFeatureStory(Integer.parseInt(categoryJSON.getString("use_feature_story")) != 0);
            section.setProductCode(categoryJSON.getString("prod_code"));
            section.setSectionName(categoryJSON.getString("name"));
            section.setSectionLabel(Utils.stripHTMLTags(categoryJSON.getString("label")));
            section.setSectionAType(categoryJSON.getString("atype"));
            section.setParserType(categoryJSON.getString("parser_type"));
            section.setSourceUri(categoryJSON.getString("uri"));
            section.setIconUrl(categoryJSON.getString("icon_uri"));
            section.setDevice(categoryJSON.getString("device"));
            section.setInlineAdFrequency(Integer.parseInt(categoryJSON.getString("inline_ad_frequency")));
            // The phone banner is set first on every device. On a tablet a present ipad_dfp_banner
            // then replaces it; if that key is absent, the phone value stays.
            if(!categoryJSON.isNull("phone_dfp_banner"))
                section.setDfpBannerAd(categoryJSON.getString("phone_dfp_banner"));
            if(!MFApp.isPhone()) {
                if (!categoryJSON.isNull("ipad_dfp_banner"))
                    section.setDfpBannerAd(categoryJSON.getString("ipad_dfp_banner"));
                if(!categoryJSON.isNull("ipad_dfp_fullpage_landscape"))
                    section.setDfpFullPageAdLandscape(categoryJSON.getString("ipad_dfp_fullpage_landscape"));
                if(!categoryJSON.isNull("ipad_dfp_fullpage_portrait"))
                    section.setDfpFullPageAdPortrait(categoryJSON.getString("ipad_dfp_fullpage_portrait"));
                if(!categoryJSON.isNull("ipad_dfp_article_landscape"))
                    section.setDfpArticleAdLandscape(categoryJSON.getString("ipad_dfp_article_landscape"));
                if(!categoryJSON.isNull("ipad_dfp_article_portrait"))
                    section.setDfpArticleAdPortrait(categoryJSON.getString("ipad_dfp_article_portrait"));
                if(!categoryJSON.isNull("preroll_url_ipad"))
                    section.setPrerollAdUrl(categoryJSON.getString("preroll_url_ipad"));
            }
            else {
                // Phones get one full-page unit, stored as both the portrait and the landscape ad
                // so readers can ask for either orientation.
                if(!categoryJSON.isNull("phone_dfp_fullpage"))
                {
                    section.setDfpFullPageAdPortrait(categoryJSON.getString("phone_dfp_fullpage"));
                    section.setDfpFullPageAdLandscape(categoryJSON.getString("phone_dfp_fullpage"));
                }
                if(!categoryJSON.isNull("preroll_url_phone"))
                    section.setPrerollAdUrl(categoryJSON.getString("preroll_url_phone"));
            }

            //banner and interstitial ads in this section
            if(!categoryJSON.isNull("banner_ads"))
            {
                // The ad lists are kept as raw strings, and parsing them is left to the code that
                // reads the section.
                section.setBannerAds(categoryJSON.getString("banner_ads"));
            }
            else
            {
                // An absent or null list is set to an empty string rather than left unset, so a
                // section always carries a value for it.
                section.setBannerAds("");
            }
            if(!categoryJSON.isNull("interstitial_ads"))
            {
                section.setInterstitialAds(categoryJSON.getString("interstitial_ads"));
            }
            else
            {
                section.setInterstitialAds("");
            }
            return section;
        }
        catch (JSONException e) { e.printStackTrace(); }
        // Reached only through the JSONException catch; parseSectionList drops these null results.
        return null;
    }

    // Given an inputstream, parses and returns it as a string
    private String parseString(InputStream is)
	{
		InputStream inputStream = is;
		try {
			// readLine strips line endings and the lines are joined with no separator. JSON treats
			// newlines between tokens as whitespace, so the parsed result is the same.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();

			String line;
			while((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		}
		catch(IOException e){ e.printStackTrace(); }
        finally {
            // The stream is closed whether reading succeeds or fails, so the caller must not use
            // it afterwards. An IOException while reading leads to the null return below.
            if(inputStream != null) { // Close the input stream.
                try { inputStream.close(); }
                catch (IOException e) { e.printStackTrace(); }
            }
        }
		return null;
	}

    /**
     * Returns null if the stream can't be read or its text is not a JSON object, for example when
     * the top level is an array.
     */
    private JSONObject parseJSON(InputStream is)
    {
        JSONObject jObj = null;
        String json = null;
        // try parse the string to a JSON object
        json = parseString(is);
        if (json != null)
            try { jObj = new JSONObject(json); }
            catch (JSONException e) { e.printStackTrace(); }

        return jObj;
    }

    // Given a JSON array of sections, parses and returns them as a vector
    private Vector<SectionTable.Section> parseSectionList(JSONArray categories)
    {
    	// An empty categories array gives an empty vector, not null. Entries that fail to parse
    	// are skipped and the rest keep their feed order, so the vector can be shorter than the
    	// array.
    	Vector<SectionTable.Section> sections = new Vector<SectionTable.Section>(0);
		for(int i = 0; i < categories.length(); i++) {
			try {
				SectionTable.Section section = readSectionJson(categories.getJSONObject(i));
				if (section != null)
					sections.add(section);
			} catch (JSONException e) { e.printStackTrace(); }
		}
    	return sections;
    }

    /**
     * Only stages values in the editor it is given and never applies them; parseConfig applies
     * them. A JSONException, such as dfp_ads not being a number, silently stops the remaining
     * keys, but values already staged stay in the editor.
     */
    private void parseConfigDFPAds( JSONObject jsonConfig, SharedPreferences.Editor appPrefEdits) {
    	try {
    		if(!jsonConfig.isNull("dfp_ads")) 
    		{
    			// Stored as a boolean: 1 gives true and 0 gives false.
    			appPrefEdits.putBoolean("dfp_ads", jsonConfig.getInt("dfp_ads") != 0);
    		}
    		if(!jsonConfig.isNull("article_ads")) 
    		{
    			appPrefEdits.putInt("article_ads", jsonConfig.getInt("article_ads"));
    		}
    		if(!jsonConfig.isNull("phone_dfp_banner")) 
    		{
    			appPrefEdits.putString("phone_dfp_banner", jsonConfig.getString("phone_dfp_banner"));
    		}
    		if(!jsonConfig.isNull("banner_ads")) 
    		{
    			appPrefEdits.putString("banner_ads", jsonConfig.getString("banner_ads"));
    		}
    		if(!jsonConfig.isNull("interstitial_ads")) 
    		{
    			appPrefEdits.putString("interstitial_ads", jsonConfig.getString("interstitial_ads"));
    		}
    		// Tablet keys are renamed to shared pref names such as dfp_fullpage_landscape and
    		// preroll_url, so readers use one key on both device types.
    		if(isTablet) 
    		{
    			if(!jsonConfig.isNull("ipad_dfp_banner")) 
        		{
        			appPrefEdits.putString("ipad_dfp_banner", jsonConfig.getString("ipad_dfp_banner"));
        		}
    			if(!jsonConfig.isNull("ipad_dfp_fullpage_landscape")) 
        		{
        			appPrefEdits.putString("dfp_fullpage_landscape", jsonConfig.getString("ipad_dfp_fullpage_landscape"));
        		}
    			if(!jsonConfig.isNull("ipad_dfp_fullpage_portrait")) 
        		{
        			appPrefEdits.putString("dfp_fullpage_portrait", jsonConfig.getString("ipad_dfp_fullpage_portrait"));
        		}
    			if(!jsonConfig.isNull("ipad_dfp_article_landscape")) 
        		{
        			appPrefEdits.putString("ipad_dfp_article_landscape", jsonConfig.getString("ipad_dfp_article_landscape"));
        		}
    			if(!jsonConfig.isNull("ipad_dfp_article_portrait")) 
        		{
        			appPrefEdits.putString("ipad_dfp_article_portrait", jsonConfig.getString("ipad_dfp_article_portrait"));
        		}
    			if(!jsonConfig.isNull("preroll_url_ipad")) 
        		{
        			appPrefEdits.putString("preroll_url", jsonConfig.getString("preroll_url_ipad"));
        		}
    		}
    		else
    		{
    			// The one phone full-page unit fills both orientation keys, as in readSectionJson.
    			if(!jsonConfig.isNull("phone_dfp_fullpage")) 
        		{
        			appPrefEdits.putString("dfp_fullpage_landscape", jsonConfig.getString("phone_dfp_fullpage"));
        			appPrefEdits.putString("dfp_fullpage_portrait", jsonConfig.getString("phone_dfp_fullpage"));
        		}
    			if(!jsonConfig.isNull("preroll_url_phone")) 
        		{
        			appPrefEdits.putString("preroll_url", jsonConfig.getString("preroll_url_phone"));
        		}
    		}
    	}catch(JSONException e)
		{
		}
    }

    /**
     * Copies the config object into shared preferences through one editor that is applied at the
     * end. A key is written only when it is present and non-null, so keys missing from this config
     * keep the values from earlier runs. A JSONException stops the copying at that point, but the
     * timeline cleanup, the push tags and the apply below still run.
     */
    private void parseConfig(JSONObject jsonconfig)
    {
        // Stays false unless a non-null timeline is seen, including when an exception ends parsing
        // before that key is reached.
        boolean timelineFound = false;
        SharedPreferences prefs = mContext.getSharedPreferences("WHIZ_APP_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor appPrefEdits = prefs.edit();

        try {

   		 	if(!jsonconfig.isNull("featured_story_height")) {
                appPrefEdits.putInt("featured_story_height", jsonconfig.getInt("featured_story_height"));
            }
   		 	if(!jsonconfig.isNull("publication_wsm_name")) {
                appPrefEdits.putString("publication_wsm_name", jsonconfig.getString("publication_wsm_name"));
            }
   		 	if(!jsonconfig.isNull("publisher_website")) {
                appPrefEdits.putString("publisher_website", jsonconfig.getString("publisher_website"));
            }
   		 	// Both a missing value and an empty string fall back to the app name resource.
   		 	if(!jsonconfig.isNull("paper_name") && jsonconfig.getString("paper_name").length() > 0) {
                appPrefEdits.putString("paper_name", jsonconfig.getString("paper_name"));
            }
   		 	else {
                // Just set the paper name to the app name if none is specified in the config.
                appPrefEdits.putString("paper_name", mContext.getString(R.string.appName));
            }
   		 	if(!jsonconfig.isNull("isay_email")) {
                appPrefEdits.putString("isay_email", jsonconfig.getString("isay_email"));
            }
   		 	if(!jsonconfig.isNull("about_text")) {
                appPrefEdits.putString("about_text", jsonconfig.getString("about_text"));
            }
   		 	if(!jsonconfig.isNull("timezone")) {
                appPrefEdits.putString("timezone", jsonconfig.getString("timezone"));
            }
   		 	if(!jsonconfig.isNull("copyright")) {
                appPrefEdits.putString("copyright", jsonconfig.getString("copyright"));
            }
   		 	if(!jsonconfig.isNull("twitter_handle")) {
                appPrefEdits.putString("twitter_handle", jsonconfig.getString("twitter_handle"));
            }
   		 	if(!jsonconfig.isNull("flurry_key_android")) {
                appPrefEdits.putString("flurry_key_android", jsonconfig.getString("flurry_key_android"));
            }
   		    if(!jsonconfig.isNull("google_analytics_key_android")) {
                appPrefEdits.putString("google_analytics_key_android", jsonconfig.getString("google_analytics_key_android"));
            }
   		   	if(!jsonconfig.isNull("google_analytics_key_rollup")) {
                appPrefEdits.putString("google_analytics_key_rollup", jsonconfig.getString("google_analytics_key_rollup"));
            }
   		 	if(!jsonconfig.isNull("feedback_email")) {
                appPrefEdits.putString("feedback_email", jsonconfig.getString("feedback_email"));
            }
   		 	if(!jsonconfig.isNull("terms_conditions_url")) {
                appPrefEdits.putString("terms_conditions_url", jsonconfig.getString("terms_conditions_url"));
            }
   		 	if(!jsonconfig.isNull("privacy_policy_url")) {
                appPrefEdits.putString("privacy_policy_url", jsonconfig.getString("privacy_policy_url"));
            }
   		 	if(!jsonconfig.isNull("forgot_password_url")) {
                appPrefEdits.putString("forgot_password_url", jsonconfig.getString("forgot_password_url"));
            }
   		 	if(!jsonconfig.isNull("login_help_url")) {
                appPrefEdits.putString("login_help_url", jsonconfig.getString("login_help_url"));
            }
   		 	if(!jsonconfig.isNull("faq_url")) {
                appPrefEdits.putString("faq_url", jsonconfig.getString("faq_url"));
            }
   		 	if(!jsonconfig.isNull("offline_mode_enabled")) {
                appPrefEdits.putBoolean("offline_mode_enabled", jsonconfig.getInt("offline_mode_enabled") != 0);
            }
   		 	if(!jsonconfig.isNull("paymeter_config_android")) {
                appPrefEdits.putString("paymeter_config_android", jsonconfig.getString("paymeter_config_android"));
            }
   		 	// parseColor accepts forms such as "#RRGGBB", so "#FF0000" is stored as the int
   		 	// 0xFFFF0000. If getString throws, the color stays 0 and 0 is stored.
   		 	if(!jsonconfig.isNull("ios_colorscheme")) {
    	 		int intColor = 0;
    	 		try {
    	 			intColor = Color.parseColor(jsonconfig.getString("ios_colorscheme"));
		 		}catch(JSONException e) { }
		 		appPrefEdits.putInt("ios_colorscheme", intColor);
	 		}
   		 	else {
                // Default color scheme if none specified in config
                appPrefEdits.putInt("ios_colorscheme", Color.parseColor(mContext.getResources().getString(R.string.defaultColorScheme)));
            }
   		 	if(!jsonconfig.isNull("weather_url")) {
                appPrefEdits.putString("weather_url", jsonconfig.getString("weather_url"));
            }
   		 	if(!jsonconfig.isNull("zipcode")) {
                appPrefEdits.putString("zipcode", jsonconfig.getString("zipcode"));
            }
   		 	if(!jsonconfig.isNull("login_stub_code")) {
                appPrefEdits.putString("login_stub_code", jsonconfig.getString("login_stub_code"));
            }
   		 	if(!jsonconfig.isNull("auth_stub_code")) {
                appPrefEdits.putString("auth_stub_code", jsonconfig.getString("auth_stub_code"));
            }
   		 	if(!jsonconfig.isNull("login_url")) {
                appPrefEdits.putString("login_url", jsonconfig.getString("login_url"));
            }
            // The login value is a string that holds its own JSON object. An empty string removes
            // the stored login keys. Otherwise the type decides which URLs are copied, and other
            // types store only login_type. Any failure, such as a missing nested key, is logged
            // here so the rest of the config still runs, but login_type may already be staged.
            if(!jsonconfig.isNull("login")) {
                try {
                    String s = jsonconfig.getString("login");
                    if (TextUtils.isEmpty(s)) {
                        appPrefEdits.remove("login_type");
                        appPrefEdits.remove("authentication_url");
                        appPrefEdits.remove("authorization_url");
                    } else {
                        JSONObject login = new JSONObject(s);
                        String loginType = login.getString("type");
                        appPrefEdits.putString("login_type", loginType);
                        if (loginType.equals("whiz")) {
                            // A later put on the same key wins, so this nested login_url replaces
                            // the top-level login_url staged a few lines above.
                            appPrefEdits.putString("login_url", login.getString("login_url"));
                        } else if (loginType.equals("piano")) {
                            appPrefEdits.putString("authentication_url", login.getString("authentication_url"));
                            appPrefEdits.putString("authorization_url", login.getString("authorization_url"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
   		 	if(!jsonconfig.isNull("search_url")) {
                appPrefEdits.putString("search_url", jsonconfig.getString("search_url"));
            }
   		 	if(!jsonconfig.isNull("search_product_code")) {
                appPrefEdits.putString("search_product_code", jsonconfig.getString("search_product_code"));
            }
   		 	if(!jsonconfig.isNull("android_inapp_parsing")) {
                appPrefEdits.putBoolean("android_inapp_parsing", jsonconfig.getInt("android_inapp_parsing") != 0);
            }
   		 	if(!jsonconfig.isNull("inapp_params")) {
                appPrefEdits.putString("inapp_params", jsonconfig.getString("inapp_params"));
            }
   	 		if(!jsonconfig.isNull("breakingnews_url")) {
                appPrefEdits.putString("breakingnews_url", jsonconfig.getString("breakingnews_url"));
            }
   	 		if(!jsonconfig.isNull("offline_mode_enabled")) {
                appPrefEdits.putBoolean("offline_mode_enabled", jsonconfig.getInt("offline_mode_enabled") != 0);
            }
   	 		if(!jsonconfig.isNull("live_video_url")) {
                appPrefEdits.putString("live_video_url", jsonconfig.getString("live_video_url"));
            }
   	 		if(!jsonconfig.isNull("alerts_table_url")) {
                appPrefEdits.putString("alerts_table_url", jsonconfig.getString("alerts_table_url"));
            }
   	 		if(!jsonconfig.isNull("live_video_preroll_ad")) {
                appPrefEdits.putString("live_video_preroll_ad", jsonconfig.getString("live_video_preroll_ad"));
            }
   		 	if(!jsonconfig.isNull("breakingnews_product_code")) {
   		 		// Trimmed so stray spaces around the product code don't end up stored.
   		 		appPrefEdits.putString("breakingnews_product_code", jsonconfig.getString("breakingnews_product_code").trim());
   		 	}
   		 	if(!jsonconfig.isNull("timeline")) {
   		 		appPrefEdits.putString("timeline", jsonconfig.getString("timeline"));
   		 		// Marks the timeline as present so the cleanup after the try block is skipped.
   		 		timelineFound = true;
   		 	}
   		 	if(!jsonconfig.isNull("native_ads")) {
   		 		appPrefEdits.putString("native_ads", jsonconfig.getString("native_ads"));
   		 	}
   		 	if(!jsonconfig.isNull("photos_per_ad")){
                appPrefEdits.putInt("photos_per_ad", jsonconfig.getInt("photos_per_ad"));
            }
   		 	if(!jsonconfig.isNull("videos_per_ad")){
                appPrefEdits.putInt("videos_per_ad", jsonconfig.getInt("videos_per_ad"));
            }
   		 	if(!jsonconfig.isNull("video_ad_key")){
                appPrefEdits.putString("video_ad_key", jsonconfig.getString("video_ad_key"));
            }
   		 	if(!jsonconfig.isNull("notification_config")){
                appPrefEdits.putString("notification_config", jsonconfig.getString("notification_config"));
            }
            if(!jsonconfig.isNull("urban_airship")){
                appPrefEdits.putString("urban_airship", jsonconfig.getString("urban_airship"));
            }
            if(!jsonconfig.isNull("dfp_foreground")){
                appPrefEdits.putString("dfp_foreground", jsonconfig.getString("dfp_foreground"));
            }
            if(!jsonconfig.isNull("foreground_time_limit")){
                appPrefEdits.putInt("foreground_time_limit", jsonconfig.getInt("foreground_time_limit"));
            }
            if(!jsonconfig.isNull("publisher_website")){
                appPrefEdits.putString("publisher_website", jsonconfig.getString("publisher_website"));
            }
            if(!jsonconfig.isNull("push_notification")){
                String notification = jsonconfig.getString("push_notification");
                // The topic list goes to FCMTopicManager before the same raw string is stored.
                FCMTopicManager.processNewTopics(notification);
                appPrefEdits.putString("push_notification", notification);
            }
            // In both branches the banner ad code and the full-page ad code are read with
            // getString. A missing key throws here, which skips the remaining ad keys and
            // parseConfigDFPAds, while everything staged before still gets applied.
            if(isTablet) 
            {
                String adCode = jsonconfig.getString("ipad_banner_adcode");
            	String adPath = null;
            	if(adCode != null && adCode.length() > 0) 
            	{
                    // When a banner processor is installed it rewrites the ad HTML before it is
                    // written to bannerAd.html, and the processed code is what gets stored.
                    if (MFApp.bannerAdProcessor != null)
                        adCode = MFApp.bannerAdProcessor.execute(adCode);
            		adPath = Utils.createFile(mContext, "bannerAd.html", adCode);
            	}
            	appPrefEdits.putString("banner_adcode", adCode);
            	// For an empty ad code the path is null, and a null put on a SharedPreferences
            	// editor removes the key, so any old banner file path is cleared.
            	appPrefEdits.putString("banner_ad_path", adPath);
		 		if(!jsonconfig.isNull("ipad_banner_height")) {
		 	  		appPrefEdits.putInt("banner_ad_height", jsonconfig.getInt("ipad_banner_height"));
    		 	}
		 	 	if(!jsonconfig.isNull("ipad_banner_width")) {
		 	 		appPrefEdits.putInt("banner_ad_width", jsonconfig.getInt("ipad_banner_width"));
		 	 	}
		 		if(!jsonconfig.isNull("ipad_fullpage_landscape_adcode")) 
		 		{
		 			String fullPageAdCode = jsonconfig.getString("ipad_fullpage_landscape_adcode");
		 			String fullPageAdPath = "";
		 			// An empty code stores an empty path rather than null, so the key stays but
		 			// points to no file.
		 			if(!TextUtils.isEmpty(fullPageAdCode)) {
                        String processedAd = MFApp.interstitialAdProcessor != null ? MFApp.interstitialAdProcessor.execute(fullPageAdCode) : fullPageAdCode;
                        fullPageAdPath = Utils.createFile(mContext, "fullPageAdLandscape.html", processedAd);
		 			}
		 			// Despite the key name, the value stored is the path of the written HTML file,
		 			// not the ad code itself.
		 			appPrefEdits.putString("fullpage_landscape_adcode", fullPageAdPath);
		 		}
		 		if(!jsonconfig.isNull("ipad_fullpage_landscape_height")) {
		 			appPrefEdits.putInt("fullpage_landscape_height", jsonconfig.getInt("ipad_fullpage_landscape_height"));
    		 	}
		 	 	if(!jsonconfig.isNull("ipad_fullpage_landscape_width")) {
                    appPrefEdits.putInt("fullpage_landscape_width", jsonconfig.getInt("ipad_fullpage_landscape_width"));
		 	 	}
		 		if(!jsonconfig.isNull("ipad_fullpage_portrait_adcode")) 
		 		{
		 			String fullPageAdCode = jsonconfig.getString("ipad_fullpage_portrait_adcode");
		 			String fullPageAdPath = "";
		 			if(!TextUtils.isEmpty(fullPageAdCode)) {
                        String processedAd = MFApp.interstitialAdProcessor != null ? MFApp.interstitialAdProcessor.execute(fullPageAdCode) : fullPageAdCode;
                        fullPageAdPath = Utils.createFile(mContext, "fullPageAdPortrait.html", processedAd);
		 			}
		 			appPrefEdits.putString("fullpage_portrait_adcode", fullPageAdPath);
		 		}
		 		if(!jsonconfig.isNull("ipad_fullpage_portrait_height")) {
		 			appPrefEdits.putInt("fullpage_portrait_height", jsonconfig.getInt("ipad_fullpage_portrait_height"));
    		 	}
		 	 	if(!jsonconfig.isNull("ipad_fullpage_portrait_width")) {
                    appPrefEdits.putInt("fullpage_portrait_width", jsonconfig.getInt("ipad_fullpage_portrait_width"));
		 	 	}
            }
            else 
            {
                String adCode = jsonconfig.getString("common_cat_banner_adcode");
                String adPath = null;
                if(adCode != null && adCode.length() > 0) 
                {
                    if (MFApp.bannerAdProcessor != null)
                        adCode = MFApp.bannerAdProcessor.execute(adCode);
                    // Phones use the common category banner but the same file name and pref keys
                    // as tablets, so readers don't need to know the device type.
                    adPath = Utils.createFile(mContext, "bannerAd.html", adCode);
                }
		 		appPrefEdits.putString("banner_adcode", adCode);
		 		appPrefEdits.putString("banner_ad_path", adPath);
		 	 	if(!jsonconfig.isNull("common_cat_banner_ad_width")) {
		 	 		appPrefEdits.putInt("banner_ad_width", jsonconfig.getInt("common_cat_banner_ad_width"));
		 	 	}
		 		if(!jsonconfig.isNull("common_cat_banner_ad_height")) {
		 			appPrefEdits.putInt("banner_ad_height", jsonconfig.getInt("common_cat_banner_ad_height"));
    		 	}
		 		// One fullpage_width and one fullpage_height are copied into both orientation
		 		// keys; for example a width of 320 sets fullpage_landscape_width and
		 		// fullpage_portrait_width to 320.
		 		if(!jsonconfig.isNull("fullpage_width")) {
		 			appPrefEdits.putInt("fullpage_landscape_width", jsonconfig.getInt("fullpage_width"));
            	}
		 	 	if(!jsonconfig.isNull("fullpage_width")) {
                    appPrefEdits.putInt("fullpage_portrait_width", jsonconfig.getInt("fullpage_width"));
		 	 	}
		 		if(!jsonconfig.isNull("fullpage_height")) {
		 			appPrefEdits.putInt("fullpage_landscape_height", jsonconfig.getInt("fullpage_height"));
            	}
		 	 	if(!jsonconfig.isNull("fullpage_height")) {
                    appPrefEdits.putInt("fullpage_portrait_height", jsonconfig.getInt("fullpage_height"));
		 	 	}
		 	 	
    			String adCodeAd = jsonconfig.getString("fullpage_adcode");
    			String adPathAd = null;
    			if(adCodeAd != null && !adCodeAd.equals("")) 
    			{
    				String processedAd = MFApp.interstitialAdProcessor != null ? MFApp.interstitialAdProcessor.execute(adCodeAd) : adCodeAd;
    				// Processed like the tablet full-page ads, but written once to fullPageAd.html
    				// and shared by both orientations.
    				adPathAd = Utils.createFile(mContext, "fullPageAd.html", processedAd);
    			}
    			
    			// When fullpage_adcode is empty the path is null, and the null put removes both
    			// orientation keys.
    			appPrefEdits.putString("fullpage_landscape_adcode", adPathAd);
    			appPrefEdits.putString("fullpage_portrait_adcode", adPathAd);
		 	}
   		 	// Runs last inside the try block, so the DFP values are staged after the others and
   		 	// win on any key both steps write.
   		 	parseConfigDFPAds( jsonconfig, appPrefEdits);

        }
        catch (JSONException e) { e.printStackTrace(); }

        // Without a timeline in this config, the stored timeline is deleted and the user's section
        // choices are cleared. This also happens when an exception ended parsing before the
        // timeline key was reached.
        if(!timelineFound)
        {
        	ConfigPrefs.AppPrefs.deletePref("WHIZ_APP_PREFS", "timeline",  mContext);
        	ConfigPrefs.UserPrefs up = new ConfigPrefs.UserPrefs(mContext);
			up.clearUserSections();
        }

        // The push tags come from a resource, not from the server. Because this put comes after
        // the server's notification_config in the same editor, the resource value is the one
        // stored.
        String pushTags = mContext.getResources().getString(R.string.pushTags);
        Utils.log("Read push tags: " + pushTags);
        appPrefEdits.putString("notification_config", pushTags);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        appPrefEdits.apply();

    }

    /**
     * The body must be shaped as {"response":{"config":{...},"categories":[...]}}. The categories
     * array is fetched before parseConfig runs, so a response without categories changes no
     * preferences and returns null. A present config is written even if every category entry turns
     * out invalid.
     */
    public Vector<SectionTable.Section> parseSections(InputStream sections)
    {
    	JSONObject reader = parseJSON(sections);
    	if (reader == null)
    		return null;
    	
    	JSONObject configResponse = null;
    	JSONArray categories = null;
    	try {
			configResponse = reader.getJSONObject("response");
			JSONObject jsonconfig = configResponse.getJSONObject("config");
			categories = configResponse.getJSONArray("categories");
			parseConfig(jsonconfig);
			return parseSectionList(categories);
		} catch (JSONException e){ e.printStackTrace(); }
    	return null;
    }

    /**
     * Returns the raw body as text, or null if it can't be read, and closes the stream.
     */
    public String parseNotification(InputStream inputStream)
    {
        return parseString(inputStream);
    }

    /**
     * Reads an array of media objects into a JSONArray and returns it serialized, such as
     * [{"media":"a.jpg","type":"image"}]. Keys not in the switch are skipped. Values other than
     * caption and duration are read with nextString, so for those keys a value must be a string or
     * a number.
     */
    private String parseMedia(JsonReader reader) throws IOException, JSONException
    {
    	JSONArray mediaList = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
        	reader.beginObject();
        	JSONObject mediaItem = new JSONObject();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                String name = reader.nextName();
                switch(name) {
                    case "media":
                    	mediaItem.put("media", reader.nextString());
                        break;
                    case "thumbnail":
                    	mediaItem.put("thumbnail", reader.nextString());
                        break;
                    case "caption":
                    {
                        try {
                            mediaItem.put("caption", reader.nextString());
                        } catch (Exception e) {
                            // there are no captions, make it an empty string
                            mediaItem.put("caption", "");
                            e.printStackTrace();
                        }
                    }
                    break;
                case "duration":
                    {
                        // A null duration is consumed and left out of the item rather than stored.
                        if(reader.peek() == JsonToken.NULL)
                        {
                            reader.skipValue();
                            continue;
                        }
                        mediaItem.put("duration", reader.nextString());
                    }
                break;
                    case "type":
                    	mediaItem.put("type", reader.nextString());
                        break;
                    case "dfxp":
                    	mediaItem.put("dfxp", reader.nextString());
                        break;
                    case "share_url":
                        mediaItem.put("share_url", reader.nextString());
                        break;
                    default:
                    	reader.skipValue();
                        break;
                }
            }
            // Keep at most 100 media items
            if(mediaList.length() < 100)
            	mediaList.put(mediaItem);
            // Every item is closed with endObject, including items past the cap that are not kept,
            // which leaves the reader at the next array element.
            reader.endObject();
        }
        reader.endArray();
        return mediaList.toString();
    }

    /**
     * A light version of parseContentItem that keeps only icon_uri and skips every other value. It
     * is used when the caller only needs an icon.
     */
    private ContentTable.ContentItem parseFirstImage(JsonReader reader, boolean useSectionId) throws IOException, JSONException
    {
        reader.beginObject();
        ContentTable.ContentItem currentItem = new ContentTable.ContentItem();
        currentItem.setUseOffset(true);
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name)
            {
                case "icon_uri":
                    currentItem.setIconPath(reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return currentItem;
    }

    /**
     * Reads one content object into a ContentItem. A null value is consumed, and for
     * sub_category_id, category_id and paid it sets a default of 0 or false; other null fields
     * stay unset. Keys not listed are skipped, so new server fields don't break parsing.
     */
    private ContentTable.ContentItem parseContentItem(JsonReader reader, boolean useSectionId) throws IOException, JSONException
    {
        reader.beginObject();
        ContentTable.ContentItem currentItem = new ContentTable.ContentItem();
        currentItem.setUseOffset(true);
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                switch (name)
                {
                    case "sub_category_id":
                        currentItem.setSubSectionId(0);
                        break;
                    case "category_id":
                        currentItem.setSectionId(0);
                        break;
                    case "paid":
                        currentItem.setIsPaid(false);
                        break;
                }
                continue;
            }
            switch (name)
            {
                case "id":
                    currentItem.setContentId(reader.nextInt());
                    break;
                case "category_id":
                    if (useSectionId) {
                        currentItem.setSectionId(0);
                    } else {
                        currentItem.setSectionId(reader.nextInt());
                    }
                    break;
                case "sub_category_id":
                    currentItem.setSubSectionId(reader.nextInt());
                    break;
                case "assetid":
                    currentItem.setAssetId(reader.nextString());
                    break;
                case "pub_date":
                {
                    try {
                        // Timestamp.valueOf only accepts the form "yyyy-[m]m-[d]d
                        // hh:mm:ss[.f...]". Any other format is logged and pubDate stays unset,
                        // while the value has already been consumed.
                        Timestamp t = Timestamp.valueOf(reader.nextString());
                        currentItem.setPubDate(t);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "author":
                    currentItem.setAuthor(reader.nextString());
                    break;
                case "type":
                    currentItem.setType(reader.nextString());
                    break;
                case "subtype":
                    currentItem.setSubType(reader.nextString());
                    break;
                case "title":
                    currentItem.setTitle(reader.nextString());
                    break;
                case "description":
                    currentItem.setDescription(reader.nextString());
                    break;
                case "content":
                    currentItem.setContent(reader.nextString());
                    break;
                case "comments_url":
                    currentItem.setCommentsUrl(reader.nextString());
                    break;
                case "media":
                    // The nested media array is stored as a JSON string, and any entries past the
                    // first 100 are dropped.
                    currentItem.setMediaList(parseMedia(reader));
                    break;
                case "icon_uri":
                    currentItem.setIconPath(reader.nextString());
                    break;
                case "caption":
                {
                    try {
                        currentItem.setCaption(reader.nextString());
                    } catch (Exception e) {
                        // there is no caption, make it an empty string
                        currentItem.setCaption("");
                        e.printStackTrace();
                    }
                    break;
                }
                case "uri":
                    currentItem.setUrl(reader.nextString());
                    break;
                case "dfxp":
                    currentItem.setDfxpUrl(reader.nextString());
                    break;
                case "parent_id":
                    currentItem.setParentId(reader.nextInt());
                    break;
                case "sticky":
                    // Any positive number counts as true: 1 and 5 give true, while 0 and negative
                    // values give false. paid is read the same way below.
                    currentItem.setIsSticky(reader.nextInt() > 0);
                    break;
                case "priority":
                    currentItem.setPriority(reader.nextInt());
                    break;
                case "share_url":
                    currentItem.setShareUrl(reader.nextString());
                    break;
                case "paid":
                    currentItem.setIsPaid(reader.nextInt() > 0);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return currentItem;
    }

    /**
     * Expects {"response":{"content":[...]}}. Only the first key of each object is examined, and
     * if it is not the expected name its value is skipped. An empty or unexpected body gives an
     * empty vector.
     */
    private Vector<ContentTable.ContentItem> parseContentList(JsonReader reader, boolean useSectionId, boolean iconOnly) throws IOException, JSONException
    {
        Vector<ContentTable.ContentItem> contents = new Vector<>(0);
        reader.beginObject();
        int articleOffset = 0;
        if (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("response")) {
                reader.beginObject();
                if (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals("content")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // In icon-only mode the first item with a non-empty icon_uri is
                            // returned alone, and items without one are passed over. If none has
                            // an icon, the array runs out and an empty vector comes back. No sort
                            // order is set on this path.
                            if (iconOnly) {
                                ContentTable.ContentItem currentItem = parseFirstImage(reader, useSectionId);
                                if (!TextUtils.isEmpty(currentItem.getIconPath())) {
                                    contents.add(currentItem);
                                    reader.close();
                                    return contents;
                                } else {
                                    continue;
                                }
                            }
                            ContentTable.ContentItem currentItem = parseContentItem(reader, useSectionId);
                            // The sort order is the item's position in the feed, so the first
                            // three items get 0, 1 and 2.
                            currentItem.setSortOrder(articleOffset++);
                            contents.add(currentItem);
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return contents;
    }

    /**
     * Wraps the stream in a UTF-8 JsonReader and returns the parsed items, or null when the
     * encoding or the parse fails. The finally block closes the reader and the stream whatever the
     * outcome.
     */
    public Vector<ContentTable.ContentItem> parseContent(InputStream contentItems, boolean useSectionId, boolean iconOnly)
    {
        // Log entries here use NetworkHelper's class name as their tag.
        Utils.log(NetworkHelper.class.getSimpleName(), "parseContent");
        JsonReader reader;
        try {
            reader = new JsonReader(new InputStreamReader(contentItems, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Utils.log(NetworkHelper.class.getSimpleName(), "UnsupportedEncodingException in parseContentList");
            try {
                contentItems.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // The stream is closed before this early return, since the finally block below is
            // never reached on this path.
            return null;
        }
        try {
            return parseContentList(reader, useSectionId, iconOnly);
        } catch (IOException | JSONException e) {
            Utils.log(NetworkHelper.class.getSimpleName(), "Error in parseContentList");
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                contentItems.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }
}
