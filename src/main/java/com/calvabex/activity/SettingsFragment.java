/*
 * Builds the settings screen: font-size slider, refresh-interval field, video auto-play options,
 * login and logout, subscription buttons, notification entry and links to help pages, about,
 * feedback and policies. onCreateView inflates the layout once and caches it in root_view, then
 * calls setupUI and initLoginState to hide rows and set the login text from AppPrefs and
 * UserPrefs. onResume then re-checks the subscription and linked-account state each time the
 * screen shows. Login results come back through onLoginResponseReceived, onLoginStatusChanged or
 * onActivityResult, and each one rewrites the same loginPrompt, login button and subscription
 * buttons that logout resets.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsData;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.GigyaLoginManager;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

/**
 * Acts as its own listener for clicks, the font seek bar, the interval text field, focus changes
 * and both login callback styles, so each of these is handled by a method of this class.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, LoginManager.LoginResponseListener, SeekBar.OnSeekBarChangeListener, TextWatcher, View.OnFocusChangeListener, LoginDialogFragment.LoginStatusListener {
    public static final String TAG = "SETTINGS_FRAGMENT";
    /**
     * Request codes passed to startActivityForResult by sendEmail; onActivityResult shows the
     * "sent" toast only for these two codes.
     */
    private final int REQ_CODE_SEND_FEEDBACK = 1;
    private final int REQ_CODE_SEND_REQUEST_SUPPORT = 2;
    /**
     * Class object taken from the hosting activity's intent extra "CallerActivity" in
     * onCreateView.
     */
    private Class<?> mCallerActivity;
    EditText editText = null;
    /**
     * True once any login path has succeeded; login() uses it to decide between logging out and
     * opening a login UI, and logout() clears it.
     */
    private boolean mIsLoggedIn;
    private SettingsFragment mSettingsFragment = null;
    private UserPrefs mUserPrefs = null;
    private AppPrefs mAppPrefs = null;
    /**
     * Cached inflated layout; every other method looks up its views through it, so none of them
     * may run before onCreateView.
     */
    private View root_view = null;
    private SeekBar seekBar = null;
    /**
     * Request code for the web login started from login(); onActivityResult does not compare
     * against it and relies on the result code instead.
     */
    private static int REQUEST_CODE = 3;

    public SettingsFragment() {
        mSettingsFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the fragment returns from the back stack with root_view already set, the cached
        // view is returned and none of the setup below runs again, so listeners are not added
        // twice.
        if (root_view == null) {
            root_view = inflater.inflate(R.layout.settings, container, false);

            editText = (EditText) root_view.findViewById(R.id.refrershCnt);
            seekBar = (SeekBar) root_view.findViewById(R.id.seekBar);

            mUserPrefs = new UserPrefs(getActivity());
            mAppPrefs = new AppPrefs(getActivity());

            // Read the font size from user prefs and set to progress bar.
            int currentFontSize = mUserPrefs.getFontSize();
            // A stored size of zero or less counts as unset; the resource default is then saved so
            // later reads get a real value.
            if (currentFontSize <= 0) {
                currentFontSize = getActivity().getResources().getInteger(R.integer.defaultFont);

                // Update the font size in User Prefs.
                mUserPrefs.setFontSize(currentFontSize);
            }

            // Maps font size to slider steps of 20 starting at 80: size 120 gives (120 - 80) / 20
            // = 2. Integer division drops remainders, so a stored 130 also shows as step 2. The
            // listener is attached after this call, so setting the initial progress does not write
            // the size back.
            seekBar.setProgress((currentFontSize - 80) / 20);
            seekBar.setOnSeekBarChangeListener(this);

            // Set the update interval.
            int interval = mUserPrefs.getUpdateInterval();

            // Same unset rule as the font size: zero or below falls back to the resource default,
            // which is stored.
            if (interval <= 0) {
                // Set the default update interval.
                interval = getActivity().getResources().getInteger(R.integer.updateInterval);

                // Update the interval in User Prefs.
                mUserPrefs.setUpdateInterval(interval);
            }
            // The listeners are attached after setText so the initial value does not trigger
            // onTextChanged and rewrite the preference.
            editText.setText("" + interval);
            editText.addTextChangedListener(this);
            editText.setOnFocusChangeListener(this);

            final CheckBox chkAutoPlayVideo = ((CheckBox) root_view.findViewById(R.id.chkAutoPlayVdo));
            final CheckBox chkAutoPlayMute = ((CheckBox) root_view.findViewById(R.id.chkAutoPlayMute));

            //If auto play requested in config file, show the auto play settings
            if (getResources().getBoolean(R.bool.videoAutoPlay)) {
                //AutoPlay
                boolean isDone = mUserPrefs.isAutoPlayHintShown();
                boolean autoPlay = mUserPrefs.isAutoPlayEnabled();
                boolean autoPlayDefault = getResources().getBoolean(R.bool.videoAutoPlayDefaultON);
                // Before the user has ever toggled auto-play the box follows the configured
                // default; afterwards only the stored flag counts. Example: hint not shown,
                // default on, stored false gives checked; hint shown, stored false gives
                // unchecked.
                chkAutoPlayVideo.setChecked((!isDone && autoPlayDefault) || autoPlay);

                chkAutoPlayVideo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mUserPrefs.setAutoPlayEnabled(isChecked);
                        if (!mUserPrefs.isAutoPlayHintShown())
                            mUserPrefs.setAutoPlayHintShown(true);

                        SettingsFragment.this.root_view.findViewById(R.id.chkAutoPlayMute).setEnabled(isChecked);
                        // Turning auto-play off also clears and stores mute as 0, so the mute box
                        // cannot stay on while disabled.
                        if (!isChecked) {
                            mUserPrefs.setAutoPlayMute(0);
                            chkAutoPlayMute.setChecked(false);
                        }
                    }
                });

                //AutoPlayMute
                int isAutoPlayMuteDB = mUserPrefs.isAutoPlayMute();
                int isAutoPlayMuteDefault = getResources().getInteger(R.integer.unset);
                // A stored value equal to the unset resource means the user never chose; the
                // configured default mute is shown instead. That default is not written back until
                // the mute box is toggled.
                if (isAutoPlayMuteDB == isAutoPlayMuteDefault) {
                    if (getResources().getBoolean(R.bool.videoAutoPlayDefaultMute))
                        isAutoPlayMuteDB = getResources().getInteger(R.integer.enabled);
                    else
                        isAutoPlayMuteDB = getResources().getInteger(R.integer.disabled);
                }
                // The box is checked only when the resolved value equals the enabled resource
                // value.
                chkAutoPlayMute.setChecked(isAutoPlayMuteDB == getResources().getInteger(R.integer.enabled));

                chkAutoPlayMute.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mUserPrefs.setAutoPlayMute(isChecked ? getResources().getInteger(R.integer.enabled) : getResources().getInteger(R.integer.disabled));
                    }
                });

                // Mute is only meaningful with auto-play on, so it starts disabled when auto-play
                // is off.
                if (!chkAutoPlayVideo.isChecked())
                    chkAutoPlayMute.setEnabled(false);
            } else {
                // With auto-play turned off in configuration the whole auto-play block is hidden
                // and no listeners are attached.
                root_view.findViewById(R.id.autoPlaySettings).setVisibility(View.GONE);
            }

            mCallerActivity = (Class<?>) getActivity().getIntent().getSerializableExtra("CallerActivity");

            // setupUI and initLoginState read mAppPrefs and mUserPrefs, so they must run after
            // those are created above.
            setupUI();
            initLoginState();

            // Set the event listeners.

            root_view.findViewById(R.id.login).setOnClickListener(this);
            root_view.findViewById(R.id.aboutApp).setOnClickListener(this);
            root_view.findViewById(R.id.feedback).setOnClickListener(this);
            root_view.findViewById(R.id.terms).setOnClickListener(this);
            root_view.findViewById(R.id.privacyPolicy).setOnClickListener(this);
            root_view.findViewById(R.id.credits).setOnClickListener(this);
            root_view.findViewById(R.id.pushNotification).setOnClickListener(this);
            root_view.findViewById(R.id.loginHelp).setOnClickListener(this);
            root_view.findViewById(R.id.faq).setOnClickListener(this);
            root_view.findViewById(R.id.buySubButton).setOnClickListener(this);
            root_view.findViewById(R.id.restoreSubButton).setOnClickListener(this);
            root_view.findViewById(R.id.linkSubToAccButton).setOnClickListener(this);
        }

        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Preferences are re-created on every resume so changes made in other screens, such as a
        // purchase or linked account, are read fresh.
        mUserPrefs = new UserPrefs(getActivity());
        mAppPrefs = new AppPrefs(getActivity());

        boolean noLogin = getResources().getBoolean(R.bool.noLogin);
        if (noLogin) {
            root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
        }
        // For a subscribed user, buy and restore are greyed out and login is hidden; the link
        // button is offered only when a device Google account exists and differs from the linked
        // one. Example: device account set, linked account empty, gives link enabled; both equal
        // gives link disabled.
        if (mUserPrefs.isSubscribedToFreeContent()) {
            disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
            disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
            root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
            if (!noLogin) {
                String googleaccName = Utils.getPrimaryGoogleAccount(getActivity());
                String linkedGoogleAcc = mUserPrefs.getLinkedGoogleAccount();

                if (TextUtils.isEmpty(googleaccName)) {
                    // With no Google account on the device any stored link is cleared, since there
                    // is nothing to compare it with.
                    mUserPrefs.setLinkedGoogleAccount(null);
                    disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
                } else {
                    if (TextUtils.isEmpty(linkedGoogleAcc))
                        enableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
                    else if (googleaccName.equals(linkedGoogleAcc))
                        disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
                    else
                        enableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));

                }
            }
        } else {
            // Users without a subscription have nothing to link, so the link button is greyed out.
            if (!noLogin)
                disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
        }
    }

    /**
     * Hides each optional row whose configured email or URL is null or empty, and sets the initial
     * enabled state of the subscription buttons. Any exception is printed and the remaining setup
     * steps are skipped.
     */
    public void setupUI() {
        try {

            final TextView txtAboutApp = (TextView) root_view.findViewById(R.id.aboutApp);
            txtAboutApp.setText("About " + mAppPrefs.getPaperName());
            // Semi-transparent grey highlight shown while the about row is pressed.
            txtAboutApp.setHighlightColor(0x66808080);
            txtAboutApp.setOnClickListener(this);

            String emailId = mAppPrefs.getFeedbackEmailId();
            if (null == emailId || emailId.length() == 0) {
                root_view.findViewById(R.id.feedback).setVisibility(View.GONE);
            }

            String termsAndCondUrl = mAppPrefs.getTermsConditionsUrl();
            if (null == termsAndCondUrl || termsAndCondUrl.length() == 0) {
                root_view.findViewById(R.id.terms).setVisibility(View.GONE);
            }

            String privacyPolicyUrl = mAppPrefs.getPrivacyPolicyUrl();
            if (null == privacyPolicyUrl || privacyPolicyUrl.length() == 0) {
                root_view.findViewById(R.id.privacyPolicy).setVisibility(View.GONE);
            }

            String helpUrl = mAppPrefs.getLoginHelpUrl();
            if (null == helpUrl || helpUrl.length() == 0) {
                root_view.findViewById(R.id.loginHelp).setVisibility(View.GONE);
            }

            String faqUrl = mAppPrefs.getFAQUrl();
            if (null == faqUrl || faqUrl.length() == 0) {
                root_view.findViewById(R.id.faq).setVisibility(View.GONE);
            }

            // Without in-app purchase the whole subscription section and its divider are hidden.
            if (!IABConfig.useIAP(getActivity())) {
                root_view.findViewById(R.id.subItemsLayout).setVisibility(View.GONE);
                root_view.findViewById(R.id.subsText).setVisibility(View.GONE);
                root_view.findViewById(R.id.dividerSubscription).setVisibility(View.GONE);
            }

            // Buy and restore are mutually exclusive: a pending restore greys out buy, otherwise
            // restore is greyed out.
            if (mUserPrefs.isRestoreSubscription())
                disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
            else
                disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));

            // Second independent check. Example: not restoring and not subscribed leaves buy
            // enabled and greys out restore and link.
            if (mUserPrefs.isSubscribedToFreeContent())
                disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
            else
                disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));

            //Notifications settings
            if (Utils.shallUsePush(getActivity())) {
                root_view.findViewById(R.id.pushNotification).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.applicationSettings).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.dividerApp).setVisibility(View.VISIBLE);
            } else {
                root_view.findViewById(R.id.pushNotification).setVisibility(View.GONE);
                root_view.findViewById(R.id.applicationSettings).setVisibility(View.GONE);
                root_view.findViewById(R.id.dividerApp).setVisibility(View.GONE);
            }

            final TextView appName = (TextView) root_view.findViewById(R.id.appName);
            appName.setText(getResources().getString(R.string.appName));

            final TextView versionNo = (TextView) root_view.findViewById(R.id.versionNo);
            versionNo.setText("Version " + getResources().getString(R.string.appVersionString));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the login block and sets its prompt and button text from stored state. This
     * method only sets mIsLoggedIn to true; clearing it is left to logout.
     */
    public void initLoginState() {

        boolean noLogin = getResources().getBoolean(R.bool.noLogin);
        if (noLogin)
            root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);

        // Hide the login layout if needed.
        String authenticationUrl = mAppPrefs.getLoginUrl();
        // The login URL takes priority; the authentication URL is the fallback when it is empty.
        if (TextUtils.isEmpty(authenticationUrl))
            authenticationUrl = mAppPrefs.getAuthenticationUrl();

        // Login is hidden when disabled by configuration, when no URL is available at all, or when
        // the user already holds a subscription.
        if (noLogin || TextUtils.isEmpty(authenticationUrl) || mUserPrefs.isSubscribedToFreeContent() == true) {
            root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
        } else {
            root_view.findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);

            // Set the login button text.
            Button loginBtn = (Button) root_view.findViewById(R.id.login);
            String loginName = null;
            // Three stored login kinds are checked in order, plain, then Facebook, then
            // authorisation, and the first that matches supplies the displayed name.
            if (mUserPrefs.isLoggedIn()) {
                mIsLoggedIn = true;
                loginName = mUserPrefs.getLoginName();
            } else if (mUserPrefs.isLoggedInWithFacebook()) {
                mIsLoggedIn = true;
                loginName = mUserPrefs.getFacebookLoginName();
            } else if (mUserPrefs.getAuthorisation()) {
                mIsLoggedIn = true;
                loginName = mUserPrefs.getUser();
            }

            // A logged-in user cannot buy, restore or link, so all three subscription buttons are
            // greyed out.
            if (mIsLoggedIn) {
                ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + loginName);
                loginBtn.setText("Log Out");
                disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
                disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
                disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
            } else {
                ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
            }
        }
    }

    /**
     * Posts to the UI thread because login callbacks can arrive on other threads.
     */
    public void enableUI(final boolean enable) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Enable / disable user/password fields and login button.
                root_view.findViewById(R.id.userName).setEnabled(enable);
                root_view.findViewById(R.id.password).setEnabled(enable);
                root_view.findViewById(R.id.login).setEnabled(enable);
                root_view.findViewById(R.id.socialLogin).setEnabled(enable);
            }
        });
    }

    /**
     * Acts as a toggle: when logged in the same button logs out. Login type "whiz" and any
     * unrecognised or empty type show the login dialog; only "piano" opens the web login.
     */
    public void login() {
        if (mIsLoggedIn) {
            logout();
        } else {
            AppPrefs appPrefs = new AppPrefs(getActivity());
            if (!TextUtils.isEmpty(appPrefs.getLoginType())  && appPrefs.getLoginType().equalsIgnoreCase("whiz")) {
                LoginDialogFragment loginFragment = new LoginDialogFragment();
                loginFragment.setLoginStatusListener(SettingsFragment.this);
                loginFragment.show(getFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
            else if (!TextUtils.isEmpty(appPrefs.getLoginType())  && appPrefs.getLoginType().equalsIgnoreCase("piano")) {
                // The web login reports back through onActivityResult, which treats
                // Webkit.RESULT_CODE_SUCCESS as a successful login.
                Intent intent = new Intent(getActivity(), Webkit.class);
                intent.putExtra("WebKitUrl", appPrefs.getAuthenticationUrl());
                intent.putExtra("Title", "Login");
                intent.putExtra("WebkitSection", true);
                intent.putExtra("FromLogin", true);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Sets the shared static flag on MFFragmentActivity before starting the web login
                // activity.
                MFFragmentActivity.leaveCalled = true;
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                LoginDialogFragment loginFragment = new LoginDialogFragment();
                loginFragment.setLoginStatusListener(SettingsFragment.this);
                loginFragment.show(getFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
        }
    }

    /**
     * Clears every stored login kind, logs the analytics logout, resets the login UI and deletes
     * all product rows. Gigya and authorisation data are cleared only when those are in use. Any
     * exception is printed and the remaining steps are skipped.
     */
    private void logout() {

        try {

            // Clear the saved userprefs.
            mUserPrefs.setLoggedIn(false);
            //Log out from Gigya and update user prefs
            if (GigyaLoginManager.shouldUseGigyaLoginManager(getActivity().getApplicationContext())) {
                GigyaLoginManager loginManager = GigyaLoginManager.getInstance(getActivity());
                loginManager.logout();
                mUserPrefs.setLoggedInWithFacebook(false);
                mUserPrefs.setGigyaSUID(null);
                mUserPrefs.setGigyaAccountInfoJson("");
            }
            // Token, user, expiry and product code are wiped only for an authorised login, so
            // other login kinds leave them untouched.
            if (mUserPrefs.getAuthorisation()) {
                mUserPrefs.setAuthorisation(false);
                mUserPrefs.setAccessToken("");
                mUserPrefs.setRefreshToken("");
                mUserPrefs.setUser("");
                mUserPrefs.setExpiryDate("");
                mUserPrefs.setProductCode("");
            }

            // log out from Analytics
            AnalyticsData.logOut();
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");

            // Show toast.
            ((MFFragmentActivity) getActivity()).showToast("Logged out.");

            // Update the UI.
            ((Button) root_view.findViewById(R.id.login)).setText(R.string.login);
            // Re-enables exactly one subscription button: buy when neither subscribed nor
            // restoring, otherwise link when subscribed, otherwise restore.
            if (!mUserPrefs.isSubscribedToFreeContent() && !mUserPrefs.isRestoreSubscription())
                enableTextView((TextView) root_view.findViewById(R.id.buySubButton));
            else if (mUserPrefs.isSubscribedToFreeContent())
                enableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
            else if (mUserPrefs.isRestoreSubscription())
                enableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));

            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
            mIsLoggedIn = false;

            //Delete all entries in products table
            (new ProductsTable()).deleteAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the keyboard first, using the interval field's window token, then dispatches on the
     * clicked view id. Each branch except login and restore logs a "Settings" analytics selection
     * before acting.
     */
    public void onClick(View v) {
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        int id = v.getId();
        if (id == R.id.login) {

            login();

        } else if (id == R.id.aboutApp) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");

            // Phones push the about page as a back-stack fragment inside settingsFragment; other
            // devices show it as a dialog.
            if (MFApp.isPhone()) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.addToBackStack("ABOUT_PAGE_FRAGMENT");
                AboutFragment aboutFragment = new AboutFragment();
                transaction.add(R.id.settingsFragment, aboutFragment).commit();
            } else {
                AboutDialogFragment aboutFragment = new AboutDialogFragment();
                aboutFragment.show(getFragmentManager(), "ABOUT_DIALOG_FRAGMENT");
            }

        } else if (id == R.id.feedback) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Feedback");

            sendEmail(mAppPrefs.getFeedbackEmailId(), REQ_CODE_SEND_FEEDBACK);

        } else if (id == R.id.terms) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Terms and Conditions");

            loadURL(mAppPrefs.getTermsConditionsUrl(), "Terms & Conditions");

        } else if (id == R.id.privacyPolicy) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Privacy Policy");

            loadURL(mAppPrefs.getPrivacyPolicyUrl(), "Privacy Policy");

        } else if (id == R.id.credits) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Credits");
            // The placeholder string is passed unchanged as the Webkit URL with the title
            // "Licenses".
            loadURL("__CREDITS__", "Licenses");

        } else if (id == R.id.pushNotification) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Notifications");

            // The in-app notification screen is used with the Whiz FCM setup or below Android O;
            // otherwise the system notification settings are opened.
            if (Utils.shallUseWhizFCM(MFApp.getMFAppContext()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.addToBackStack("NOTIFICATION_SETTINGS_FRAGMENT");
                NotificationSettings notificationSettings = new NotificationSettings();
                transaction.add(R.id.fragment_container, notificationSettings).commit();
            } else {
                Utils.openSystemNotificationSettings(getActivity());
            }

        } else if (id == R.id.loginHelp) {
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login Help");

            loadURL(mAppPrefs.getLoginHelpUrl(), "Login Help");

        } else if (id == R.id.faq) {
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "FAQ");

            loadURL(mAppPrefs.getFAQUrl(), "Frequently Asked Questions");

        } else if (id == R.id.forgotPassword) {
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");

            loadURL(mAppPrefs.getForgotPasswordUrl(), "Forgot Password");

        } else if (id == R.id.buySubButton) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Buy Subscription");

            Intent buySubIntent = new Intent(getActivity(), SubscriptionPromptWebview.class);
            // Passes the current activity class so the subscription screen receives a
            // "CallerActivity" extra as this screen does.
            buySubIntent.putExtra("CallerActivity", getActivity().getClass());
            startActivity(buySubIntent);

        } else if (id == R.id.restoreSubButton) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");

            restoreSubscription();

        } else if (id == R.id.linkSubToAccButton) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Link Subscription");

            Intent intent = new Intent(getActivity(), CreateAccount.class);
            startActivity(intent);

        }
    }

    /**
     * Shows a progress dialog, then after 2000 ms shows a success dialog. The progress dialog
     * stays up until OK is pressed, because only the OK callback dismisses it.
     */
    private void restoreSubscription() {
        //Show progress dialog
        final ProgressDialog progDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        progDialog.setMessage("Restoring your subscriptions on this device...");
        progDialog.setTitle("Restore");
        progDialog.show();

        root_view.findViewById(R.id.restoreSubButton).postDelayed(new Runnable() {

            @Override
            public void run() {

                //Callback for ok button of alert dialog
                Runnable onOkClicked = new Runnable() {

                    @Override
                    public void run() {
                        // Marks the user as subscribed and clears the pending-restore flag, which
                        // is what onResume and setupUI later read.
                        mUserPrefs.setSubscribedToFreeContent(true);
                        mUserPrefs.setRestoreSubscription(false);

                        Analytics.logEvent("Settings", "Selection", "Restore Subscription");
                        WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");

                        // The OK callback may not run on the UI thread, so view changes are posted
                        // back to it.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
                                disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
                                // After restore, buy and restore are greyed out, login is hidden,
                                // and link is offered unless login is disabled by configuration.
                                if (getResources().getBoolean(R.bool.noLogin))
                                    root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
                                else
                                    enableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
                                root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
                                progDialog.dismiss();
                            }
                        });
                    }
                };

                //Show alert dialog
                Utils.showDialog(getActivity(), mAppPrefs.getPaperName(),
                        "Subscription Restored Successfully",
                        null,
                        "Ok",
                        null,
                        onOkClicked);
            }
        }, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is tested first; the feedback and support toast appears only for the two email
        // request codes. The Webkit success branch does not look at the request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE_SEND_FEEDBACK || requestCode == REQ_CODE_SEND_REQUEST_SUPPORT)
                ((MFFragmentActivity) getActivity()).showToast("Successfully sent the email.");
        } else if (resultCode == Webkit.RESULT_CODE_SUCCESS) {
            // A fresh UserPrefs reads the user name the web login stored.
            UserPrefs prefs = new UserPrefs(getActivity());
            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + prefs.getUser());
            ((Button) root_view.findViewById(R.id.login)).setText("Log Out");

            // Show toast.
            ((MFFragmentActivity) getActivity()).showToast("Login successful.");

            mIsLoggedIn = true;
        }
    }

    /**
     * Opens an email to the given address with a subject of the paper name plus "Feedback" or
     * "Support Request"; any code other than REQ_CODE_SEND_FEEDBACK is treated as support. The
     * body holds app version, OS, device model, Android ID, serial, and the push token and UA
     * channel id when they are set.
     */
    private void sendEmail(String emailAddress, int requestCode) {
        Intent emailIntent2 = new Intent(android.content.Intent.ACTION_SEND);
        try {
            String TokenFB = "";
            String TokenUA = "";

            UserPrefs userPrefs = new UserPrefs(getContext());
            String pushToken = userPrefs.getPushToken();
            // Each token line is added only when non-empty, so an absent token leaves no blank
            // label.
            if (!TextUtils.isEmpty(pushToken))
                TokenFB = "TokenFB: " + pushToken + "\n";

            userPrefs = new UserPrefs(getContext());
            String uaChannelID = userPrefs.getUAChannelID();
            if (!TextUtils.isEmpty(uaChannelID))
                TokenUA = "TokenUA: " + uaChannelID + "\n";


            String info = "*-------------------*\n" +
                    "*Technical Details*\n" +
                    "App build# " + getString(R.string.appVersionString) + "\n" +
                    "OS v " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ");\n" +
                    "Phone Model " + Build.MANUFACTURER + " (" + Build.MODEL + ")\n" +
                    "Android ID: " + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) + "\n" +
                    "Serial: " + Build.SERIAL + "\n" +
                    TokenFB +
                    TokenUA;
            String[] email = {emailAddress};

            String title = requestCode == REQ_CODE_SEND_FEEDBACK ? "Feedback" : "Support Request";

            emailIntent2.putExtra(Intent.EXTRA_EMAIL, email);
            emailIntent2.putExtra(Intent.EXTRA_SUBJECT, mAppPrefs.getPaperName() + " " + title);
            emailIntent2.putExtra(Intent.EXTRA_TEXT, info);
            // The message/rfc822 type limits the target to email-capable apps.
            emailIntent2.setType("message/rfc822");
            startActivityForResult(emailIntent2, requestCode);
        } catch (ActivityNotFoundException ex) {
            // Display chooser
            String title = requestCode == REQ_CODE_SEND_FEEDBACK ? "Submit Feedback" : "Request Support";
            // When no activity directly takes the intent, the same intent is retried through a
            // system chooser with a title that matches the request kind.
            startActivityForResult(Intent.createChooser(emailIntent2, title), requestCode);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the in-app Webkit activity with the URL and title; CLEAR_TOP brings an existing Webkit
     * instance forward instead of stacking another. Failures are only printed.
     */
    public void loadURL(String url, String title) {

        try {
            Intent launchWebView = new Intent(getActivity(), Webkit.class);
            launchWebView.putExtra("WebKitUrl", url);
            launchWebView.putExtra("Title", title);
            launchWebView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchWebView);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Greys out and disables a text view so it stops responding to clicks; enableTextView below
     * reverses all three changes.
     */
    private void disableTextView(TextView tv) {
        tv.setTextColor(Color.GRAY);
        tv.setEnabled(false);
        tv.setClickable(false);
    }

    private void enableTextView(TextView tv) {
        tv.setTextColor(Color.BLACK);
        tv.setEnabled(true);
        tv.setClickable(true);
    }

    /**
     * Handles the login manager's reply. On success while not logged in, stores Facebook or
     * username and password login data and updates the UI. On failure, shows the server message or
     * a default one. Repeat success calls after login do nothing.
     */
    @Override
    public void onLoginResponseReceived(boolean startedSuccessfully, String message,
                                        boolean loggedInWithFacebook, boolean allSuccess) {

        final String userName;

        try {

            if (startedSuccessfully == true) {
                if (!mIsLoggedIn) {
                    mIsLoggedIn = true;

                    final boolean isLoggedInWithFB = loggedInWithFacebook;
                    // For Facebook login the message argument carries the display name, so it
                    // becomes userName; the plain-login flag is cleared so initLoginState picks
                    // the Facebook branch.
                    if (isLoggedInWithFB == true) {
                        mUserPrefs.setLoggedIn(false);

                        mUserPrefs.setLoggedInWithFacebook(true);
                        mUserPrefs.setFacebookLoginName(message); // the user's name is passed as message
                        userName = message;
                    } else {
                        // Plain login reads the name and password still typed into the form and
                        // stores them, clearing the Facebook and Gigya state.
                        mUserPrefs.setLoggedIn(true);
                        mUserPrefs.setLoggedInWithFacebook(false);
                        mUserPrefs.setGigyaSUID(null);

                        // Read the user-name and password fields.
                        EditText loginNameTV = (EditText) root_view.findViewById(R.id.userName);
                        EditText passwordTV = (EditText) root_view.findViewById(R.id.password);
                        userName = loginNameTV.getText().toString();
                        String password = passwordTV.getText().toString();

                        // Store the user-name and password.

                        mUserPrefs.setLoginName(userName);
                        mUserPrefs.setPassword(password);
                    }

                    // Show the logged in name and hide the login fields.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + userName);
                            root_view.findViewById(R.id.userNameLayout).setVisibility(View.GONE);
                            root_view.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
                            root_view.findViewById(R.id.forgotPassword).setVisibility(View.GONE);
                            root_view.findViewById(R.id.socialLoginLayout).setVisibility(View.GONE);
                            ((Button) root_view.findViewById(R.id.login)).setText("Log Out");


                            // Log in to action x
                            ActionX.logCustomerLogin(getActivity(), userName);
                            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login");

                            disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
                            disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
                            disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));

                            // Show toast.
                            ((MFFragmentActivity) getActivity()).showToast("Login successful.");
                        }
                    });
                }

            } else if (mIsLoggedIn == false) {
                //show the error message from the server side, if its passed else show a generic message
                final String msg = (message == null) ? "Incorrect username/password. Please try again."
                        : message;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            // Re-enable the UI once all data is loaded or if API fails.
            if (startedSuccessfully == false || allSuccess)
                enableUI(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Stores every edit of the interval field at once as an integer; an empty field leaves the
     * stored interval unchanged.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (editText != null) {
            String updateInterval = editText.getText().toString();

            if (!TextUtils.isEmpty(updateInterval))
                new UserPrefs(getActivity()).setUpdateInterval(Integer.parseInt(updateInterval));
        }
    }

    /**
     * Inverse of the mapping in onCreateView: step 2 gives 80 + 2 * 20 = 120. The value is read
     * from the bar itself, and every change, by user or code, is saved.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar != null) {
            int fontSize = 80 + seekBar.getProgress() * 20;
            new UserPrefs(getActivity()).setFontSize(fontSize);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Hides the keyboard when an EditText such as the interval field loses focus.
        if (!hasFocus && view instanceof EditText) {
            // Hide the keyboard.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Called by LoginDialogFragment; rebuilds the login block on the UI thread from whatever the
     * dialog stored. The success flag is not used.
     */
    @Override
    public void onLoginStatusChanged(boolean success) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                initLoginState();
            }
        });
    }
}
