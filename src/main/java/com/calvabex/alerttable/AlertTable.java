/*
 * Keeps one shared alert bar, held in a static field. getInstance builds it only when an alert
 * table URL is configured. startAlertBar then starts a Timer whose task runs updateAlertTable,
 * which fetches the alert list on a new thread into the static alertTableList. On the UI thread
 * the list is shown through AlertTableAdapter in a ListView whose height is capped at a
 * resource-defined row count, or GONE is reported to the listener when the list is empty. A tapped
 * row's action URI goes to getSchemeDetails, which routes it by authority to a fragment, a web
 * view, a player, a section or a story.
 */
package com.calvabex.alerttable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calvabex.activity.NotificationSettings;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.Webkit;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AlertTable {
	/**
	 * Receives View.GONE from show and from an update that fetched an empty list; the first
	 * argument is always the static shared instance.
	 */
	public interface OnVisibilityChangedListener {
		public void onVisibilityChanged(AlertTable alertTable, int visibility);
	}

	/**
	 * Last fetched alerts. updateAlertTable replaces the whole list on each fetch, and updateUI
	 * redisplays it without fetching.
	 */
	static ArrayList<AlertTableItem> alertTableList = new ArrayList<AlertTableItem>();
	private static int ALERT_TABLE_MAX_ITEMS = 4;
	/**
	 * Optional; each call site checks it for null before notifying.
	 */
	protected OnVisibilityChangedListener onVisibilityChangedListener;
	protected static final int UPDATE_INTERVAL = 120000; // 2 minutes between alert table updates
	protected final Activity parent;
	/**
	 * Id of the alert bar view, looked up in parent each time the bar is shown, hidden or raised;
	 * show also requires that view's parent to be a ViewGroup.
	 */
	protected final int alertTableResId;
	protected boolean isVisible = false;
	/**
	 * Set only by hide. While it is true, update and updateUI return without acting, and
	 * updateAlertTable skips its interval check.
	 */
	protected boolean isClosedByUser = false;
	/**
	 * Starts true; startAlertBar clears it and stopAlertTable sets it again.
	 */
	private boolean isStopped = true;
	/**
	 * Wall-clock millis of the last fetch that returned alerts; 0 means none yet, so the first
	 * update is never throttled.
	 */
	protected long lastUpdatedTimestamp = 0;
	/**
	 * Set by the fetch thread while it runs, so a tick that comes during a fetch returns at once.
	 */
	protected boolean isUpdating = false;
	/**
	 * Read by the static methods and by the timer task; null until getInstance finds an alert
	 * table URL, and null again after destroy.
	 */
	private static AlertTable alertTable = null;
	/**
	 * The updater as given to setUpdaterTask; it is never scheduled itself but is run from a
	 * wrapper task.
	 */
	private TimerTask updaterTask1 = null;
	/**
	 * Non-null while automatic updates are scheduled; disableAutoUpdate clears it.
	 */
	private Timer updateTimer1 = null;

	public AlertTable(Activity parent, int alertTableResId) {
		this.parent = parent;
		this.alertTableResId = alertTableResId;
	}

	/**
	 * Clears isStopped. If a Timer already exists nothing else changes; otherwise a new Timer runs
	 * an update at once.
	 */
	public static void update() {
		if (alertTable != null && !alertTable.isClosedByUser) {
			alertTable.startAlertBar();
		}
	}

	/**
	 * Redraws the last fetched list without fetching; with an empty list, show only notifies the
	 * listener.
	 */
	public static void updateUI() {
		if (alertTable != null && !alertTable.isClosedByUser) {
			alertTable.show(alertTableList);
		}
	}

	/**
	 * Cancels the timer but leaves isClosedByUser alone, so update can restart it later.
	 */
	public static void pause() {
		if (alertTable != null) {
			alertTable.stopAlertTable();
		}
	}

	public static AlertTable getAlertTable(){
		return alertTable;
	}

	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Marks the bar as closed by the user, which blocks update and updateUI until hide runs again
	 * with closedByUser false.
	 */
	public static void closeAlertTable() {
		if (alertTable != null) {
			alertTable.hide(true, false);
		}
	}

	public Activity getParent(){
		return parent;
	}

	/**
	 * Stops the timer, then hides both the bar and the abDivider1 view. closedByUser replaces the
	 * earlier isClosedByUser value, so it can also clear it.
	 */
	public void hide(boolean closedByUser, boolean showDivider) {
		stopAlertTable();

		parent.findViewById(alertTableResId).setVisibility(View.GONE);
		parent.findViewById(R.id.abDivider1).setVisibility(View.GONE);
		isVisible = false;
		isClosedByUser = closedByUser;
	}

	/**
	 * Touches views directly, so it must run on the UI thread, as updateAlertTable arranges with
	 * runOnUiThread. An empty list only notifies the listener and leaves the bar's current
	 * visibility as it is.
	 */
	public void show(final ArrayList<AlertTableItem> alertTableList) {
		if (alertTableList.size() == 0) {
			if (onVisibilityChangedListener != null) {
				onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
			}
			return;
		}

		final Activity parent = this.parent;
		View alertTableView = parent.findViewById(alertTableResId);
		alertTableView.setVisibility(View.VISIBLE);
		// The bar's parent container is shown and raised as well, so it must be a ViewGroup or the
		// cast throws.
		ViewGroup alertTableContainer = (ViewGroup) alertTableView.getParent();
		alertTableContainer.setVisibility(View.VISIBLE);
		alertTableContainer.bringToFront();

		isVisible = true;

		final ListView alertTableListView = (ListView) this.parent.findViewById(R.id.alert_table_list);
		// A fresh adapter is built on each call, and limitHeightOfListView measures a row through
		// it before it is attached.
		AlertTableAdapter alertTableAdapter = new AlertTableAdapter(parent, 0, alertTableList);
		limitHeightOfListView(alertTableAdapter, alertTableListView, alertTableContainer, parent);
		alertTableListView.setAdapter(alertTableAdapter);

		alertTableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the list passed to this call, which the listener captured, not from
				// the static field of the same name.
				String action = alertTableList.get(position).getAction();
				getSchemeDetails(AlertTable.this.parent, action);
			}
		});
	}

	/**
	 * At or above the configured maximum, the list height is fixed to maxItems rows measured from
	 * row 0 and the moreVertical indicator is shown; below it, the indicator is hidden. Example:
	 * maxItems 3 and a 40 px row give 120 px, so a fourth alert has to be scrolled to. Here parent
	 * is the container view, not the Activity.
	 */
	private void limitHeightOfListView(AlertTableAdapter alertTableAdapter, ListView alertTableListView, View parent, Context context) {
		int maxItems = context.getResources().getInteger(R.integer.alert_table_max_items);
		if (alertTableAdapter.getCount() >= maxItems) {
			View listItem = alertTableAdapter.getView(0, null, alertTableListView);
			// measure(0, 0) passes MeasureSpec UNSPECIFIED for both sides, which gives the row's
			// natural height; every row is taken to be that tall.
			listItem.measure(0, 0);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, maxItems * listItem.getMeasuredHeight());
			params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL, R.id.moreVertical);
			alertTableListView.setLayoutParams(params);
			parent.findViewById(R.id.moreVertical).setVisibility(View.VISIBLE);
		} else {
			parent.findViewById(R.id.moreVertical).setVisibility(View.GONE);
		}
	}

	/**
	 * Routes an alert action URI by its authority, compared ignoring case; the scheme and path are
	 * not checked. An empty or null action does nothing. The about and settings cases cast
	 * activity to SectionFront, so there the caller must be one.
	 */
	public static void getSchemeDetails(Activity activity, String action) {
		if (!TextUtils.isEmpty(action)) {
			final Uri scheme = Uri.parse(action);
			// getAuthority is null for a URI without "//"; such an action is ignored.
			String authority = scheme.getAuthority();
			if (authority == null) {
				return;
			}
			if (authority.equalsIgnoreCase("about")) {
				((SectionFront) activity).showAboutFragment();
			} else if (authority.equalsIgnoreCase("settings")) {
				((SectionFront) activity).showSettingsFragment(true);
			} else if (authority.equalsIgnoreCase("webkit")) {
				// Webkit gets the url query parameter, which is null when the URI has none.
				Intent intent = new Intent(activity, Webkit.class);
				String uri = scheme.getQueryParameter("url");
				intent.putExtra("WebKitUrl", uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} else if (authority.equalsIgnoreCase("managenotifications")) {
				showManageNotifications(activity);
			}else {
                // Read for every remaining authority, but only the VIDEO and ARTICLE branches of
                // handleListClick use it.
                final String url = scheme.getQueryParameter("url");
                final PushMessageHandler.PushData.PushType pushType;
                String itemId = null;
                int sectionId = -1;

                if (authority.equalsIgnoreCase("content")) {
                    pushType = PushMessageHandler.PushData.PushType.ARTICLE;
                    itemId = scheme.getQueryParameter("sectionId");
                    // The name lookup runs only when the id parameter is absent, so sectionId
                    // stays -1 whenever an id is given, and a non-numeric id ends up as -1.
                    if (itemId == null) {
                        SectionHandler.NewsSection section = SectionHandler.getSection(scheme.getQueryParameter("sectionName"));
                        sectionId = (section != null) ? section.mSectionId : -1;
                    }
                } else if (authority.equalsIgnoreCase("section")) {
                    pushType = PushMessageHandler.PushData.PushType.SECTION;
                    itemId = scheme.getQueryParameter("id");
                    if (itemId == null) {
                        SectionHandler.NewsSection section = SectionHandler.getSection(scheme.getQueryParameter("name"));
                        sectionId = (section != null) ? section.mSectionId : -1;
                    }
                } else if (authority.equalsIgnoreCase("video")) {
                    pushType = PushMessageHandler.PushData.PushType.VIDEO;
                    itemId = null;
                } else {
                    // An unknown authority still reaches handleListClick, which does nothing for a
                    // null type.
                    pushType = null;
                    itemId = null;
                }

                // A non-numeric id falls back to sectionId. Video and unknown authorities pass
                // sectionId -1.
                handleListClick(activity, pushType, (!TextUtils.isEmpty(itemId)) ? parseId(itemId, sectionId) : sectionId, url);
            }
		}
	}

    /**
     * Example: "42" gives 42; "abc" or "4.2" gives fallback.
     */
    private static int parseId(String itemId, int fallback) {
        try {
            return Integer.parseInt(itemId);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Opens the system notification settings on API 26 or later when shallUseWhizFCM is false, or
     * when it is true but FCMTopicManager has no topics. In every other case the
     * NotificationSettings fragment replaces section_front_container, which requires activity to
     * be a SectionFront.
     */
    public static void showManageNotifications(Activity activity) {
        boolean showUI = true;
        boolean isWhizAlertsEnabled = Utils.shallUseWhizFCM(MFApp.getMFAppContext());
        if (isWhizAlertsEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Only reached on API 26 or later when shallUseWhizFCM returned true, since older
            // versions enter the outer branch either way.
            if (Build.VERSION.SDK_INT >= 26) {
                List<FCMTopicManager.Topic> pushTopicsList = FCMTopicManager.getPushTopicList();
                if (pushTopicsList == null || pushTopicsList.size() == 0) {
                    Utils.openSystemNotificationSettings(activity);
                    showUI = false;
                }
            }

            if (showUI) {
                FragmentManager fragmentManager = ((SectionFront) activity).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Added to the back stack so that Back pops the settings fragment.
                fragmentTransaction.addToBackStack("ABOUT_PAGE_FRAGMENT");
                final NotificationSettings newFragment = new NotificationSettings();
                fragmentTransaction.replace(R.id.section_front_container, newFragment);
                fragmentTransaction.commit();
            }
        } else {
            Utils.openSystemNotificationSettings(activity);
        }
    }

    /**
     * Runs on a new thread, so the ARTICLE case's URL expansion and section-content fetch stay off
     * the UI thread; view changes are posted with runOnUiThread. Any exception ends the thread
     * with a printed stack trace. context must be an Activity for ARTICLE and a SectionFront for
     * SECTION; a null pushType does nothing.
     */
    private static void handleListClick(final Context context, final PushMessageHandler.PushData.PushType pushType, final int sectionId, final String url) {

        (new Thread(new Runnable() {
            public void run() {
                try {
                    if (pushType == PushMessageHandler.PushData.PushType.SECTION) {
                        // sectionId is the value resolved in getSchemeDetails, so it is -1 when
                        // neither id nor name matched.
                        SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);

                        SectionFront sectionFront = (SectionFront) context;
                        sectionFront.onSectionChanged(section);

                    } else if (pushType == PushMessageHandler.PushData.PushType.VIDEO) {
                        String prerollAdUrl = new ConfigPrefs.AppPrefs(context).getPrerollAdUrl();
                        // url is null when the action had no url parameter.
                        PlayerActivity.startActivity(context, true, false, false, "", url, "", prerollAdUrl, 0);
                    } else if (pushType == PushMessageHandler.PushData.PushType.ARTICLE) {
                        ((Activity) context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                UIUtils.setAppColor(((ProgressBar) ((Activity) context).findViewById(R.id.progressBar)));

                                ((Activity) context).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                            }
                        });

                        Log.e("PUSH",  "Running new thread");
                        // If expansion gives an empty result the raw url is used; if both are
                        // empty, nothing below runs.
                        String uri = Utils.getExpandedBitlyURL(context, url);
                        if(TextUtils.isEmpty(uri)){
                            uri = url;
                        }
                        if (!TextUtils.isEmpty(uri)) {
                            Context applicationContext = MFApp.getMFAppContext();
                            SectionHandler.NewsSection section = null;

                            // Sections are initialised with the application context before the
                            // lookups below read them.
                            SectionHandler.initSections(applicationContext, null);

                            // Ids of 0 or below, including the -1 default, fall back to the
                            // default section, as do ids that match no section.
                            if (sectionId > 0) {
                                section = SectionHandler.getSection(sectionId);
                            }
                            if (section == null)
                                section = SectionHandler.getDefaultSection();

                            // Fetches that section's items and looks for the first one whose URI
                            // equals the expanded URL exactly, case included; that item's index
                            // opens StoryView.
                            Vector<ContentTable.ContentItem> contentItemList = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), section, false);
                            boolean contentIdFound = false;
                            if (contentItemList != null && contentItemList.size() > 0) {
                                for (int itemCount = 0; itemCount < contentItemList.size(); itemCount++) {

                                    if (contentItemList.get(itemCount).getUri().equals(uri)) {
                                        // StoryView takes its list and section from these static
                                        // setters, so they are set before the activity starts.
                                        StoryView.setContentList(contentItemList);
                                        StoryView.setSection(section);

                                        Intent intent = new Intent(context, StoryView.class);
                                        intent.putExtra("ContentIdPosition", itemCount);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);

                                        contentIdFound = true;
                                        break;
                                    }
                                }
                            }

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    ((Activity) context).findViewById(R.id.progressBar).setVisibility(View.GONE);
                                }
                            });

                            // When no item matches, including when the content list is null or
                            // empty, the URL opens in Webkit instead.
                            if(!contentIdFound){
                                Intent intent = new Intent(context, Webkit.class);
                                intent.putExtra("WebKitUrl", uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /* singleton */
	public static AlertTable getInstance(Activity parent, int alertTableRelId) {
		// Creates the instance only on the first call that finds a non-empty alert table URL;
		// later calls return it and ignore their arguments. With no URL, or on an exception before
		// creation, it returns null. Creating the instance does not start the timer; startAlertBar
		// or update does that.
		try {
			if (alertTable == null) {
				ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(parent);
				String alertUrl = appPrefs.getAlertTableUrl();
				if (!TextUtils.isEmpty(alertUrl)) {
					alertTable = new AlertTable(parent, alertTableRelId);
					TimerTask updaterTask = new TimerTask() {
						@Override
						public void run() {
							// The task reads the static field, so after destroy() any remaining
							// ticks do nothing.
							if (alertTable != null) {
								alertTable.updateAlertTable();
							}
						}
					};
					alertTable.setUpdaterTask(updaterTask);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return alertTable;
	}

	private void updateAlertTable() {
		if (isUpdating) {
			return;
		}
		// Unless the bar was closed by the user, a tick within UPDATE_INTERVAL ms of the last
		// non-empty fetch returns. Example: with the stamp at 10000, a tick at 125000 is skipped
		// (130000 > 125000) and one at 130001 goes ahead.
		if (lastUpdatedTimestamp > 0 && !isClosedByUser) {
			Date currDate = new Date();
			if ( (lastUpdatedTimestamp + AlertTable.UPDATE_INTERVAL) > currDate.getTime() ) {
				return;
			}
		}
		Log.d("", "Checking alert table...");

		// The fetch runs on its own thread. isUpdating is set inside that thread, so it only
		// guards ticks that arrive after the thread has begun.
		Thread t = new Thread() {
			public void run() {
				AlertTable.this.isUpdating = true;
				try {
					final Activity parent = AlertTable.this.getParent();
					// Replaces the shared static list; the UI block below reads the static field
					// when it runs.
					alertTableList = NetworkHelper.getAlertsTableFeed(parent);
					parent.runOnUiThread(new Runnable() {
						public void run() {
							// Only a non-empty result sets the timestamp, so after an empty fetch
							// the next tick fetches again. startAlertBar here clears isStopped and
							// starts a new timer if the old one was cancelled in the meantime.
							if (alertTableList.size() != 0) {
								AlertTable.this.show(alertTableList);
                                AlertTable.this.startAlertBar();
								AlertTable.this.lastUpdatedTimestamp = new Date().getTime();
							} else {
								parent.findViewById(R.id.abDivider1).setVisibility(View.GONE);

								if (onVisibilityChangedListener != null) {
									onVisibilityChangedListener.onVisibilityChanged(AlertTable.alertTable, View.GONE);
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Cleared even when the fetch throws, so later ticks can retry.
					AlertTable.this.isUpdating = false;
				}
			}
		};
		t.start();
	}

	public void bringToFront() {
		View alertTableView = parent.findViewById(alertTableResId);
		alertTableView.bringToFront();
	}

	/**
	 * Repeated calls add no timers, since scheduleAutoUpdate returns when one exists. Its
	 * exception, thrown when no updater task was set, is printed, and isStopped stays false.
	 */
	public void startAlertBar() {
		isStopped = false;
		try {
			scheduleAutoUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopAlertTable() {
		disableAutoUpdate();
		isStopped = true;
	}

	/**
	 * Clears only the shared reference. A running timer keeps ticking, but its task sees null and
	 * does nothing, and a later getInstance can build a new instance.
	 */
	public static void destroy() {
		alertTable = null;
	}

	public boolean isStopped() {
		return isStopped;
	}

	/**
	 * Has to be called before startAlertBar; getInstance does this when it creates the instance.
	 */
	public void setUpdaterTask(TimerTask updaterTask1) {
		this.updaterTask1 = updaterTask1;
	}

	private void scheduleAutoUpdate() throws Exception {
		// A second call while a timer exists does nothing.
		if (updateTimer1 == null) {
			if (updaterTask1 == null) {
				throw new Exception("Updater task not initialized. setUpdaterTask() must be called before scheduleAutoUpdate()."
						);
			}
			updateTimer1 = new Timer();
			//A cancelled TimerTask can't be scheduled again, so run the updater through a fresh task each time
			final TimerTask task = updaterTask1;
			// A delay of 0 runs the first update at once, then waits UPDATE_INTERVAL ms between
			// runs.
			updateTimer1.schedule(new TimerTask() {
				@Override
				public void run() {
					task.run();
				}
			}, 0, UPDATE_INTERVAL);
		}
	}

	/**
	 * Cancels the task as well as the timer. Null fields are ignored through the catch.
	 */
	private void disableAutoUpdate() {
		try {
			updaterTask1.cancel();
			updateTimer1.cancel();
			// A cancelled Timer cannot schedule again, so the field is cleared and
			// scheduleAutoUpdate builds a new one.
			updateTimer1 = null;
		} catch (Exception e) {
			/* do nothing */
		}
	}
}
