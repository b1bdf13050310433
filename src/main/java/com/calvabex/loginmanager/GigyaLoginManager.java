/*
 * Signs a user in through the Gigya SDK, either with a login ID and password or with a social
 * provider, and then requests account info to find a subscription ID. One shared instance keeps
 * the pending listener, the social flag, the UID, the display name and the sUID between
 * asynchronous callbacks. Login replies reach onGSResponse, which saves profile fields to user
 * prefs and calls getSUID. The account-info reply then reports success to the listener and, when
 * an sUID is present, starts a second login through LoginManager on a background thread.
 */
package com.calvabex.loginmanager;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.event.GSLoginUIListener;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

public class GigyaLoginManager implements GSResponseListener, GSLoginUIListener{

	private final String METHOD_SOCIAL_LOGIN = "login"; 
	private final String METHOD_LOGIN = "accounts.login";
	private final String METHOD_GET_ACCOUNT_INFO = "accounts.getAccountInfo";
	private final GSAPI mGSApi;
	private final Context mContext;
	/**
	 * Held weakly so that the long-lived singleton does not keep an Activity alive.
	 */
	private WeakReference<Activity> mActivityRef = null;
	/**
	 * Only the latest listener is kept, so starting a new login replaces the one waiting on an
	 * earlier request.
	 */
	private LoginManager.LoginResponseListener mLoginResponseListener = null;
	private static GigyaLoginManager mGigyaLoginManager = null;
	private boolean mIsSocialLogin = false;
	private String mLoggedInUserName = null;
	private String mUID = null;
	private String mSUID = null;
	
	private GigyaLoginManager(Context context, String apikey){
		// The application context is kept because the singleton outlives any single Activity.
		mContext = context.getApplicationContext();
		GSAPI.getInstance().initialize(mContext,apikey);
		GSAPI.getInstance().setLoginBehavior(GSAPI.LoginBehavior.WEBVIEW_DIALOG);
		mGSApi = GSAPI.getInstance();
	}
	
	public static boolean shouldUseGigyaLoginManager(Context context){
		boolean useGigyaLoginManager = false;
		String apikey = context.getString(R.string.gigyaApiKey);
		if(apikey != null && apikey.length() != 0){
			useGigyaLoginManager = true;
		}
		return useGigyaLoginManager;
	}
	
	public static GigyaLoginManager getInstance(Context context){
		// When the key string is empty, no instance is created and null is returned, so callers
		// should check shouldUseGigyaLoginManager first.
		if(mGigyaLoginManager == null){
			String apikey = context.getString(R.string.gigyaApiKey);
			if(apikey != null && apikey.length() > 0){
				mGigyaLoginManager = new GigyaLoginManager(context, apikey);
			}
		}
		// Each call made with an Activity replaces the stored reference, so loginWithFacebook uses
		// the Activity passed most recently.
		if(mGigyaLoginManager != null && context instanceof Activity){
			mGigyaLoginManager.mActivityRef = new WeakReference<Activity>((Activity) context);
		}
		return mGigyaLoginManager;
 	}
	
	public  void login(String loginName,String password,LoginManager.LoginResponseListener loginResponseListener )  {
		try {
			mLoginResponseListener = loginResponseListener;
			mIsSocialLogin = false;
			// Cleared so that a name from an earlier login is not reported for this one.
			mLoggedInUserName = null;
			GSObject gsParams = new GSObject();
			gsParams.put("loginID", loginName);
			gsParams.put("password", password);
			mGSApi.sendRequest(METHOD_LOGIN, gsParams, true, this, null);
		}catch(Exception e){
			e.printStackTrace();
			notifyLoginResponse(false, null);
		}
		
	}
	
	public  void loginWithFacebook(LoginManager.LoginResponseListener loginResponseListener )  {
		try {
			mLoginResponseListener = loginResponseListener;
			mIsSocialLogin = true;
			mLoggedInUserName = null;
			GSObject gsParams = new GSObject();
			gsParams.put("provider", "facebook");
			// getCurrentActivity returns null if no Activity was passed to getInstance or if it
			// has been garbage collected.
			mGSApi.login(getCurrentActivity(), gsParams, this, null);
		}catch(Exception e){
			e.printStackTrace();
			notifyLoginResponse(false, null);
		}
		
	}
	
	public void showSocialLoginUI(LoginManager.LoginResponseListener loginResponseListener){
		try {
			mLoginResponseListener = loginResponseListener;
			mIsSocialLogin = true;
			String providers =  mContext.getString(R.string.gigyaSocialProviders);
			GSObject params = new GSObject();
			params.put("enabledProviders", providers);
			mGSApi.showLoginUI(params, this, null);
		}catch(Exception e){
			e.printStackTrace();
			notifyLoginResponse(false, null);
		}
	}
	
	private Activity getCurrentActivity(){
		return mActivityRef != null ? mActivityRef.get() : null;
	}
	
	public void logout(){
		try {
			mGSApi.logout();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean isSessionValid(){
		try {
			return mGSApi.getSession().isValid();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	private void getSUID(){
		try {
			GSObject gsParams = new GSObject();
			gsParams.put("UID", mUID);
			mGSApi.sendRequest(METHOD_GET_ACCOUNT_INFO, gsParams, true, this ,null); 
		}catch(Exception e){
			e.printStackTrace();
			// The login itself has already succeeded by this point, so a failure to send the
			// request is still reported as success, with no name.
			notifyLoginResponse(true, null);
		}
	}
	
	private void loginWithSUID(){
		new Thread() {
			public void run() {
				// Passes the sUID and an empty string to LoginManager.login with the same
				// listener, so the listener can get a second callback from that call.
				LoginManager.login(mContext, mSUID, "", mLoginResponseListener);
			}

		}.start();
	}
	
	
	@Override
	public void onGSResponse(String method, GSResponse response, Object context) {
		final GSObject gsObject = response.getData();
		// Both the social and the password login replies take this branch.
		if(METHOD_SOCIAL_LOGIN.equals(method) || METHOD_LOGIN.equals(method)){
			try {
				mUID = gsObject.getString("UID");
				final ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(mContext);
				userPrefs.setGigyaUID(mUID);
				if(gsObject.containsKey("age")){
					userPrefs.setGigyaAge(gsObject.getInt("age"));
				}
				if(gsObject.containsKey("gender")){
					userPrefs.setGigyaGender(gsObject.getString("gender"));
				}
				if(gsObject.containsKey("zip")){
					userPrefs.setGigyaZip(gsObject.getString("zip"));
				}
				// The display name is chosen in order from nickname, then top-level firstName,
				// then profile.firstName, and stays null if none is present.
				if(gsObject.containsKey("nickname")){
					mLoggedInUserName = gsObject.getString("nickname");
				}else if(gsObject.containsKey("firstName")){
					mLoggedInUserName = gsObject.getString("firstName");
				}else if(gsObject.containsKey("profile")){
					GSObject profile = gsObject.getObject("profile");
					if(profile.containsKey("firstName")){
						mLoggedInUserName = profile.getString("firstName");
					}
				}
				
				// Must follow the assignment of mUID, because getSUID sends that UID.
				getSUID();
			}catch(Exception e){
				// Any exception in this branch lands here, such as a reply with no UID. Error code
				// 200001 is reported as "Login cancelled", and every other failure is reported
				// with a null description.
				final String errorDescription = response.getErrorCode() == 200001 ? "Login cancelled" : null;
				if(errorDescription == null){
					e.printStackTrace();
				}
				notifyLoginResponse(false, errorDescription);
			}
		}else if(METHOD_GET_ACCOUNT_INFO.equals(method)){
			try {
				ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(mContext);
				// The full reply JSON is stored before the "data" object is parsed, so it is saved
				// even if parsing fails below.
				userPrefs.setGigyaAccountInfoJson(gsObject.toJsonString());
				GSObject gsObject1 = gsObject.getObject("data");
				// For example, data {"sUID":"x"} stores "x", notifies success and logs in again.
				// Without that key, the no-subscription callback is sent instead.
				if(gsObject1.containsKey("sUID")){
					mSUID = gsObject1.getString("sUID");
					userPrefs.setGigyaSUID(mSUID);
					// Runs synchronously before the thread starts, so the listener gets this
					// callback before any callback from loginWithSUID.
					notifyLoginResponse(true, mLoggedInUserName);
					loginWithSUID();
				}else {
					notifyLoginResponseForNoSubscription(mLoggedInUserName);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures such as a missing "data" object are still reported as a success without
				// the no-subscription flag.
				notifyLoginResponse(true, mLoggedInUserName);
			}
		}
		
	}

	@Override
	public void onClose(boolean arg0, Object arg1) {
	}

	@Override
	public void onError(GSResponse arg0, Object arg1) {
	}

	@Override
	public void onLoad(Object arg0) {
	}

	@Override
	public void onLogin(String provider, GSObject loginResult, Object arg2) {
		try {
			mLoggedInUserName = null;
			if(provider.equals("facebook")){
					GSObject gsObject =  new GSObject();
					gsObject.put("provider", "facebook");
					mGSApi.login(getCurrentActivity(), gsObject, this, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void notifyLoginResponse(boolean loginSuccessful, String loggedInText){
		if(mLoginResponseListener != null){
			// The final false means a subscription was found or was not checked.
			mLoginResponseListener.onLoginResponseReceived(loginSuccessful, loggedInText, mIsSocialLogin, false);
		}
	}
	
    /**
     * Same as notifyLoginResponse, except success is fixed to true and the no-subscription flag is
     * set.
     */
    private void notifyLoginResponseForNoSubscription(String loggedInText){
		if(mLoginResponseListener != null){
			mLoginResponseListener.onLoginResponseReceived(true, loggedInText, 
			                                               mIsSocialLogin, true);
		}
	}
}
