/*
 * Hosts one WebView whose first page is chosen by intent extras: a credits HTML string, a page
 * loaded with login headers, a provider login page with a callback parameter, any other URL, or an
 * error page when no URL is given. onCreate reads the extras and calls setupWebView, whose chrome
 * and view clients keep the progress bar, refresh button and back/forward tints in step with
 * loading. In login mode, reaching the callback URL stores the tokens from its query; authorise
 * then posts the refresh token on a background thread, and parseJson stores the reply before the
 * activity finishes with a result code. finish opens the section front first when the activity
 * came from a deep link.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.analytics.Analytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic webkit activity to load different urls in a basic wrapper
 */

public class Webkit extends MFActivity implements View.OnClickListener {

    private TextView mTitleView;
    private WebView mWebView;
    private String mTitle;
    private String mUrl;
    /**
     * Result codes passed to setResult; success is set only when parseJson accepts the
     * authorisation reply, and failure is set on every other login outcome.
     */
    public static int RESULT_CODE_SUCCESS = 1;
    public static int RESULT_CODE_FAILURE = 0;
    /**
     * Set from the "WebkitSection" extra; together with a boolean resource it selects the branch
     * in setupWebView that sends login headers with the first page.
     */
    private boolean isWebkitSection;

    /**
     * When set, setupWebView appends callback_url to the first page and shouldOverrideUrlLoading
     * watches for the callback URL.
     */
    private boolean fromLogin = false;
    /**
     * When set, finish launches the section front before the activity closes.
     */
    private boolean fromDeepLink = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();

        setContentView(R.layout.webkit);

        Intent intent = getIntent();
        isWebkitSection = intent.getBooleanExtra("WebkitSection", false);
        fromLogin = intent.getBooleanExtra("FromLogin", false);
        fromDeepLink = intent.getBooleanExtra("fromDeepLink", false);
        
        mUrl = intent.getStringExtra("WebKitUrl");
        // An empty extra becomes null, so setupWebView shows the error page instead of loading an
        // empty URL.
        if (mUrl != null && mUrl.length() == 0) {
            mUrl = null;
        }
        
        mTitle = intent.getStringExtra("Title");
        
        mTitleView = (TextView)findViewById(android.R.id.title);
        // The literal text "null" counts as a missing title, so the view shows empty text;
        // otherwise HTML tags are stripped before display.
        if (mTitle != null && mTitle.length() > 0 && !mTitle.equalsIgnoreCase("null")) {
            mTitle = Utils.stripHTMLTags(mTitle);
            mTitleView.setText(mTitle);
        } else {
            mTitle = "";
            mTitleView.setText("");
        }

        UIUtils.setAppColor((ProgressBar)findViewById(android.R.id.progress));
        UIUtils.setAppColor((ImageButton)findViewById(R.id.refresh));
        UIUtils.setAppColor((ImageView)findViewById(android.R.id.closeButton));
        
        // Must run after setContentView, because it looks up the WebView and the buttons by id.
        setupWebView(mUrl);
    } // met end

    /**
     * Tints each arrow with the app color when WebView history allows that direction, otherwise
     * with a fixed color filter in SRC_ATOP mode; called on every page start and finish.
     */
    private void updateNavButtons() {
        ImageButton bt = (ImageButton)findViewById(R.id.prev);
        if(mWebView.canGoBack()) {
            bt.setColorFilter(MFApp.getAppColor());
        } else {
            bt.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);
        }

        bt = (ImageButton)findViewById(R.id.next);
        if(mWebView.canGoForward()) {
            bt.setColorFilter(MFApp.getAppColor());
        } else {
            bt.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Sets up both clients and the settings once, then picks the first page from the url value and
     * the mode flags.
     */
    private void setupWebView(String url) {
        /*
         * set up the web view with url
         */
        mWebView = (WebView)findViewById(R.id.webkit);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new window is a fresh WebView handed back through the WebViewTransport in
                // resultMsg; returning true tells WebView that a window was supplied.
                final WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Action : Update progress bar
                if(progress == 100) {
                    findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                    findViewById(R.id.refresh).setVisibility(View.VISIBLE);
                } else {
                    findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                    findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
                }
            }

        });

        WebSettings webSettings = mWebView.getSettings();
        // setMixedContentMode exists only from Lollipop on; older releases keep their default
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // JavaScript and DOM storage are on for scripted pages, and wide viewport with overview
        // mode fits the page to the screen width.
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setFocusable(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // History can change at both the start and the end of a load, so the arrows are
                // refreshed at both points.
                updateNavButtons();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateNavButtons();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only the description reaches the user, as a toast; the page is left as WebView
                // shows it.
                showToast("Error: " + description);
            } // met end

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Check if mailto, email intent
                if(url.startsWith("mailto:")) {
                    // If building or starting the email intent throws, the mailto URL falls
                    // through to the loadUrl call below.
                    try {
                        startActivity(Utils.createEmailIntent(url));
                        return true;
                    } catch(Exception e) {
                        //do nothing here
                    }

                } else if (fromLogin && isLoginCallback(url)) {
                    // the query carries the tokens, so it is left out of the log
                    Log.e("URL", android.net.Uri.parse(url).buildUpon().clearQuery().build().toString());
                    String accessToken = android.net.Uri.parse(url).getQueryParameter("access_token");
                    String refreshToken = android.net.Uri.parse(url).getQueryParameter("refresh_token");
                    String userProfileInitialData = android.net.Uri.parse(url).getQueryParameter("user");

                    /*
                    * If Login has been done successfully then both the tokens will not be null
                    * Update the shared pref. with appropriate values
                    * */
                    if(accessToken!=null && refreshToken!=null){
                        ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(Webkit.this);
                        userPrefs.setAccessToken(accessToken);
                        userPrefs.setRefreshToken(refreshToken);
                        userPrefs.setUser(userProfileInitialData);
                        authorise();
                        return true;
                    }
                    else {
                        /*
                        * one of the token is null that means Login failed
                        * inform the parent activity
                        * */
                        setResult(RESULT_CODE_FAILURE);
                        // Returning false lets WebView try the callback URL itself, and the
                        // activity stays open with the failure result already set.
                        return false;
                    }
                }

                // Load url in same webview and enable back button
                mWebView.loadUrl(url);
                final ImageButton bt = (ImageButton)findViewById(R.id.prev);
                bt.setColorFilter(MFApp.getAppColor());

                return true;
            }
        });

        // Finally load the url if not null
        if (url != null) {
            // local url for credits details page
            if(url.equals("__CREDITS__")) {
                // "__CREDITS__" is a marker rather than a URL and means the page is the
                // credits_details string resource.
                String credits_details = getString(R.string.credits_details);
                mWebView.loadData(credits_details, "text/html", "utf-8");
            } else if(isWebkitSection && this.getResources().getBoolean(R.bool.scrippsWebkitHeaders)) {
                HashMap<String, String> extraHeaders = new HashMap<String, String>();

                String isLoggedIn = "false";
                final ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
                // Logged in: the logged-in header is "true" and the username header is always
                // added, while Authorization is added only when both login name and password are
                // non-empty, as Base64 of "name:password" without line wraps. Logged out: only the
                // logged-in header is sent, with "false".
                if(userPrefs.isLoggedIn()) {
                    isLoggedIn = "true";
                    String username = userPrefs.getLoginName();
                    String passwordVal = userPrefs.getPassword();
                    if((!TextUtils.isEmpty(username)) && (!TextUtils.isEmpty(passwordVal))) {
                        String authStr = Base64.encodeToString(String.format("%s:%s", username, passwordVal).getBytes(), Base64.NO_WRAP);
                        extraHeaders.put("Authorization", "Basic "+ authStr);
                    }
                    extraHeaders.put("Whiz-Username", username);
                }
                extraHeaders.put("Whiz-Logged-In", isLoggedIn);

                mWebView.loadUrl(url, extraHeaders);
            } else if(fromLogin) {
                /*
                *  url which opens the login page of the respective provider
                *  Then the provider after accepting the credentials should call back the app with app://....
                *  for this add the callback_url query parameter at the end of the provider login page url
                *
                * */
                Uri Url = Uri.parse(url).buildUpon()
                        .appendQueryParameter("callback_url", "app://www.publisher.example")
                        .build();
                url = Url.toString();
                mWebView.loadUrl(url);
            } else {
                mWebView.loadUrl(url);
            }
        } else {
            // load text as fallback incase something went wrong while loading url
            mWebView.loadData("<html><body><h1>Oops! Something went wrong!</h1>" +
                    "<p>There was some error while loading the requested page.<br/><br/>Please try again after some time...<br/><br/>" +
                    "<b><i>OR</i></b><br/><br/>Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>", "text/html", "utf-8");
        }
        mWebView.clearHistory();
    } // met end

    @Override
    protected void onPause() {
        // Media in the page is paused before super.onPause; onResume resumes the WebView again.
        Utils.pauseWebviewMediaPlayback(mWebView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mWebView != null) mWebView.onResume();
        // Logs a "Webkit" event with the URL on every resume, so coming back from the background
        // counts again.
        Analytics.logEvent("Webkit", mUrl, null);
    } // met end

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    } // met end

    @Override
    public void onBackPressed() {
        // Goes back inside the WebView only when the current history index is above 1; at index 0
        // or 1 the page is blanked and the activity closes. Example: history [A, B] at index 1
        // closes, while [A, B, C] at index 2 goes back to B. Any exception also blanks and closes,
        // and the slide transition runs in every case.
        try {
            if (mWebView.canGoBack()) {
                WebBackForwardList forwardList = mWebView.copyBackForwardList();
                int listIndex = forwardList.getCurrentIndex();
                if(listIndex > 1) {
                    mWebView.goBack();
                } else {
                    // Loading about:blank before leaving stops whatever the current page was
                    // playing or running.
                    mWebView.loadUrl("about:blank");
                    super.onBackPressed();
                }
            } else {
                mWebView.loadUrl("about:blank");
                super.onBackPressed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mWebView.loadUrl("about:blank");
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
    } // met end

    @Override
    public void finish() {
        // Every way of closing, including back, the close button and the end of authorise, passes
        // through here, so a deep-linked session always opens the section front.
        if(fromDeepLink) {
            UIUtils.launchSectionFront(this);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The close button blanks the page, finishes and slides out like back does; the prev and
        // next buttons move only when history allows it.
        if(id == android.R.id.closeButton) {
            mWebView.loadUrl("about:blank");
            finish();
            overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
        } else if(id == R.id.prev) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else if(id == R.id.next) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
        } else if(id == R.id.refresh) {
            // A failing reload is ignored, and the current page stays as it is.
            try {
                mWebView.reload();
            } catch(Exception err) {
                //do nothing here
            }
        }
    } // met end

    /**
     * On a new thread, posts the JSON {"refresh_token": value} to the authorization URL from app
     * prefs, reading the token back from prefs where shouldOverrideUrlLoading just stored it. The
     * whole reply is read, then parseJson picks the result code; every path, exceptions included,
     * finishes the activity, and finally hides the progress again.
     */
    private void authorise() {
        new Thread() {
            public void run() {
                try {
                    // showProgress posts its view changes to the WebView, so they run on the UI
                    // thread even though they are requested from this thread.
                    showProgress(true);
                    ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(Webkit.this);
                    String method = "POST";
                    String authorisationUrl = appPrefs.getAuthorizationUrl();
                    ConfigPrefs.UserPrefs settings = new ConfigPrefs.UserPrefs(Webkit.this);
                    String refreshToken = settings.getRefreshToken();
                    String contType = "application/json";
                    String response = "";
                    URL url = new URL(authorisationUrl);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod(method);
                    urlConn.setRequestProperty("Content-Type", contType);
                    urlConn.setRequestProperty("Accept", "application/json");
                    urlConn.setDoOutput(true);
                    urlConn.setDoInput(true);

                    JSONObject json = new JSONObject();
                    json.put("refresh_token", refreshToken);
                    DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
                    printout.writeBytes(json.toString());
                    printout.flush();
                    printout.close();

                    BufferedReader inputStream = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String temp;

                    while ((temp = inputStream.readLine()) != null) {
                        // Each reply line is joined back with a newline, which leaves JSON parsing
                        // unaffected.
                        sb.append(temp + "\n");
                    }

                    urlConn.disconnect();
                    response = sb.toString();
                    if (parseJson(response)) {
                        setResult(RESULT_CODE_SUCCESS);
                    } else {
                        setResult(RESULT_CODE_FAILURE);
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    setResult(RESULT_CODE_FAILURE);
                    finish();
                } finally {
                    showProgress(false);
                }
            }
        }.start();
    }

    /**
     * Returns true only when "result" is 1 and every field is present; all values are read before
     * any setter runs, so a missing key stores nothing but the false flag. Example:
     * {"result":1,"access_token":"a","refresh_token":"r","response":[{"expire_date":5,"product_code":"p"}]}
     * stores a, r, expiry "5" and p. Any other result value or malformed JSON sets authorisation
     * false, and the callback tokens stay stored.
     */
    private boolean parseJson(String result) {
        ConfigPrefs.UserPrefs settings = new ConfigPrefs.UserPrefs(Webkit.this);
        String access_token = "";
        String refresh_token = "";
        try {
            JSONObject json = new JSONObject(result);
            if (json.getInt("result") == 1) {
                access_token = json.getString("access_token");
                refresh_token = json.getString("refresh_token");
                JSONArray array = json.getJSONArray("response");
                JSONObject response = array.getJSONObject(0);
                long expiryDate = response.getLong("expire_date");
                String product_code = response.getString("product_code");
                settings.setAccessToken(access_token);
                settings.setRefreshToken(refresh_token);
                settings.setAuthorisation(true);
                settings.setExpiryDate(expiryDate + "");
                settings.setProductCode(product_code);
                return true;
            } else {
                settings.setAuthorisation(false);
                return false;
            }

        } catch (Exception e) {
            settings.setAuthorisation(false);
            return false;
        }
    }

    private static boolean isLoginCallback(String url) {
        Uri uri = Uri.parse(url);
        return "app".equalsIgnoreCase(uri.getScheme())
                && "www.publisher.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Posted through the WebView with a 100 ms delay so the change runs on the UI thread;
     * onProgressChanged drives the same spinner and refresh pair, so a later progress update can
     * override it.
     */
    private void showProgress(final boolean show) {
        mWebView.postDelayed(new Runnable() {
            public void run() {
                if (show) {
                    findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                    findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                    findViewById(R.id.refresh).setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }
} // class end
