/*
 * Shows a small share dialog that lists installed apps from a fixed package allow-list that can
 * handle plain-text ACTION_SEND, then sends the story title and link to the chosen app. The list
 * is built synchronously from PackageManager. An AsyncTask then loads icons into the shared
 * adapter and refreshes it on the UI thread. A tap dismisses the dialog and builds the share
 * intent on a background thread, where the title is cleaned and, for com.twitter.android,
 * shortened along with the link. getSharingChoice must run first because it creates the adapter
 * that the icon task writes to.
 */
package com.calvabex.shareintentutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SharingHelper {

    private final Activity mActivity;
    private final String mShareUrl;
    /**
     * Not final because the share thread overwrites it with the stripped and truncated text, which
     * a later share on the same instance then starts from.
     */
    private String mStoryTitle;
    /**
     * Set by getSharingChoice; LoadIconsTask reads it from its background thread.
     */
    private AppListAdapter mAppListAdapter;

    public SharingHelper(Activity activity, String storyTitle, String shareUrl) {
        mActivity = activity;
        mStoryTitle = storyTitle;
        mShareUrl = shareUrl;
    }

    public void getSharingChoice() {
        try {
            final Dialog choiceDialog = new Dialog(mActivity);
            choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = choiceDialog.getWindow();
            // The dialog is offset down to the bottom of the activity's back view, so the activity
            // must contain R.id.back. A dimAmount of 0 leaves the activity behind undimmed. Any
            // exception in this setup is printed and no dialog is shown.
            int y = mActivity.findViewById(R.id.back).getBottom();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.y = y;
            wlp.dimAmount = 0;
            window.setAttributes(wlp);
            choiceDialog.setContentView(R.layout.custom_sharing_dialog);

            // Get the sharing apps list and populate
            ListView listView = (ListView) choiceDialog.findViewById(R.id.custom_share_list);
            // The list follows the allow-list order, not the order the resolver returns.
            final List<App> appList = loadInstalledApps();

            mAppListAdapter = new AppListAdapter(mActivity);
            mAppListAdapter.setListItems(appList);

            listView.setAdapter(mAppListAdapter);
            // Rows appear first without icons. The task fills them in and refreshes the list in
            // onPostExecute.
            new LoadIconsTask().execute(appList.toArray(new App[appList.size()]));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                    App clickedApp = (App) parentAdapter.getItemAtPosition(position);
                    if (clickedApp.getPackageName().equals("com.twitter.android")) {
                        choiceDialog.dismiss();
                        sendToShareIntent(clickedApp.getPackageName());
                    } else {
                        choiceDialog.dismiss();
                        sendToShareIntent(clickedApp.getPackageName());
                    }
                }
            });
            // show the dialog
            choiceDialog.getWindow().getAttributes().windowAnimations = R.style.GrowDialog;
            choiceDialog.show();
            choiceDialog.setCancelable(true);
            choiceDialog.setCanceledOnTouchOutside(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when any device account's type contains the package string. Returns false when
     * none does or when the lookup throws.
     */
    protected boolean isTwitterLoggedIn() {
        boolean result = false;
        try {
            AccountManager accountManager = AccountManager.get(mActivity);
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                if (account.type.contains("com.twitter.android")) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The whole body runs on this new thread, including the startActivity call. Any failure is
     * printed and nothing is shared.
     */
    protected void sendToShareIntent(final String packageName) {

        // Handle http network connections off of the UI thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    final ConfigPrefs.AppPrefs config = new ConfigPrefs.AppPrefs(mActivity);
                    String paperName = config.getPaperName();

                    // Strip out any html TAGS
                    mStoryTitle = Utils.stripHTMLTags(mStoryTitle);
                    String shortURL = mShareUrl;
                    if (! shortURL.startsWith("http://") && ! shortURL.startsWith("https://") ) {
                        shortURL = "http://" + shortURL;
                    }

                    // The default body has a title block, a link block and a "Sent from" line with
                    // the paper name. For com.twitter.android it is replaced entirely below.
                    String postBody = "Title:\n" + mStoryTitle +
                            "\n\nLink:\n" + shortURL +
                            "\n\n(Sent from " + paperName + ")",
                            twitterHandle;

                    if (packageName.equals("com.twitter.android")) {
                        // Example: a 100-character title becomes its first 80 characters plus
                        // "...", 83 in total. A title of 80 or fewer characters is unchanged, and
                        // because this writes the field, the truncation persists.
                        if (mStoryTitle.length() > 80) {
                            mStoryTitle = mStoryTitle.substring(0, 80) + "...";
                        }
                        twitterHandle = new ConfigPrefs.AppPrefs(mActivity).getTwitterHandle();
                        // A missing handle becomes empty text, which leaves the body ending in a
                        // space.
                        if (twitterHandle == null || twitterHandle.equals("")) {
                            twitterHandle = "";
                        }
                        shortURL = NetworkHelper.createShortUrl(shortURL);
                        postBody = mStoryTitle + " " + shortURL + " " + twitterHandle;

                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // Only these two mail packages get a subject line; every other app gets the
                    // text alone.
                    if (StringUtils.equals(packageName, "com.android.email")
                            || StringUtils.equals(packageName, "com.google.android.gm")) {
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Article from " + paperName);
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, postBody);
                    } else {
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, postBody);
                    }
                    // Targets the chosen package directly, so no system chooser appears.
                    intent.setPackage(packageName);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * For each allowed package, takes the first resolved activity from that package, so an app
     * appears at most once even if it exposes several share activities. Any exception returns null
     * instead of a partial list.
     */
    private List<App> loadInstalledApps() {
        List<App> result = null;
        try {
            result = new ArrayList<>();
            final String[] IMPLICIT_INTENT_SHARE_APPS = {
                    "com.facebook.katana",
                    "com.facebook.lite",
                    "com.twitter.android",
                    "com.google.android.apps.plus",
                    "com.android.email",
                    "com.google.android.gm",
                    "com.android.mms",
                    "com.ideashower.readitlater.pro",
                    "com.instapaper.android",
                    "com.whatsapp",
                    "com.whatsapp.w4b"
            };
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");

            PackageManager packageManager = mActivity.getPackageManager();

            List<ResolveInfo> chooserResolverInfos = packageManager.queryIntentActivities(intent, 0);

            PackageManager pm = mActivity.getPackageManager();

            for (String allowedPackage: IMPLICIT_INTENT_SHARE_APPS) {
                for (ResolveInfo info : chooserResolverInfos) {
                    String packageName = info.activityInfo.packageName;
                    if (allowedPackage.equals(packageName)) {
                        App app = new App();
                        CharSequence title = info.activityInfo.loadLabel(pm);
                        app.setTitle(title.toString());
                        app.setPackageName(packageName);
                        result.add(app);
                        break; // Stop at the first match for this package.
                    }
                }
            }
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up each icon off the UI thread through the package's launch intent. A package with no
     * launch intent, or whose lookup throws, maps to a null icon. The finished map goes to the
     * adapter from the background thread, and onPostExecute then redraws the list on the UI
     * thread.
     */
    private class LoadIconsTask extends AsyncTask<App, Void, Void> {

        @Override
        protected Void doInBackground(App... params) {

            Map<String, Drawable> iconMaps = new HashMap<>();
            PackageManager pm = mActivity.getApplicationContext().getPackageManager();
            for (App app : params) {
                Drawable icon = null;
                String name = app.getPackageName();
                try {
                    Intent intent = pm.getLaunchIntentForPackage(name);
                    if (intent != null) {
                        icon = pm.getActivityIcon(intent);
                    }
                } catch (Exception e) {
                    icon = null;
                    e.printStackTrace();
                }
                iconMaps.put(app.getPackageName(), icon);
            }
            mAppListAdapter.setIcons(iconMaps);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mAppListAdapter.notifyDataSetChanged();

        }
    }
}
