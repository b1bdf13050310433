/*
 * Stores and reads app and user settings in two Android SharedPreferences files. The base class
 * holds a Context and typed get/set helpers that open the named file on each call. Its readers
 * return null, false or 0 when a key is absent. Its writers commit synchronously and return
 * whether the write succeeded. UserPrefs and AppPrefs each bind those helpers to one fixed file
 * name through PREF_ID and expose one accessor pair or getter per fixed key. Because state lives
 * only in the preference files, any number of instances made with contexts of the same app see the
 * same values.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvabex.mflib_common.R;

import org.json.JSONArray;

/**
 * Shared preferences manager utility classes. They also acts as 
 * a convenience classes to cache and retrieve the details pertaining to
 * publication as well as user setting for later use.
 * 
 */
public class ConfigPrefs {
	
	/**
	 * Context through which every instance helper opens its preferences file. It must be non-null
	 * before any get or set call, since each helper calls getSharedPreferences on it.
	 */
	protected Context mContext = null;
	

	/**
	 * Shared Preference manager for user specific details
	 * All the fetch and cache operation should happen 
	 * through this utility class
	 * 
	 */
	public static class UserPrefs extends ConfigPrefs {
		
		/**
		 * Name of the preferences file holding every UserPrefs key. It is kept apart from
		 * AppPrefs.PREF_ID, so equal key names in the two classes do not collide. Renaming it
		 * would leave values already stored under the old name unreachable.
		 */
		public final static String PREF_ID = "WHIZ_USER_PREFS";

		public UserPrefs(Context context){
			super(context);
		}
		
		/**
		 * Reads the stored JSON text and parses it into a fresh array. A missing or empty value
		 * returns null. Unparsable text also returns null after printing the stack trace, so
		 * callers cannot tell absent data from corrupt data.
		 */
		public JSONArray getNotificationTopicsUserPrefs() {		
			String userTopicsString = getString(PREF_ID, "USER_TOPICS");
			try {
				if (TextUtils.isEmpty(userTopicsString)) {
					return null;
				} else {
					return new JSONArray(userTopicsString);
				}
			} catch (Exception e) {
				 e.printStackTrace();
			}
			return null;				
		}
		
		/**
		 * A null array removes the key instead of storing text, so a later read returns null. A
		 * non-null array is saved as its JSON text, for example ["sports","news"]. The removal
		 * goes through the static deletePref with the context from MFApp rather than mContext, and
		 * it is applied asynchronously, while the store path commits synchronously.
		 */
		public void setNotificationTopicsUserPrefs(JSONArray arrayTopics) {
			if (arrayTopics == null){
				ConfigPrefs.deletePref(PREF_ID, "USER_TOPICS", MFApp.getMFAppContext());
			}else{
				setString(PREF_ID, "USER_TOPICS", arrayTopics.toString());
			}
		}
		
		
		/**
		 * Returns 0 when no timestamp has been stored yet. A value of 0 therefore also means never
		 * set.
		 */
		public long getLastModified() {
			return getLong(PREF_ID, "LAST_MODIFIED");
		}

		public boolean setLastModified(long lastModified) {
			return setLong(PREF_ID, "LAST_MODIFIED", lastModified);
		}
		
		public int getLastModifiedVersion(){
			return getInt(PREF_ID, "LAST_MODIFIED_VERSION");
		}
		
		public boolean setLastModifiedVersion(int lastModifiedVersion){
			return setInt(PREF_ID, "LAST_MODIFIED_VERSION", lastModifiedVersion);
		}
		
		/**
		 * Returns false both when the flag was never written and when it was written as false.
		 */
		public boolean isCacheAvilable() {
			return getBoolean(PREF_ID, "IS_CACHE_AVAILABLE");
		}

		public void setCacheAvilable(boolean isCacheAvilable) {
			setBoolean(PREF_ID, "IS_CACHE_AVAILABLE", isCacheAvilable);
		}		

		public String getUserName() {
			return getString(PREF_ID, "USER_NAME");
		}

		public void setUserName(String userName) {
			setString(PREF_ID, "USER_NAME", userName);
		}
		
		public String getUserPhone() {
			return getString(PREF_ID, "USER_PHONE");
		}

		public void setUserPhone(String userPhone) {
			setString(PREF_ID, "USER_PHONE", userPhone);
		}
		
		public String getUserEmail() {
			return getString(PREF_ID, "USER_EMAIL");
		}

		public void setUserEmail(String userEmail) {
			setString(PREF_ID, "USER_EMAIL", userEmail);
		}

		/**
		 * Returns 0 until a count is first stored.
		 */
		public int getStoryViewCount() {
			return getInt(PREF_ID, "STORY_VIEW_COUNT");
		}
		/**
		 * Overwrites the count rather than adding to it. To record one more view, a caller reads 3
		 * and then writes 4.
		 */
		public void setStoryViewCount(int storyCount) {
			setInt(PREF_ID, "STORY_VIEW_COUNT", storyCount);
		}
		
		public int getVideoViewCount() {
			return getInt(PREF_ID, "VIDEO_PLAY_COUNT");
		}
		public void setVideoViewCount(int videoCount) {
			setInt(PREF_ID, "VIDEO_PLAY_COUNT", videoCount);
		}		

		public int getFreeStoryViewedCount() {
			return getInt(PREF_ID, "FREE_STORY_VIEW_COUNT");
		}
		public void setFreeStoryViewedCount(int count) {
			setInt(PREF_ID, "FREE_STORY_VIEW_COUNT", count);
		}		

		/**
		 * Returns 0 when absent. The month numbering is whatever the caller wrote.
		 */
		public int getLastFreeStoryViewedInMonth() {
			return getInt(PREF_ID, "LAST_FREE_STORY_VIEWED_IN_MONTH");
		}
		public void setLastFreeStoryViewedInMonth(int month) {
			setInt(PREF_ID, "LAST_FREE_STORY_VIEWED_IN_MONTH", month);
		}

		public boolean isLoggedIn(){
			return getBoolean(PREF_ID, "LOGGED_IN");
		}

		public void setLoggedIn(boolean loggedIn){
			setBoolean(PREF_ID, "LOGGED_IN", loggedIn);
		}
		
		public boolean isRestoreSubscription(){
			return getBoolean(PREF_ID, "RESTORE_SUB");
		}
		
		public void setRestoreSubscription(boolean loggedIn){
			setBoolean(PREF_ID, "RESTORE_SUB", loggedIn);
		}
		
		public boolean isSubscribedToFreeContent(){
			return getBoolean(PREF_ID, "SUBSCRIBED_TO_FREE_CONTENT");
		}
		
		public void setSubscribedToFreeContent(boolean isSubcribed){
			setBoolean(PREF_ID, "SUBSCRIBED_TO_FREE_CONTENT", isSubcribed);
		}		
		
		public String getLinkedGoogleAccount(){
			return getString(PREF_ID, "LINKED_GOOGLE_ACCOUNT");
		}
		
		public void setLinkedGoogleAccount(String googleAccoountName){
			setString(PREF_ID, "LINKED_GOOGLE_ACCOUNT", googleAccoountName);
		}		
		
		public String getLoginName(){
			return getString(PREF_ID, "LOGIN_NAME");
		}

		public void setLoginName(String email){
			setString(PREF_ID, "LOGIN_NAME", email);
		}

		public String getPassword(){
			return getString(PREF_ID, "PASSWORD");
		}

		public void setPassword(String password){
			setString(PREF_ID, "PASSWORD", password);
		}
		
		public boolean isLoggedInWithFacebook(){
			return getBoolean(PREF_ID, "LOGGED_IN_WITH_FACEBOOK");
		}

		public void setLoggedInWithFacebook(boolean loggedIn){
			setBoolean(PREF_ID, "LOGGED_IN_WITH_FACEBOOK", loggedIn);
		}

		public String getGigyaAccountInfoJson(){
			return getString(PREF_ID, "GIGYA_ACCOUNT_INFO");
		}

		public void setGigyaAccountInfoJson(String accountInfo){
			setString(PREF_ID, "GIGYA_ACCOUNT_INFO", accountInfo);
		}
		
		public String getGigyaUID(){
			return getString(PREF_ID, "UID");
		}

		public void setGigyaUID(String uid){
			setString(PREF_ID, "UID", uid);
		}		

		public String getGigyaSUID(){
			return getString(PREF_ID, "SUID");
		}

		public void setGigyaSUID(String uid){
			setString(PREF_ID, "SUID", uid);
		}

		/**
		 * The key is lowercase "age". Keys are case-sensitive, so it does not clash with any
		 * upper-case key in this file.
		 */
		public int getGigyaAge(){
			return getInt(PREF_ID, "age");
		}

		public void setGigyaAge(int age){
			setInt(PREF_ID, "age", age);
		}
		
		public String getGigyaGender(){
			return getString(PREF_ID, "gender");
		}

		public void setGigyaGender(String gender){
			setString(PREF_ID, "gender", gender);
		}
		
		public String getGigyaZip(){
			return getString(PREF_ID, "zip");
		}

		public void setGigyaZip(String zip){
			setString(PREF_ID, "zip", zip);
		}

		public String getFacebookLoginName() {
			return getString(PREF_ID, "FACEBOOK_LOGIN_NAME");
		}

		public void setFacebookLoginName(String email) {
			setString(PREF_ID, "FACEBOOK_LOGIN_NAME", email);
		}

		public int getFontSize() {
			return getInt(PREF_ID, "FONT_SIZE");
		}
		
		public void setFontSize(int fontSize) {
			setInt(PREF_ID, "FONT_SIZE", fontSize);
		}

		public String getLastSearchText() {
			return getString(PREF_ID, "SEARCHTEXT");
		}
		
		public void setLastSearchText(String searchText) {
			setString(PREF_ID, "SEARCHTEXT", searchText);
		}

		public int getLastOpenSectionId() {
			return getInt(PREF_ID, "LAST_OPEN_CATEGORY_ID");
    	}

		public void setLastOpenSectionId(int id) {
			setInt(PREF_ID, "LAST_OPEN_CATEGORY_ID", id);
    	}
		
		/**
		 * Returns 0 when no push preference has been stored.
		 */
		public int getUserPrefsForPushNotifications(){
			return getInt(PREF_ID, "PUSH_PREFS_VALUE");
		}
		
		public void setUserPrefsForPushNotifications(int value){
			setInt(PREF_ID, "PUSH_PREFS_VALUE", value);
		}
		
		/**
		 * Integer flag rather than boolean, so callers compare against the ints they wrote. Absent
		 * reads as 0.
		 */
		public int getWhizPushEnabled(){
			return getInt(PREF_ID, "WHIZ_PUSH_ENABLED");
		}
		
		public void setWhizPushEnabled(int value){
			setInt(PREF_ID, "WHIZ_PUSH_ENABLED", value);
		}
		
		public int getWhizPushEnabledFirstTime(){
			return getInt(PREF_ID, "WHIZ_PUSH_ENABLED_FIRST");
		}
		
		public void setWhizPushEnabledFirstTime(int value){
			setInt(PREF_ID, "WHIZ_PUSH_ENABLED_FIRST", value);
		}
		
		public int getWhizPushId(){
			return getInt(PREF_ID, "WHIZ_PUSH_ID");
		}		
		
		public void setWhizPushId(int value){
			setInt(PREF_ID, "WHIZ_PUSH_ID", value);
		}
		
		public int getWhizPushSoundEnabled(){
			return getInt(PREF_ID, "WHIZ_PUSH_SOUND_ENABLED");
		}
		
		public void setWhizPushSoundEnabled(int value){
			setInt(PREF_ID, "WHIZ_PUSH_SOUND_ENABLED", value);
		}
		
		public int getWhizPushVibrationEnabled(){
			return getInt(PREF_ID, "WHIZ_PUSH_VIBRATION_ENABLED");
		}
		
		public void setWhizPushVibrationEnabled(int value){
			setInt(PREF_ID, "WHIZ_PUSH_VIBRATION_ENABLED", value);
		}
		
		public String getPushToken(){
			return getString(PREF_ID, "PUSH_TOKEN");
		}
		
		public void setPushToken(String value){
			setString(PREF_ID, "PUSH_TOKEN", value);
		}
		
		public String getUAChannelID(){
			return getString(PREF_ID, "UA_CHANNEL_ID");
		}
		
		public void setUAChannelID(String value){
			setString(PREF_ID, "UA_CHANNEL_ID", value);
		}		
		
		public String getEnabledNotificationTags(){
			return getString(PREF_ID, "ENABLED_NOTIFICATION_TAGS");
		}
		
		public void setEnabledNotificationTags(String value){
			setString(PREF_ID, "ENABLED_NOTIFICATION_TAGS", value);			
		}

		public String getActionXSession() {
			return getString(PREF_ID, "ACTION_X_SESSION");			
		}
		
		public void setActionXSession(String actionXSession) {
			setString(PREF_ID, "ACTION_X_SESSION", actionXSession);
		}		
		
		public boolean isFirstLaunch() {
			return getBoolean(PREF_ID, "FIRST_LAUNCH");
		}

		public void setIsFirstLaunch(boolean firstLaunch) {
			setBoolean(PREF_ID, "FIRST_LAUNCH", firstLaunch);
		}
		
		public boolean isOffline() {
			return getBoolean(PREF_ID, "OFFLINE");
		}
		
		public void setOffline(boolean offline) {
			 setBoolean(PREF_ID, "OFFLINE", offline);
		}
		
		public String getUserSections(){
			return getString(PREF_ID, "USER_SECTIONS");
		}
		
		/**
		 * Writes the sections and then raises the update flag in two separate commits. A reader
		 * between them could briefly see the new sections with the old flag value. Within this
		 * class, only clearUserSections removes the flag again.
		 */
		public void setUserSections(String userSelectedSections){
			setString(PREF_ID, "USER_SECTIONS", userSelectedSections);
			setBoolean(PREF_ID, "TIMELINE_SECTION_SELECTION_UPDATED", true);
		}
		
		/**
		 * Removes both the sections and the update flag through mContext. Afterwards
		 * getUserSections returns null and hasTimelineSectionSelectionUpdated returns false.
		 */
		public void clearUserSections(){
			deletePref(PREF_ID, "USER_SECTIONS", mContext);
			deletePref(PREF_ID, "TIMELINE_SECTION_SELECTION_UPDATED", mContext);	
		}
		
		/**
		 * True once setUserSections has run since the last clearUserSections. It is false when the
		 * flag was never written.
		 */
		public boolean hasTimelineSectionSelectionUpdated(){
			return getBoolean(PREF_ID, "TIMELINE_SECTION_SELECTION_UPDATED");
		}
		
		public long getTimelineLastUpdated(){
			return getLong(PREF_ID, "TIMELINE_LAST_UPDATED");
		}
		public void setTimelineLastUpdated(long timestamp){
			setLong(PREF_ID, "TIMELINE_LAST_UPDATED", timestamp);
		}
		
		public int getUpdateInterval(){
			return getInt(PREF_ID, "UPDATE_INTERVAL");
		}
		public void setUpdateInterval(int updateInterval){
			setInt(PREF_ID, "UPDATE_INTERVAL", updateInterval);
		}
		
		public String getAccessToken() {
			return getString(PREF_ID, "ACCESS_TOKEN");
		}
		
		public void setAccessToken(String access_token) {
		    setString(PREF_ID, "ACCESS_TOKEN", access_token);
		}
		
		public String getRefreshToken() {
			return getString(PREF_ID, "REFRESH_TOKEN");
		}
		
		public void setRefreshToken(String refresh_token) {
		    setString(PREF_ID, "REFRESH_TOKEN", refresh_token);
		}
		
		public String getUser() {
			return getString(PREF_ID, "USER");
		}
		
		public void setUser(String user) {
		    setString(PREF_ID, "USER", user);
		}
		
		/**
		 * Returns false when the key is absent.
		 */
		public boolean getAuthorisation() {
			return getBoolean(PREF_ID, "AUTHORISATION");

		}
		
		public void setAuthorisation(boolean authorisation) {
			  setBoolean(PREF_ID, "AUTHORISATION", authorisation);

		}
		
		public String getExpiryDate() {
			return getString(PREF_ID, "EXPIRYDATE");

		}
		
		public void setExpiryDate(String expiryDate) {
			 setString(PREF_ID, "EXPIRYDATE", expiryDate);

		}
		
		public String getProductCode() {
			return getString(PREF_ID, "PRODUCTCODE");

		}
		
		public void setProductCode(String productCode) {
			 setString(PREF_ID, "PRODUCTCODE", productCode);
		}
		
		public String getLastSearchedDate() {
			return getString(PREF_ID, "LAST_SEARCHED");

		}
		
		public void  setLastSearchedDate(String lastSearchedDate) {
			 setString(PREF_ID, "LAST_SEARCHED", lastSearchedDate);

		}
		
		public boolean isAutoPlayEnabled(){
   			return getBoolean(PREF_ID,"VDO_AUTO_PLAY");
   		}
		
		public void setAutoPlayEnabled(boolean enabled){
			setBoolean(PREF_ID,"VDO_AUTO_PLAY",enabled);
		}
		
		public boolean isAutoPlayHintShown(){
			return getBoolean(PREF_ID,"VDO_AUTO_PLAY_HINT");
		}
		
		public void setAutoPlayHintShown(boolean show){
			setBoolean(PREF_ID,"VDO_AUTO_PLAY_HINT",show);
		}
		
		/**
		 * Returns an int despite its is- name. It is 0 when absent, so callers test the int values
		 * they stored.
		 */
		public int isAutoPlayMute(){
   			return getInt(PREF_ID,"VDO_AUTO_PLAY_MUTE");
   		}
		
		public void setAutoPlayMute(int autoPlayMute){
			setInt(PREF_ID,"VDO_AUTO_PLAY_MUTE",autoPlayMute);
		}
	}

	/**
	 * Shared Preference manager for publication specific details
	 * All the fetch and cache operation should happen 
	 * through this utility class
	 * 
	 */
	public static class AppPrefs extends ConfigPrefs {
		
		/**
		 * Name of the preferences file holding publication settings, separate from the user file.
		 * Most accessors in AppPrefs only read. The setters it declares cover the live-video
		 * timestamp, the RTSP URL and the two ad times.
		 */
		public final static String PREF_ID = "WHIZ_APP_PREFS";

		public AppPrefs(Context context){
			super(context);
		}

		public String getPushNotificationDetails(){
			return getString(PREF_ID, "push_notification");
		}
		
		public String getVideoAdKey(){
			return getString(PREF_ID, "video_ad_key");
		}
		
		public int getPhotosPerAd(){
			return getInt(PREF_ID,"photos_per_ad");
		}
		
		public String getFullPageAdScriptPathLandscape(){
			return getString(PREF_ID, "fullpage_landscape_adcode");
		}
		
		public String getFullPageAdScriptPathPortrait(){
			return getString(PREF_ID, "fullpage_portrait_adcode");
		}
		
		public int getFullPageAdHeightLandscape(){
			return getInt(PREF_ID, "fullpage_landscape_height");
		}
		
		public int getFullPageAdHeightPortrait(){
			return getInt(PREF_ID, "fullpage_portrait_height");
		}
		
		public int getFullPageAdWidthLandscape(){
			return getInt(PREF_ID, "fullpage_landscape_width");
		}
		
		public int getFullPageAdWidthPortrait(){
			return getInt(PREF_ID, "fullpage_portrait_width");
		}		
		
		public String getBannerAdHTMLPath(){
			return getString(PREF_ID, "banner_ad_path");
		}
		
		public String getBannerAdScript(){
			return getString(PREF_ID,"banner_adcode");
		}
		
		public int getBannerAdWidth(){
			return getInt(PREF_ID, "banner_ad_width");
		}
		
		public int getBannerAdHeight(){
			return getInt(PREF_ID, "banner_ad_height");
		}

		public String getTwitterHandle() {
			return getString(PREF_ID, "twitter_handle");
		}
		
		public String getPaperName() {
			return getString(PREF_ID, "paper_name");
		}

		public String getAboutText() {
			return getString(PREF_ID, "about_text");
		}

		public String getPubWSMName() {
			return getString(PREF_ID, "publication_wsm_name");
		}
		
		public String getPublisherWebsite() {
			return getString(PREF_ID, "publisher_website");
		}
		
		public String getFlurryKey() {
			return getString(PREF_ID, "flurry_key_android");
	    }
		
		public String getFeedbackEmailId() {
			return getString(PREF_ID, "feedback_email");
		}
		
		public String getTermsConditionsUrl() {
			return getString(PREF_ID, "terms_conditions_url");
		}
		
		public String getPrivacyPolicyUrl() {
			return getString(PREF_ID, "privacy_policy_url");
		}

		public String getZipCode() {
			return getString(PREF_ID, "zipcode");
		}
		
		public String getLoginHtml() {
			return getString(PREF_ID, "login_stub_code");
		}

		public String getSubscribeHtml() {
			return getString(PREF_ID, "auth_stub_code");
		}

		public String getWeatherUrl() {
			return getString(PREF_ID, "weather_url");
		}

		/**
		 * A non-empty string resource takes priority over the stored value. If R.string.loginUrl
		 * is empty, the "login_url" entry is read instead, which is null when absent.
		 */
		public String getLoginUrl() {
			String loginUrlPlaceHolder = mContext.getString(R.string.loginUrl);
			if (!TextUtils.isEmpty(loginUrlPlaceHolder)) {
				return loginUrlPlaceHolder;
			}
			return getString(PREF_ID, "login_url");
		}
		public String getLoginType() {
			return getString(PREF_ID, "login_type");
		}

		public String getAuthenticationUrl() {
			return getString(PREF_ID, "authentication_url");
		}

		public String getAuthorizationUrl() {
			return getString(PREF_ID, "authorization_url");
		}

		public String getTimezone() {
			return getString(PREF_ID, "timezone");
		}

		public String getCopyrightText() {
			return getString(PREF_ID, "copyright");
		}

		public String getGoogleAnalyticsKey() {
			return getString(PREF_ID, "google_analytics_key_android");
	    }

		public String getGoogleAnalyticsKeyRollup() {
			return getString(PREF_ID, "google_analytics_key_rollup");
	    }

		public String getIsayEmailId() {
			return getString(PREF_ID, "isay_email");
		}

		public String getIsayTitle() {
			return getString(PREF_ID, "isay_title");
		}

		public String getSearchUrl() {
			return getString(PREF_ID, "search_url");
		}
		
    	public boolean useInAppParsing() {
    		return getBoolean(PREF_ID,"android_inapp_parsing");
    		}		
		
		public String getSearchProductCode() {
			return getString(PREF_ID, "search_product_code");
		}
		
		/**
		 * Priority is the reverse of getLoginUrl. The stored value wins, and the
		 * R.string.payMeterConfig resource is returned only when the stored value is null or
		 * empty.
		 */
		public String getPayMeterConfig(){
			String payMeterConfig = getString(PREF_ID, "paymeter_config_android");
			if(payMeterConfig == null || payMeterConfig.length() == 0){
				return mContext.getString(R.string.payMeterConfig);
			}
			return payMeterConfig;
		}
		
		public int getColorScheme(){
			return getInt(PREF_ID, "ios_colorscheme");
		}

		public boolean useDfpAds(){
			return getBoolean(PREF_ID, "dfp_ads");
		}

		/**
		 * MFApp.isPhone() chooses the key. A phone reads "phone_dfp_banner"; otherwise
		 * "ipad_dfp_banner" is read.
		 */
		public String getDfpBannerAd(){
			if (MFApp.isPhone()) {
				return getString(PREF_ID, "phone_dfp_banner");
			} else {
				return getString(PREF_ID, "ipad_dfp_banner");
			}
		}
		/**
		 * Returns an int, not a boolean, and 0 when absent.
		 */
		public int useArticleAds(){
			return getInt(PREF_ID, "article_ads");
		}
		/**
		 * Orientation picks between two keys that both carry the ipad_ prefix. There is no
		 * separate phone variant.
		 */
		public String getArticleBannerAd(boolean isLandscape){
			return isLandscape ?
					getString(PREF_ID, "ipad_dfp_article_landscape") :
						getString(PREF_ID, "ipad_dfp_article_portrait");
		}

		public String getDfpFullPageAdLandscape(){
			return getString(PREF_ID, "dfp_fullpage_landscape");
		}

		public String getDfpFullPageAdPortrait(){
			return getString(PREF_ID, "dfp_fullpage_portrait");
		}

		public String getDfpForegroundAd(){
			return getString(PREF_ID, "dfp_foreground");
		}
		public int getForegroundTimeLimit(){
			return getInt(PREF_ID, "foreground_time_limit");
		}			

		public String getNativeAds(){
			return getString(PREF_ID, "native_ads");
		}

		public String getBannerAds(){
			return getString(PREF_ID, "banner_ads");
		}

		public String getInterstitialAds(){
			return getString(PREF_ID, "interstitial_ads");
		}
		public String getPrerollAdUrl(){
			return getString(PREF_ID, "preroll_url");
		}
		public String getBreakingNewsUrl(){
			return getString(PREF_ID, "breakingnews_url");
		}  
		public boolean isOfflineModeEnabled(){
			return getBoolean(PREF_ID,"offline_mode_enabled");
    		}   
		public String getLiveVideoUrl(){
			return getString(PREF_ID,"live_video_url");
		}
		public String getAlertTableUrl(){
			return getString(PREF_ID,"alerts_table_url");
		}
		public String getLiveVideoPrerollAd(){
			return getString(PREF_ID, "live_video_preroll_ad");
		}
		public long getLiveVideoUpdatedTimestamp(){
			return getLong(PREF_ID, "live_video_timestamp");
		}
		/**
		 * Commits the timestamp synchronously and returns whether the write succeeded.
		 */
		public boolean setLiveVideoUpdatedTimestamp(long timestamp){
			return setLong(PREF_ID, "live_video_timestamp", timestamp);
		}
		public String getLiveVideoRTSPUrl(){
			return getString(PREF_ID,"live_video_rtsp_url");
		}
		public boolean setLiveVideoRTSPUrl(String url){
			return setString(PREF_ID,"live_video_rtsp_url",url);
		}    		
		public String getBreakingNewsProductCode(){
			return getString(PREF_ID,"breakingnews_product_code");
		}      
		public String getTimelineJSONString(){
			return getString(PREF_ID,"timeline");
		}
		public String getForgotPasswordUrl() {
			return getString(PREF_ID, "forgot_password_url");
		}
		public String getLoginHelpUrl(){
			return getString(PREF_ID, "login_help_url");
		}
		public String getFAQUrl() {
			return getString(PREF_ID, "faq_url");
		}
		public String getInAppConfig(){
    		return getString(PREF_ID,"inapp_params");
    	}		
		
		/**
		 * Boxes the primitive read, so the result is never null. An absent value comes back as 0.
		 */
		public Long getAppStartAdTime(){
			return getLong(PREF_ID,"app_start_ad_time");
		}
		
		/**
		 * The Long is unboxed for setLong, so the value must be non-null or a NullPointerException
		 * is thrown.
		 */
		public void setAppStartAdTime(Long value){
			setLong(PREF_ID,"app_start_ad_time",value);
		}
		
		public Long getBgFgAdTime(){
			return getLong(PREF_ID,"bgfg_ad_time");
		}
		
		public void setBgFgAdTime(Long value){
			setLong(PREF_ID,"bgfg_ad_time",value);
		}    			
	}
	
	
	/**
	 * Keeps the given context for all later instance reads and writes. No file is opened here.
	 */
	public ConfigPrefs(Context context) {
		mContext = context;		
	}

	/**
	 * Static, so it works on any file name without an instance. It removes every key in that file
	 * and commits synchronously, returning the commit result.
	 */
	public static boolean clearAllPrefs(String prefName, Context context){		
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		return editor.commit();
	}
	
	/**
	 * Checks contains first, so removing a key that is not there starts no edit. The removal uses
	 * apply, which updates the in-memory copy at once and writes to disk in the background,
	 * returning nothing.
	 */
	public static void deletePref(String prefName, String key, Context context){
		SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if(settings.contains(key)){
			SharedPreferences.Editor mEditor = settings.edit(); 
			mEditor.remove(key);
			mEditor.apply();
		}
	}
	
	/**
	 * Public, unlike the other helpers except setInt. It commits synchronously, blocking until the
	 * file is written and returning true on success. Storing a null value removes the key, so
	 * getString then returns null.
	 */
	public boolean setString(String prefName, String prefId, String value) {
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefId, value);
		return editor.commit();
	}

	/**
	 * Returns null when the key is absent. A key holding a non-string value makes the library
	 * getString throw ClassCastException.
	 */
	protected String getString(String prefName, String prefId) {
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (prefs.contains(prefId)) {
			return prefs.getString(prefId, null);
		}
		return null;
	}
	
	/**
	 * Commits synchronously and returns whether the write succeeded.
	 */
	protected boolean setBoolean(String prefName, String prefId, boolean value){
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(prefId, value);
	    return editor.commit();
	}

	/**
	 * Absent and stored false both return false. Use isSaved to tell them apart.
	 */
	protected boolean getBoolean(String prefName, String prefId) {
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    if (prefs.contains(prefId)) {
	      return prefs.getBoolean(prefId, false);
	    }
	    return false;
	}
	
	/**
	 * Public, so code outside the subclasses can write integer keys into any named file.
	 */
	public boolean setInt(String prefName, String prefId, int value) {
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt(prefId, value);
	    return editor.commit();
	}

	/**
	 * Returns 0 when absent, which cannot be told apart from a stored 0 without isSaved.
	 */
	protected int getInt(String prefName, String prefId) {
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    if (prefs.contains(prefId)) {
	      return prefs.getInt(prefId, 0);
	    }
	    return 0;
	}
	
	/**
	 * Commits synchronously and returns whether the write succeeded.
	 */
	protected boolean setLong(String prefName, String prefId, long value) {
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong(prefId, value);
	    return editor.commit();
	}

	/**
	 * Returns 0 when absent. For timestamps, this reads as never set.
	 */
	protected long getLong(String prefName, String prefId) {
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    if (prefs.contains(prefId)) {
	      return prefs.getLong(prefId, 0);
	    }
	    return 0;
	}	

	/**
	 * Reports only whether the key exists, whatever its type. It is the only helper that separates
	 * a missing key from a stored default.
	 */
	protected boolean isSaved(String prefName, String prefId) {
		SharedPreferences prefs = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return prefs.contains(prefId);
	}
	
}
