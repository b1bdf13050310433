/*
 * Turns each AlertTableItem into one list row whose TextView shows the title and the description
 * as a single styled string, colored from the item's hex strings or from fixed defaults. The base
 * ArrayAdapter is given no data; getCount and getView read the list passed in, so that list
 * decides the row count. AlertTable builds one adapter per show and also calls getView for row 0
 * to measure row height.
 */
package com.calvabex.alerttable;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import java.util.ArrayList;

public class AlertTableAdapter extends ArrayAdapter {
    Context mContext = null;
    ArrayList<AlertTableItem> mAlertTableList;
    /**
     * Scratch fields overwritten by every getView call; they carry no meaning between calls.
     */
    ViewHolder holder = null;
    private int selectedPosition = -1;
    private View itemView;

    public AlertTableAdapter(@NonNull Context context, @LayoutRes int resource, ArrayList<AlertTableItem> alertTableList) {
        super(context, resource);
        mContext = context;
        mAlertTableList = alertTableList;
    }

    public static class ViewHolder {
        public int position;
        public TextView title;
        public TextView anchorView;
        public LinearLayout layout;
    }

    @Override
    public int getCount() {
        if (mAlertTableList != null)
            return mAlertTableList.size();
        else
            return 0;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView only when it carries a ViewHolder. An item with an empty title or
     * description returns the row with its text cleared.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder = null;
        itemView = null;
        // With an empty list no row is built and null is returned; getCount is 0 then, so a
        // ListView does not request rows.
        if (mAlertTableList.size() > 0) {
            AlertTableItem alertTableItem = mAlertTableList.get(position);

            //Cache objects
            if (convertView != null) {
                // A recycled view without a ViewHolder tag is dropped and a new row is inflated.
                holder = (ViewHolder) convertView.getTag();
                if (holder != null)
                    itemView = convertView;
            }
            if (itemView == null) {

                itemView = View.inflate(super.getContext(), R.layout.alert_table_list_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) itemView.findViewById(R.id.title);
                holder.anchorView = (TextView) itemView.findViewById(R.id.abAnchor3);
                holder.layout = (LinearLayout) itemView.findViewById(R.id.alert_table_item);
                itemView.setTag(holder);
            }

            try {
                if (TextUtils.isEmpty(alertTableItem.getAlertTitle())) {
                    holder.title.setText("");
                    return itemView;
                }

                if (TextUtils.isEmpty(alertTableItem.getAlertDescriptionText())) {
                    holder.title.setText("");
                    return itemView;
                }
                // The layout is two spaces, the title, four spaces, then the description. Example:
                // for title "Storm" (5 chars) the title spans cover 0 to 9, taking in the leading
                // spaces, the title and two separator spaces; the description spans start at 10,
                // so index 9 gets neither.
                SpannableString spannableString = new SpannableString("  " + alertTableItem.getAlertTitle() + "    " + alertTableItem.getAlertDescriptionText());

                // Only values starting with # are parsed. An invalid value after # makes
                // Color.parseColor throw; the catch prints it, and the row keeps whatever was set
                // up to that point. The same color also fills the anchor view.
                if (!TextUtils.isEmpty(alertTableItem.getAlertBgColor()) && alertTableItem.getAlertBgColor().startsWith("#")) {
                    spannableString.setSpan(new BackgroundColorSpan(Color.parseColor(alertTableItem.getAlertBgColor())), 0, alertTableItem.getAlertTitle().length() + 4, 0);
                    holder.anchorView.setBackgroundColor(Color.parseColor(alertTableItem.getAlertBgColor()));
                } else {
                    spannableString.setSpan(new BackgroundColorSpan(Color.parseColor("#960000")), 0, alertTableItem.getAlertTitle().length() + 4, 0);
                    holder.anchorView.setBackgroundColor(Color.parseColor("#960000"));
                }

                if (!TextUtils.isEmpty(alertTableItem.getAlertTitleColor()) && alertTableItem.getAlertTitleColor().startsWith("#")) {
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(alertTableItem.getAlertTitleColor())), 0, alertTableItem.getAlertTitle().length() + 4, 0);
                } else {
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, alertTableItem.getAlertTitle().length() + 4, 0);
                }

                spannableString.setSpan(null, alertTableItem.getAlertTitle().length() + 5, spannableString.length(), 0);
                if (!TextUtils.isEmpty(alertTableItem.getTextColor()) && alertTableItem.getTextColor().startsWith("#")) {
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(alertTableItem.getTextColor())), alertTableItem.getAlertTitle().length() + 5, spannableString.length(), 0);
                } else {
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), alertTableItem.getAlertTitle().length() + 5, spannableString.length(), 0);
                }

                holder.title.setText(spannableString);
                // The row background comes from the item's alertTableBgColor, else from the
                // alert_table_default_bg resource.
                if (!TextUtils.isEmpty(alertTableItem.getAlertTableBgColor()) && alertTableItem.getAlertTableBgColor().startsWith("#")) {
                    holder.layout.setBackgroundColor(Color.parseColor(alertTableItem.getAlertTableBgColor()));
                } else {
                    holder.layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.alert_table_default_bg));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return itemView;
    }
}
