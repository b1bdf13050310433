/*
 * Shows the publication name and about text as an ordinary fragment, using the same layout and
 * text pipeline as the dialog version. setupAboutPage loads the about text from
 * ConfigPrefs.AppPrefs as HTML or converted plain text and applies the user's font size. Each
 * constructed instance registers itself in a static field, so removeFragment can pop the back
 * stack while that instance is visible. Close delegates to the activity's back handling, and the
 * logo opens the Webkit activity on the vendor site.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;

public class AboutFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "ABOUT_PAGE_FRAGMENT";
    /**
     * Holds the most recently constructed instance; only the constructor writes it, and nothing
     * here clears it.
     */
    private static AboutFragment mAboutFragment = null;
    private View mParentView = null;

    public AboutFragment(){
        super();
        // Every construction overwrites the static reference, including instances the framework
        // re-creates.
        mAboutFragment = this;
    }

    public static void removeFragment(FragmentManager manager){
        // Pops only when the last-created instance is visible. popBackStackImmediate removes
        // whatever entry is on top, synchronously.
        if(mAboutFragment != null && mAboutFragment.isVisible()){
            manager.popBackStackImmediate();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.about, container, false);
        setupAboutPage();
        return mParentView;
    }

    private void setupAboutPage() {
        TextView closeButton = (TextView) mParentView.findViewById(R.id.close);
        UIUtils.setAppColor(closeButton);

        TextView publicationName = (TextView)mParentView.findViewById(R.id.pubName);
        String paperName = new ConfigPrefs.AppPrefs(getActivity()).getPaperName();
        // A null or empty paper name is shown as blank text.
        publicationName.setText(TextUtils.isEmpty(paperName) ? "" : paperName);

        mParentView.findViewById(R.id.whizLogo).setOnClickListener(this);
        mParentView.findViewById(R.id.close).setOnClickListener(this);

        String htmlData = "";

        boolean isHtml = getResources().getBoolean(R.bool.aboutTextIsHtml);
        if(isHtml)
            htmlData = new ConfigPrefs.AppPrefs(getActivity()).getAboutText();
        else {
            // Each newline and each U+2028 becomes a blank-line break, so "a\nb" becomes "a\n\nb"
            // before Linkify adds link spans.
            String content = new ConfigPrefs.AppPrefs(getActivity()).getAboutText().replaceAll("\n", "\n\n").replaceAll("\u2028", "\n\n");
            SpannableString spanText = new SpannableString(content);
            Linkify.addLinks(spanText, Linkify.ALL);
            htmlData = "<HTML><BODY><P>"+Html.toHtml(spanText)+"</P></BODY></HTML>";
        }

        WebView webView = (WebView)mParentView.findViewById(R.id.aboutText);

        int fontSize = new ConfigPrefs.UserPrefs(getActivity()).getFontSize();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WebSettings webSettings = webView.getSettings();
        // The user's font size applies above 1. Otherwise only a 600x1024 screen at 160 dpi is
        // forced to size 4.
        if (fontSize > 1)
            UIUtils.setWebViewTextSize(webSettings, fontSize);
        else if (displayMetrics.densityDpi == 160 && displayMetrics.heightPixels == 1024 && displayMetrics.widthPixels == 600) {
            //Special case for 600x1024 mdpi screens
            UIUtils.setWebViewTextSize(webSettings, 4);
        }
        String baseUrl = new ConfigPrefs.AppPrefs(getActivity()).getPublisherWebsite();
        // When no publisher website is stored, relative links resolve against the vendor site.
        if (TextUtils.isEmpty(baseUrl))
            baseUrl = "https://www.newsapp-vendor.example";
        webView.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            // Close hands off to the activity's back handling rather than removing this fragment
            // directly.
            getActivity().onBackPressed();
        } else if (id == R.id.whizLogo) {
            Intent intent = new Intent(getActivity(), Webkit.class);
            intent.putExtra("WebKitUrl", "https://www.newsapp-vendor.example");
            intent.putExtra("Title", "");
            // CLEAR_TOP reuses an existing Webkit activity in the task by finishing the activities
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
