/*
 * Shows the notification settings screen inside a SectionFront activity: a master push switch,
 * sound and vibration switches below Android O, a system settings link from O, and a per-topic
 * checkbox list. The topic list from FCMTopicManager is the working copy that the row checkboxes
 * edit directly. A second list is the baseline that isTopicSelectionChanged compares it with. The
 * back button saves the working list only when online, then snapshots it as the new baseline.
 * Until then, the activity's back press is blocked with a reminder. The fragment registers itself
 * as the activity's back listener on attach and unregisters on detach.
 */
package com.calvabex.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fcm.FCMTopicManager.Topic;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Vector;

/**
 * Notification settings screen
 */
public class NotificationSettings extends Fragment implements SectionFront.OnBackPressedListener {
    public final static String TAG = "NOTIFICATION_SETTINGS_FRAGMENT";
    /**
     * Set by every constructor call, so it always points at the most recently created instance.
     */
    private static NotificationSettings mNotificationSettings;
    private List<Topic> tagLists = null;
    private List<Topic> lastSavedTagLists = null;
    private View rootView = null;
    private ViewSwitcher viewSwitcher = null;

    public NotificationSettings() {
        mNotificationSettings = this;
    }

    public static void removeFragment(FragmentManager fm) {
        if (mNotificationSettings != null && mNotificationSettings.isVisible()) {
            // Pops the top back stack entry only while that instance is visible, otherwise it
            // leaves the stack alone.
            fm.popBackStackImmediate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SectionFront) getActivity()).addOnBackPressedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((SectionFront) getActivity()).removeOnBackPressedListener();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so listeners and initial states are
        // set only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.notification_settings, container, false);

            viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.viewSwitcher);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                rootView.findViewById(R.id.openSystemSettings).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.openSystemSettings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openSystemNotificationSettings(getActivity());
                    }
                });
            } else {
                rootView.findViewById(R.id.openSystemSettingsLayout).setVisibility(View.GONE);
            }

            rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Topic choices are saved only with a connection; offline, a toast is shown
                    // and the screen stays open with the edits kept.
                    if (NetworkHelper.isNetworkConnected(getActivity(), false)) {
                        FCMTopicManager.saveUserPushTopicPrefs(tagLists);
                        // Refreshing the baseline right after saving lets the following back press
                        // pass without the unsaved warning.
                        markTopicsSaved();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getActivity().onBackPressed();
                        } else {
                            viewSwitcher.showPrevious();
                        }
                    } else {
                        ((MFFragmentActivity) getActivity()).showToast("You seem to be offline. Please connect to internet to save your topic preferences!");
                    }
                }
            });

            boolean isPushEnabled = WhizFCMInterface.isPushEnabled(getContext());
            boolean isSoundEnabled = WhizFCMInterface.isSoundEnabled(getContext());
            boolean isVibrationEnabled = WhizFCMInterface.isVibrationEnabled(getContext());

            // Fetched twice: the first list is edited by the checkboxes, the second is the
            // baseline for isTopicSelectionChanged.
            tagLists = FCMTopicManager.getPushTopicList();
            lastSavedTagLists = FCMTopicManager.getPushTopicList();

            // Without FCM in use or with no topics, the topic entry is hidden: the whole layout
            // when there is no view switcher, only the entry row otherwise.
            if (!Utils.shallUseWhizFCM(MFApp.getMFAppContext()) || tagLists == null || tagLists.size() == 0) {
                if (viewSwitcher == null) {
                    rootView.findViewById(R.id.topicSettingsLayout).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.topicSettings).setVisibility(View.GONE);
                }
            } else {
                if (viewSwitcher != null && Utils.shallUseWhizFCM(getContext())) {
                    rootView.findViewById(R.id.topicSettings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewSwitcher.showNext();
                        }
                    });
                }
            }

            CheckBox chkNotification = (CheckBox) rootView.findViewById(R.id.chkReceiveNotifications);
            chkNotification.setChecked(isPushEnabled);
            // setChecked runs before the listener is attached, so setting the initial state does
            // not call enablePush or log an analytics event.
            enablePushSettingsUI(isPushEnabled);

            chkNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch updates FCMTopicManager, the stored preference, the enabled state
                    // of the dependent controls and analytics together.
                    FCMTopicManager.enablePush(isChecked);
                    WhizFCMInterface.setPushEnabled(getContext(), isChecked);
                    enablePushSettingsUI(isChecked);
                    FBAnalytics.logEvent("Notification Settings", isChecked ? "Enabled" : "Disabled", null);
                    FBAnalytics.setIsPushEnabled(isChecked);
                }
            });

            // Sound and vibration checkboxes are bound only below O; from O the system settings
            // button is shown instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                CheckBox chkSoundEnabled = (CheckBox) rootView.findViewById(R.id.chkNotificationSound);

                chkSoundEnabled.setChecked(isSoundEnabled);
                chkSoundEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        WhizFCMInterface.setSoundEnabled(getContext(), isChecked);
                    }
                });

                CheckBox chkVibrationEnabled = (CheckBox) rootView.findViewById(R.id.chkNotificationVibration);

                chkVibrationEnabled.setChecked(isVibrationEnabled);
                chkVibrationEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        WhizFCMInterface.setVibrationEnabled(getContext(), isChecked);
                    }
                });
            }

            ListView notificationMenu = (ListView) rootView.findViewById(R.id.notificationMenu);
            notificationMenu.setAdapter(new TopicAdapter());
            notificationMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
        }
        return rootView;
    }

    /**
     * Compares userSelected entry by entry, e.g. saved [A on, B off] against current [A on, B on]
     * gives true at index 1; with either list null it reports no change.
     */
    private boolean isTopicSelectionChanged() {
        if (tagLists == null || lastSavedTagLists == null) {
            return false;
        }

        int count = tagLists.size();

        // Walks the working list's length and reads the baseline at the same indexes, so both are
        // read in the same order.
        for (int i = 0; i < count; i++) {
            Topic t1 = tagLists.get(i);
            Topic t2 = lastSavedTagLists.get(i);

            if (t1.userSelected != t2.userSelected) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returning true tells the activity the press was handled here.
     */
    @Override
    public boolean onBackPressed() {
        // Layout without a switcher: back is blocked only while unsaved topic changes exist.
        if (viewSwitcher == null) {
            if (isTopicSelectionChanged()) {
                ((MFFragmentActivity) getActivity()).showToast("Please save your topic preferences!");
                return true;
            } else {
                return false;
            }
        } else if (viewSwitcher.getDisplayedChild() == 1) {
            if (isTopicSelectionChanged()) {
                ((MFFragmentActivity) getActivity()).showToast("Please save your topic preferences!");
            } else {
                viewSwitcher.showPrevious();
            }
            return true;
        }

        return false;
    }

    private void enablePushSettingsUI(boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            rootView.findViewById(R.id.chkNotificationSound).setEnabled(enable);
            rootView.findViewById(R.id.chkNotificationVibration).setEnabled(enable);
            // Disabled labels turn light grey and enabled ones black, matching the checkboxes'
            // enabled state.
            int color = enable ? Color.BLACK : Color.LTGRAY;
            TextView txtNotificationSound = (TextView) rootView.findViewById(R.id.txtNotificationSound);
            TextView txtNotificationVibration = (TextView) rootView.findViewById(R.id.txtNotificationVibration);

            txtNotificationSound.setTextColor(color);
            txtNotificationVibration.setTextColor(color);
            rootView.findViewById(R.id.topicSettings).setEnabled(enable);
        } else {
            // On O and later the topic section is only ever shown when FCM is in use and topics
            // exist, matching the hide rule in onCreateView.
            if (Utils.shallUseWhizFCM(MFApp.getMFAppContext()) && tagLists != null && tagLists.size() > 0) {
                rootView.findViewById(R.id.topicSettingsLayout).setVisibility(enable ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void markTopicsSaved() {
        // Builds new Topic objects, so later checkbox edits to tagLists do not change the saved
        // baseline.
        lastSavedTagLists = new Vector<>();
        for (Topic t : tagLists) {
            lastSavedTagLists.add(new Topic(t));
        }
    }

    private class TopicAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

        @Override
        public int getCount() {
            // A null topic list gives an empty list view instead of failing.
            return tagLists == null ? 0 : tagLists.size();
        }

        @Override
        public Object getItem(int position) {
            return tagLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }

            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.notification_settings_tag, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.txtTagName = (TextView) convertView.findViewById(R.id.notificationMenuItemCheckText);
                holder.chkSelected = (CheckBox) convertView.findViewById(R.id.notificationMenuItemCheck);
                // The listener is attached once per inflated row; recycled rows keep it and only
                // their tag changes.
                holder.chkSelected.setOnCheckedChangeListener(this);
            }

            Topic topic = tagLists.get(position);

            holder.txtTagName.setText(topic.displayName);
            // tag must point at this row before setChecked fires the listener
            holder.chkSelected.setTag(position);
            holder.chkSelected.setChecked(topic.userSelected);

            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position;

            if (buttonView != null && buttonView.getTag() != null) {
                // The tag holds the row position set in getView, unboxed from Integer here.
                position = (int) buttonView.getTag();
            } else {
                position = -1;
            }

            // An untagged checkbox gives -1 and is ignored.
            if (position != -1) {
                Topic topic = tagLists.get(position);

                // Only the working list changes here; nothing is saved until the back button's
                // save.
                topic.userSelected = isChecked;
                Utils.log(topic.displayName + ": " + isChecked);
            }
        }

        class ViewHolder {
            TextView txtTagName;

            CheckBox chkSelected;
        }
    }
}
