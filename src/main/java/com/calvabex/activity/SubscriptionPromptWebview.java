/*
 * Shows a subscription offer as HTML in a WebView and turns taps on its links into in-app billing
 * purchases or a restore step. The HTML and a restore message come from a JSON config in the app
 * prefs and are edited before loading, according to a per-user restore flag. Link taps are
 * intercepted by URL suffix: cancel closes, buy1m and buy12m launch a purchase through the shared
 * billing helper, and restore runs a timed success dialog. The helper is set up asynchronously in
 * onCreate, receives activity results, and is disposed in onDestroy, and its callbacks stop once
 * it is null. A completed purchase marks the user subscribed in prefs, then either returns
 * RESULT_OK or opens account creation before finishing.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Purchase;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.Utils;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SubscriptionPromptWebview extends MFActivity {
    
    private WebView mWebView;
    // The helper object
    private IabHelper mHelper;
    /**
     * Product ids for the monthly and yearly subscriptions, read from IABConfig in initIAB;
     * purchase SKUs are compared against them to choose the success path.
     */
    private String monthlySubscription;
    private String yearlySubscription;
    /**
     * Offer HTML from the in-app config; disableBuyButtons rewrites it in place, so edits must
     * happen before setupWebview loads it.
     */
    private String mSubscriptionHtml;
    /**
     * Only checked for null: a restore finishes the activity with RESULT_OK only when the starter
     * supplied this extra.
     */
    private Class<?> mCallerActivity;
    /**
     * Copied once from UserPrefs in setupUI; true enables only the restore link, false enables
     * only the buy links.
     */
    private boolean isRestoreSubscription;
    
    /**
     * Text stripped from the HTML when not restoring; replaceAll treats it as a regular
     * expression, not as literal text.
     */
    private String mSubscriptionRestoreMsg;
    
    /**
     * Sent with each purchase flow and handed back through onActivityResult to
     * handleActivityResult, so the helper can recognise its own result.
     */
    static final int RC_REQUEST = 10001; // arbitrary number, but must be unique
                                         // only within the activity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscription_prompt_webview);
       
        // May be null when the extra is absent; that only changes whether a restore closes the
        // activity.
        mCallerActivity = (Class<?>) getIntent().getSerializableExtra("CallerActivity");
        
        // The UI is built first, so the offer is shown even when billing setup fails or no helper
        // is returned.
        setupUI();
        initIAB();
        
        ActionX.logAppSubscription(this);
    }
       
    /**
     * Reads the product ids, then starts the helper's asynchronous setup. A null helper from Utils
     * leaves mHelper null, which makes the buy links and onActivityResult do nothing. Any
     * exception is only printed.
     */
    private void initIAB() {
        try {
            IABConfig config = new IABConfig(this);
            
            monthlySubscription = config.getProductId1M();
            yearlySubscription = config.getProductId1Y();
            
            mHelper = Utils.getIabHelper(getApplicationContext());
            if (mHelper == null)
                return;
            
            mHelper.enableDebugLogging(false);
            
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Utils.log("Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Utils.log("Setup finished.");
                    
                    AppPrefs appPref = new AppPrefs(SubscriptionPromptWebview.this);
                    
                    // On failure only a dialog is shown; mHelper is not cleared here.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Utils.showDialog(SubscriptionPromptWebview.this, appPref.getPaperName(),
                                "Problem setting up in-app billing: " + result, null, "Ok", null, null);
                        return;
                    }
                    
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null)
                        return;
                    
                    Utils.log("Setup successful. Querying inventory.");
                    // Unsupported subscriptions only produce a dialog; the buy links stay active.
                    if (!mHelper.subscriptionsSupported()) {
                        Utils.showDialog(SubscriptionPromptWebview.this, appPref.getPaperName(),
                                "Subscriptions not supported on your device yet. Sorry!", null, "Ok", null, null);
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the JSON is parsed and the HTML edited before setupWebview loads it. Bad JSON
     * or a missing key throws, and the catch then skips setupWebview, leaving mWebView null.
     */
    private void setupUI() {
        try {
            View header = findViewById(R.id.header);
            UIUtils.paintBanner((ImageView)findViewById(R.id.bannerImage), header);
            
            final AppPrefs appPref = new AppPrefs(SubscriptionPromptWebview.this);
            String inAppConfig = appPref.getInAppConfig();
            
            JSONObject jObject = new JSONObject(inAppConfig);
            mSubscriptionHtml = jObject.getString("android_html");
            mSubscriptionRestoreMsg = jObject.getString("android_html_restore_msg");
            
            UserPrefs userPref = new UserPrefs(this);
            isRestoreSubscription = userPref.isRestoreSubscription();
            // Restore mode disables the buttons and keeps the restore message; otherwise the
            // buttons are left as they are and the message is stripped. mWebView is still null
            // here, so no reload happens.
            if (isRestoreSubscription) {
                disableBuyButtons(true, true);
            }
            else {
                disableBuyButtons(false, false); // do not keep the message
            }
            
            setupWebview();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void setupWebview() {
        mWebView = (WebView) findViewById(R.id.subscriptionHtml);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setFocusable(true);
        
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error
                showToast("Error: " + description);
            }
            
            // Every navigation is consumed by returning true, so the page never leaves the offer,
            // and actions are chosen by URL suffix. Example: a link ending in buy12m does not
            // match buy1m, because endsWith compares the last characters, so it reaches the annual
            // branch.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                
                // Closes the prompt without setting a result.
                if (url.endsWith("cancel")) {
                    try {
                        finish();
                    }
                    catch (Exception ex) {
                        // ignored
                    }
                }
                else if (url.endsWith("login")) {
                    
                }
                else if (url.endsWith("restore")
                        && isRestoreSubscription) {
                    // Honoured only in restore mode; otherwise the tap does nothing.
                    restoreSubscription();
                }
                else if (url.endsWith("buy1m")
                        && !isRestoreSubscription) {
                    // Without a helper the tap is ignored. Otherwise the tap is logged to three
                    // analytics sinks before the flow starts, and the outcome arrives through
                    // onActivityResult and mPurchaseFinishedListener.
                    if (mHelper != null) {
                        Utils.log("Launching purchase flow for monthly subscription.");
                        Analytics.logEvent(
                                "Subscription Interaction",
                                "Buy",
                                monthlySubscription);
                        WhizGoogleAnalytics.logEvent(
                                "Subscription Interaction",
                                "Buy",
                                monthlySubscription);
                        ComScoreAnalytics.onLogEvent(
                                "Subscription Interaction",
                                "Buy: " + monthlySubscription);
                        
                        // The empty final argument is the developer payload later passed to
                        // verifyDeveloperPayload.
                        mHelper.launchPurchaseFlow(SubscriptionPromptWebview.this, monthlySubscription, "subs",
                                RC_REQUEST, mPurchaseFinishedListener, "");
                    }
                }
                else if (url.endsWith("buy12m")
                        && !isRestoreSubscription) {
                    if (mHelper != null) {
                        Utils.log("Launching purchase flow for annual subscription.");
                        Analytics.logEvent(
                                "Subscription Interaction",
                                "Buy",
                                yearlySubscription);
                        WhizGoogleAnalytics.logEvent(
                                "Subscription Interaction",
                                "Buy",
                                yearlySubscription);
                        ComScoreAnalytics.onLogEvent(
                                "Subscription Interaction",
                                "Buy: " + yearlySubscription);
                        
                        // Same flow as the monthly branch, using the yearly product id.
                        mHelper.launchPurchaseFlow(SubscriptionPromptWebview.this, yearlySubscription, "subs",
                                RC_REQUEST, mPurchaseFinishedListener, "");
                    }
                }
                
                return true;
            }
        });
        
        // An empty publisher website falls back to a fixed base URL; the base URL is what relative
        // links and assets in the HTML resolve against.
        String publisherWebsite = new AppPrefs(SubscriptionPromptWebview.this).getPublisherWebsite();
        if (TextUtils.isEmpty(publisherWebsite)) {
            publisherWebsite = "https://www.mobile-publisher.example";
        }
        
        String baseUrl = publisherWebsite;
        
        // Loads the edited string rather than a remote page, so any change to the offer has to go
        // through mSubscriptionHtml.
        mWebView.loadDataWithBaseURL(baseUrl, mSubscriptionHtml, "text/html", "utf-8", null);
    }
    
    /**
     * Example: after a purchase, (true, false) turns every class="btnEnabled" into
     * class="btnDisabled" and strips the restore message; in setupUI, (false, false) only strips
     * the message.
     */
    private void disableBuyButtons(boolean replaceButtonClass, boolean keepRestoreMessage) {
        if(replaceButtonClass) {
            mSubscriptionHtml = mSubscriptionHtml.replaceAll("class=\"btnEnabled\"", "class=\"btnDisabled\"");
        }
        if(!keepRestoreMessage) {
            mSubscriptionHtml = mSubscriptionHtml.replaceAll(mSubscriptionRestoreMsg, "");
        }
        // Null during setupUI, because the WebView is created afterwards.
        if(mWebView != null) {
            mWebView.reload();
        }
    }
    
    /**
     * Shows a progress dialog, waits 2000 ms on the WebView's handler, then shows a success dialog
     * that is given the Runnable r, which saves the restored state. No billing query is made on
     * this path.
     */
    private void restoreSubscription() {
        final ProgressDialog progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progress.setMessage("Restoring your subscriptions on this device...");
        progress.setTitle("Restore");
        progress.show();
        
        mWebView.postDelayed(new Runnable() {
            public void run() {
                
                Runnable r = new Runnable() {
                    public void run() {
                        UserPrefs userPref = new UserPrefs(SubscriptionPromptWebview.this);
                        // Marks the user subscribed and clears the restore flag, so the next
                        // prompt shows the buy links.
                        userPref.setSubscribedToFreeContent(true);
                        userPref.setRestoreSubscription(false);
                        Analytics.logEvent(
                                "Subscription Interaction",
                                "Restore",
                                "");
                        WhizGoogleAnalytics.logEvent(
                                "Subscription Interaction",
                                "Restore",
                                "");
                        ComScoreAnalytics.onLogEvent(
                                "Subscription Interaction",
                                "Restore");
                        
                        // Posted to the UI thread because dismissing the dialog and finishing the
                        // activity both touch the UI.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                // Without a caller the progress dialog closes but the activity
                                // stays open.
                                if(mCallerActivity != null) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        });
                    }
                };
                
                final AppPrefs appPref = new AppPrefs(SubscriptionPromptWebview.this);
                // r is handed to the dialog, so the prefs change only when the dialog invokes it.
                Utils.showDialog(SubscriptionPromptWebview.this, appPref.getPaperName(), "Subscription Restored Successfully",
                        null, "Ok", null, r);
            }
        }, 2000);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // very important:
        Utils.log("Destroying helper.");
        // Clearing the field is what the setup and purchase callbacks check in order to stop after
        // the activity is gone.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
    
    // Callback for when a purchase is finished
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after the helper has processed the result forwarded by onActivityResult. It filters
        // out failures and payload rejections, then records a matching subscription and leaves the
        // prompt.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Utils.log("Purchase finished: " + result);
            
            AppPrefs appPref = new AppPrefs(SubscriptionPromptWebview.this);
            
            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;
            
            // Failed or cancelled flows are only logged with the result text; the prompt stays
            // open for another try.
            if (result.isFailure()) {
                Analytics.logEvent(
                        "Subscription Interaction",
                        "Purchase Action",
                        "Failed/Cancelled (" + result + ")");
                WhizGoogleAnalytics.logEvent(
                        "Subscription Interaction",
                        "Purchase Action",
                        "Failed/Cancelled (" + result + ")");
                ComScoreAnalytics.onLogEvent(
                        "Subscription Interaction",
                        "Purchase Action: Failed/Cancelled (" + result + ")");
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                final String pName = appPref.getPaperName();
                Utils.showDialog(SubscriptionPromptWebview.this, pName, "Error purchasing. Authenticity verification failed.",
                        null, "Ok", null, null);
                return;
            }
            
            Utils.log("Purchase successful.");
            
            // A purchase with any other SKU falls through: nothing is logged, saved or closed.
            if (purchase.getSku().equals(monthlySubscription)
                    || purchase.getSku().equals(yearlySubscription)) {
                // bought a subscription
                Utils.log("Subscription purchased.");
                Analytics.logEvent(
                        "Subscription Interaction",
                        "Purchase Action",
                        "Completed");
                WhizGoogleAnalytics.logEvent(
                        "Subscription Interaction",
                        "Purchase Action",
                        "Completed");
                ComScoreAnalytics.onLogEvent(
                        "Subscription Interaction",
                        "Purchase Action: Completed");
                
                // log to ActionX
                try {
                    // The price lookup for the ActionX report sits inside the try, so its failure
                    // cannot stop the subscription from being recorded below.
                    if(purchase.getSku().equals(monthlySubscription)) {
                        ActionX.logMonthlySubscriptionSuccess(SubscriptionPromptWebview.this,
                                mHelper.querySkuPriceDetails(
                                        "subs", monthlySubscription));
                    }
                    else if(purchase.getSku().equals(yearlySubscription)) {
                        ActionX.logYearlySubscriptionSuccess(SubscriptionPromptWebview.this,
                                mHelper.querySkuPriceDetails("subs", yearlySubscription));
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                
                // Repaints the buttons as disabled and strips the restore message while the page
                // may still be visible.
                disableBuyButtons(true, false);
                
                UserPrefs userPref = new UserPrefs(SubscriptionPromptWebview.this);
                userPref.setSubscribedToFreeContent(true);
                
                // When the noLogin resource is true the caller gets RESULT_OK; otherwise account
                // creation is started and the activity finishes without setting a result.
                if (getResources().getBoolean(R.bool.noLogin)) {
                    setResult(RESULT_OK);
                }
                else {
                    Intent loginIntent = new Intent(SubscriptionPromptWebview.this, CreateAccount.class);
                    startActivity(loginIntent);
                }
                
                SubscriptionPromptWebview.this.finish();
            }
        }
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // After onDestroy the helper is null and every result is ignored, including the super
        // call.
        if (mHelper == null)
            return;
        
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Utils.log("onActivityResult handled by IABUtil.");
        }
    }
    
    /**
     * Verifies the developer payload of a purchase. Currently every purchase is accepted.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }
}
