/*
 * Shows the publication's about text in a WebView inside a fixed-size, untitled dialog with a
 * transparent background. onCreateView inflates the layout and setupAboutPage fills it. The about
 * text is used as HTML or converted from plain text, depending on a resource flag, with the user's
 * font size applied. The dialog size comes from dimension resources and is reapplied on resume and
 * on configuration changes. Tapping close dismisses the dialog, and tapping the logo opens the
 * Webkit activity on the vendor site.
 */
package com.calvabex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "ABOUT_DIALOG_FRAGMENT";

    /**
     * Assigned in onCreateView before setupAboutPage runs, because setupAboutPage looks up all its
     * views through it.
     */
    private View mParentView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.about, container, false);
        setupAboutPage();
        return mParentView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog's content view is set, which
        // happens after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume() {
        // Set here because the dialog window exists and is attached by now; the width and height
        // are fixed pixel sizes from dimension resources.
        int width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        getDialog().getWindow().setLayout(width, height);
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are read again because dimension values can differ in the new configuration,
        // for example after rotation.
        int width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        getDialog().getWindow().setLayout(width, height);
        super.onConfigurationChanged(newConfig);
    }

    private void setupAboutPage() {
        ImageView closeButton = (ImageView)mParentView.findViewById(R.id.close);
        UIUtils.setAppColor(closeButton);

        mParentView.findViewById(R.id.whizLogo).setOnClickListener(this);
        mParentView.findViewById(R.id.close).setOnClickListener(this);

        String htmlData = "";
        // The resource flag chooses whether the stored about text is loaded as ready-made HTML or
        // converted from plain text.
        boolean isHtml = getResources().getBoolean(R.bool.aboutTextIsHtml);
        if(isHtml)
            htmlData = new ConfigPrefs.AppPrefs(getActivity()).getAboutText();
        else {
            // Each newline and each U+2028 line separator becomes two newlines, so "a\nb" turns
            // into "a\n\nb" and lines stay visibly separated after HTML conversion.
            String content = new ConfigPrefs.AppPrefs(getActivity()).getAboutText().replaceAll("\n", "\n\n").replaceAll("\u2028", "\n\n");
            SpannableString spanText = new SpannableString(content);
            // Linkify marks web addresses, emails, phone numbers and map addresses as links, which
            // Html.toHtml then writes out as anchors.
            Linkify.addLinks(spanText, Linkify.ALL);
            htmlData = "<HTML><BODY><P>"+Html.toHtml(spanText)+"</P></BODY></HTML>";
        }

        WebView webView = (WebView)mParentView.findViewById(R.id.aboutText);

        int fontSize = new ConfigPrefs.UserPrefs(getActivity()).getFontSize();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WebSettings webSettings = webView.getSettings();
        // A stored font size above 1 wins. Otherwise only a 600x1024 screen at 160 dpi gets size
        // 4, and every other screen keeps the WebView default.
        if (fontSize > 1)
            UIUtils.setWebViewTextSize(webSettings, fontSize);
        else if (displayMetrics.densityDpi == 160 && displayMetrics.heightPixels == 1024 && displayMetrics.widthPixels == 600) {
            //Special case for 600x1024 mdpi screens
            UIUtils.setWebViewTextSize(webSettings, 4);
        }
        String baseUrl = new ConfigPrefs.AppPrefs(getActivity()).getPublisherWebsite();
        // The base URL resolves relative links in the about HTML; when the publisher website is
        // empty, the vendor site is used.
        if (TextUtils.isEmpty(baseUrl))
            baseUrl = "https://www.newsapp-vendor.example";
        webView.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View v) {
        // Both ids were given this listener in setupAboutPage; any other view id does nothing.
        int id = v.getId();
        if (id == R.id.close) {
            dismiss();
        } else if (id == R.id.whizLogo) {
            Intent intent = new Intent(getActivity(), Webkit.class);
            intent.putExtra("WebKitUrl", "https://www.newsapp-vendor.example");
            intent.putExtra("Title", "");
            // With CLEAR_TOP, if a Webkit activity is already in the task, the activities above it
            // are finished instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
