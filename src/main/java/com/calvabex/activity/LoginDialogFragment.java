/*
 * Shows a login dialog that signs a user in with a username and password, or through
 * GigyaLoginManager with an extra social-login button when the gigyaApiKey string resource is
 * non-empty. onCreateView picks the layout and builds the prefs, then setupUI wires the clicks and
 * initLoginScreen fills the form from the saved user prefs. A login tap logs out if mIsLoggedIn is
 * set; otherwise a background thread reads the fields and hands them to a login manager, which
 * reports back through onLoginResponseReceived. That callback saves the credentials or shows an
 * error, re-enables the form through enableUI, and may close the dialog, telling any
 * LoginStatusListener whether the login state changed.
 */
package com.calvabex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.analytics.AnalyticsData;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.GigyaLoginManager;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

public class LoginDialogFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener,LoginManager.LoginResponseListener {

	public static final String TAG = "LOGIN_DIALOG_FRAGMENT";
	/**
	 * Callback for whoever opens the dialog; closeDialog passes true after a successful response
	 * that asks to dismiss, and false when the back control is tapped.
	 */
	public interface LoginStatusListener {
		public void onLoginStatusChanged(boolean isLoggedIn);
	}

	private View mParentView = null;
	private ConfigPrefs.UserPrefs mUserPrefs = null;
	private ConfigPrefs.AppPrefs mAppPrefs = null;

	/**
	 * Set from saved prefs in initLoginScreen and by a successful response; while true, the login
	 * button acts as a log-out button.
	 */
	private boolean mIsLoggedIn;
	/**
	 * Optional; closeDialog skips the call when it is null.
	 */
	private LoginStatusListener mLoginStatusListener;

	public void setLoginStatusListener(LoginStatusListener loginStatusListener) {
		mLoginStatusListener = loginStatusListener;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// A non-empty key selects the layout with the social login controls; login() makes the
		// same test to decide which manager handles the credentials.
		String gigyaApiKey = getString(R.string.gigyaApiKey);
		if(gigyaApiKey!=null && gigyaApiKey.length() > 0) {
			mParentView = inflater.inflate(R.layout.login_facebook, container, false);
		} else {
			mParentView = inflater.inflate(R.layout.login, container, false);
		}
		// Phones get a plain white full-screen view, while other devices get a rounded background
		// because onResume sizes the window to a fixed dialog size.
		if(MFApp.isPhone()) {
			mParentView.setBackgroundColor(Color.WHITE);
		} else {
			mParentView.setBackgroundResource(R.drawable.bg_white_rounded_corners);
		}
		// The prefs are built before setupUI and initLoginScreen because initLoginScreen reads
		// both of them.
		mUserPrefs = new ConfigPrefs.UserPrefs(getActivity());
		mAppPrefs = new ConfigPrefs.AppPrefs(getActivity());
		setupUI();
		initLoginScreen();
		return mParentView;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// An outside touch does not cancel the dialog.
		dialog.setCanceledOnTouchOutside(false);
		// The title feature is requested here, before any content is attached, and the window is
		// made transparent so only the root view's white or rounded background shows.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onResume() {
		// Phones fill the screen; other devices get the fixed dialogWidth and dialogHeight
		// dimensions in pixels.
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = ViewGroup.LayoutParams.MATCH_PARENT;
		if(!MFApp.isPhone()) {
			width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
			height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
		}
		getDialog().getWindow().setLayout(width, height);
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-applies the fixed dialog size after a configuration change, without the phone check
		// that onResume makes.
		int width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
		int height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
		getDialog().getWindow().setLayout(width, height);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The listener is told before dismiss() is called.
	 */
	private void closeDialog(boolean loginStatusChanged) {
		if(mLoginStatusListener!=null) {
			mLoginStatusListener.onLoginStatusChanged(loginStatusChanged);
		}
		dismiss();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back) {
			closeDialog(false);
		} else if(id == R.id.login) {
			// Hides the soft keyboard through the password field's window token before the login
			// starts.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null) {
				imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
			}
			login();
		} else if(id == R.id.socialLogin) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null) {
				imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
			}
			((EditText)mParentView.findViewById(R.id.userName)).setText("");
			((EditText)mParentView.findViewById(R.id.password)).setText("");
			// The result of the social login comes back through onLoginResponseReceived with this
			// fragment as the listener.
			facebookLogin();
		} else if(id == R.id.forgotPassword) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");
			// The reset page comes from the app prefs and opens in the Webkit activity.
			loadURL(mAppPrefs.getForgotPasswordUrl(), "Forgot Password");
		}
	}

	/**
	 * Any failure to start the Webkit activity is only printed, so the dialog stays open either
	 * way.
	 */
	public void loadURL(String url, String title) {
		try {
			Intent intent = new Intent(getActivity(), Webkit.class);
			intent.putExtra("WebKitUrl", url);
			intent.putExtra("Title", title);
			// With FLAG_ACTIVITY_CLEAR_TOP, an existing Webkit instance in the task is brought
			// forward and the activities above it are closed, instead of a new instance being
			// stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disables the form and shows the spinner, then starts the GigyaLoginManager social login.
	 */
	public void facebookLogin() {
		enableUI(false);
		GigyaLoginManager.getInstance(getActivity()).loginWithFacebook(this);
	}

	/**
	 * The back view is cast to ImageView on phones and to TextView otherwise, so each layout must
	 * use that view type or the cast throws.
	 */
	public void setupUI() {
		View view = mParentView.findViewById(R.id.back);
		view.setOnClickListener(this);
		if(MFApp.isPhone()) {
			UIUtils.setAppColor((ImageView)view);
		} else {
			UIUtils.setAppColor((TextView)view);
		}
		((Button)mParentView.findViewById(R.id.login)).setOnClickListener(this);
		((Button)mParentView.findViewById(R.id.socialLogin)).setOnClickListener(this);
		(mParentView.findViewById(R.id.forgotPassword)).setOnClickListener(this);
	}

	/**
	 * Prepares the form only when a login URL, or else the authentication URL, exists and the user
	 * is not subscribed to free content; otherwise the fields keep their layout defaults and get
	 * no editor listener.
	 */
	public void initLoginScreen() {
		String loginURL = mAppPrefs.getLoginUrl();
		if(TextUtils.isEmpty(loginURL)){
			loginURL = mAppPrefs.getAuthenticationUrl();
		}
		if(!TextUtils.isEmpty(loginURL) && !mUserPrefs.isSubscribedToFreeContent()) {
			EditText passwordText = (EditText) mParentView.findViewById(R.id.password);
			passwordText.setImeOptions(0x02000000); //EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			passwordText.setOnEditorActionListener(this);
			UIUtils.setEditTextClearButtonListener(passwordText);
			EditText userNameText = (EditText) mParentView.findViewById(R.id.userName);
			userNameText.setImeOptions(0x02000000); //EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			UIUtils.setEditTextClearButtonListener(userNameText);
			String forgotPasswordUrl = mAppPrefs.getForgotPasswordUrl();
			TextView forgotPasswordText = (TextView) mParentView.findViewById(R.id.forgotPassword);
			// Without a reset URL the forgot-password link is hidden.
			if(TextUtils.isEmpty(forgotPasswordUrl)) {
				forgotPasswordText.setVisibility(View.GONE);
			} else {
				forgotPasswordText.setOnClickListener(this);
				UIUtils.setAppColor(forgotPasswordText);
			}
			Button loginButton = (Button) mParentView.findViewById(R.id.login);
			String loginName = "";
			// A password login takes precedence over a social one when both flags are set; either
			// turns the button into Log Out and hides the entry fields.
			if(mUserPrefs.isLoggedIn()) {
				mIsLoggedIn = true;
				loginName = mUserPrefs.getLoginName();
			} else if(mUserPrefs.isLoggedInWithFacebook()) {
				mIsLoggedIn = true;
				loginName = mUserPrefs.getFacebookLoginName();
			}
			if(mIsLoggedIn) {
				loginButton.setText("Log Out");
				(mParentView.findViewById(R.id.userNameLayout)).setVisibility(View.GONE);
				(mParentView.findViewById(R.id.passwordLayout)).setVisibility(View.GONE);
				(mParentView.findViewById(R.id.forgotPassword)).setVisibility(View.GONE);
				(mParentView.findViewById(R.id.socialLoginLayout)).setVisibility(View.GONE);
			} else {
				// Social controls appear only when the API key is configured, and the saved login
				// name is prefilled so a returning user only types the password.
				String gigyaApiKey = getString(R.string.gigyaApiKey);
				if(gigyaApiKey!=null && gigyaApiKey.length() > 0) {
					(mParentView.findViewById(R.id.socialLoginLayout)).setVisibility(View.VISIBLE);
				}
				loginName = mUserPrefs.getLoginName();
				if(loginName!=null) {
					userNameText.setText(loginName);
				}
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
		// IME_NULL covers the Enter key on hardware keyboards, and both actions start the login.
		// true is returned for every action, so the editor never handles one itself.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
			try {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm!=null) {
					imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
				}
				login();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * When logged in it logs out at once on the calling thread; otherwise a worker thread checks
	 * the fields and calls a login manager, whose result comes through onLoginResponseReceived.
	 */
	public void login() {
		if(mIsLoggedIn) {
			logout();
		} else {
			new Thread("login") {
				public void run() {
					try {
						String userName = ((EditText)mParentView.findViewById(R.id.userName)).getText().toString();
						// An empty field shows a toast and ends the thread before the form is
						// disabled, so the user can correct it; the host activity must be an
						// MFFragmentActivity, or the cast throws and the exception is only
						// printed.
						if(userName==null || userName.length()==0) {
							((MFFragmentActivity)getActivity()).showToastOnUiThread("Please enter username.");
							return;
						}
						String password = ((EditText)mParentView.findViewById(R.id.password)).getText().toString();
						if(password==null || password.length()==0) {
							((MFFragmentActivity)getActivity()).showToastOnUiThread("Please enter password.");
							return;
						}
						// enableUI posts its work to the UI thread, so the form can be disabled
						// from this worker thread.
						enableUI(false);
						String gigyaApiKey = getString(R.string.gigyaApiKey);
						if(gigyaApiKey!=null && gigyaApiKey.length() > 0) {
							GigyaLoginManager.getInstance(getActivity()).login(userName, password, LoginDialogFragment.this);
						} else {
							LoginManager.login(getActivity(), userName, password, LoginDialogFragment.this);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Clears the saved login flags, plus the Gigya session data when that manager is in use, then
	 * logs analytics, restores the entry fields and deletes all rows of ProductsTable. Any
	 * exception is printed and skips the steps after it.
	 */
	private void logout() {
		try {
			mUserPrefs.setLoggedIn(false);
			if(GigyaLoginManager.shouldUseGigyaLoginManager(getActivity().getApplicationContext())) {
				GigyaLoginManager.getInstance(getActivity()).logout();
				mUserPrefs.setLoggedInWithFacebook(false);
				mUserPrefs.setGigyaSUID(null);
				mUserPrefs.setGigyaAccountInfoJson("");
			}
			AnalyticsData.logOut();
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
			((MFFragmentActivity)getActivity()).showToast("Logged out.");
			((Button)mParentView.findViewById(R.id.login)).setText(R.string.login);
			(mParentView.findViewById(R.id.userNameLayout)).setVisibility(View.VISIBLE);
			(mParentView.findViewById(R.id.passwordLayout)).setVisibility(View.VISIBLE);
			(mParentView.findViewById(R.id.forgotPassword)).setVisibility(View.VISIBLE);
			// This is reset near the end, so a failure in an earlier step leaves the button acting
			// as Log Out.
			mIsLoggedIn = false;
			ProductsTable productsTable = new ProductsTable();
			productsTable.deleteAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void enableTextView(TextView tv) {
		tv.setTextColor(Color.BLACK);
		tv.setEnabled(true);
		tv.setClickable(true);
	}

	/**
	 * Prefs are written only on the first success: a social login saves responseMessage as the
	 * login name, and a password login saves the typed username and password. The dialog then
	 * closes with true if dismissDialog is set.
	 */
	@Override
	public void onLoginResponseReceived(boolean isLoginSuccessful, final String responseMessage, boolean isFacebookLogin, boolean dismissDialog) {
		try {
			if(isLoginSuccessful) {
				if(!mIsLoggedIn) {
					mIsLoggedIn = true;
					if(isFacebookLogin) {
						mUserPrefs.setLoggedIn(false);
						mUserPrefs.setLoggedInWithFacebook(true);
						mUserPrefs.setFacebookLoginName(responseMessage);
					} else {
						mUserPrefs.setLoggedIn(true);
						mUserPrefs.setLoggedInWithFacebook(false);
						mUserPrefs.setGigyaSUID(null);
						String userName = ((EditText) mParentView.findViewById(R.id.userName)).getText().toString();
						String password = ((EditText) mParentView.findViewById(R.id.password)).getText().toString();
						mUserPrefs.setLoginName(userName);
						mUserPrefs.setPassword(password);
					}
				}
				if(dismissDialog) {
					closeDialog(true);
				}
			} else {
				// The failure toast is posted to the UI thread because the callback can come from
				// a worker thread; a null responseMessage falls back to the default text.
				if(!mIsLoggedIn) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							enableUI(true);
							String errorMessage = responseMessage!=null?responseMessage:"Incorrect username/password. Please try again.";
							Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block re-enables the form on every failure, even when the toast was
			// skipped or an exception was thrown, while a success leaves it disabled.
			if(!isLoginSuccessful) {
				enableUI(true);
			}
		}
	}

	/**
	 * true enables the fields and buttons and hides the spinner; false disables them and shows it.
	 * The work is posted to the UI thread so that worker threads and callbacks can call this.
	 */
	public void enableUI(final boolean bLock) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				(mParentView.findViewById(R.id.userName)).setEnabled(bLock);
				(mParentView.findViewById(R.id.password)).setEnabled(bLock);
				(mParentView.findViewById(R.id.login)).setEnabled(bLock);
				(mParentView.findViewById(R.id.socialLogin)).setEnabled(bLock);
				(mParentView.findViewById(R.id.busyIcon)).setVisibility(bLock?View.INVISIBLE:View.VISIBLE);
				(mParentView.findViewById(R.id.busyIcon)).bringToFront();
				UIUtils.setAppColor((ProgressBar)(mParentView.findViewById(R.id.busyIcon)));
			}
		});
	}
}
