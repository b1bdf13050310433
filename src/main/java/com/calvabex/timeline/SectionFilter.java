/*
 * Drives a panel in the hosting Activity where the user picks which LIST-type news sections feed
 * the timeline. The picks are stored as a space-separated ID string in user preferences. The
 * constructor finds the panel views, flattens the section tree into sectionList and binds it to a
 * grid whose clicks toggle entries in userSectionList. Each show(true) reloads the saved choice
 * into userSectionList and its snapshot originalUserSectionList. show(false) compares the two and,
 * only when they differ, writes the new string and notifies the Activity through
 * TimelineSettingsChangeListener.
 */
package com.calvabex.timeline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;

import java.util.List;
import java.util.Vector;

/**
 * Acts as the grid's click listener itself, so the selection state and the views it repaints live
 * in one object.
 */
public class SectionFilter implements AdapterView.OnItemClickListener {
    
    /**
     * Used both as the Activity that owns the views and as the listener that receives change
     * notices.
     */
    private Context mContext = null;
    private GridView gridView;
    private List<NewsSection> sectionList;
    private SectionAdapter sectionAdapter;
    private ViewGroup mViewParent = null;
    private TextView selectionCount = null;
    
    /**
     * Working selection edited by grid clicks; saveSelection writes it out in the order sections
     * were added.
     */
    private final List<NewsSection> userSectionList = new Vector<NewsSection>();
    /**
     * Snapshot of the selection as loaded from preferences, left untouched while the panel is open
     * so isChanged can tell whether anything moved.
     */
    private final List<NewsSection> originalUserSectionList = new Vector<NewsSection>();
    
    /**
     * Nothing registers a listener: the filter casts mContext to this interface at call time, so
     * the hosting Activity is expected to implement it.
     */
    public interface TimelineSettingsChangeListener {
        public void onTimelineSettingsChanged(boolean hasChanged);
    }
    
    private void notifyTimelineSettingsChangeListener(boolean hasChanged) {
        // If the Context does not implement the interface, the cast throws ClassCastException,
        // which is caught and logged, so saving still completes without a notice.
        try {
            ((TimelineSettingsChangeListener) mContext).onTimelineSettingsChanged(hasChanged);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds all views immediately, so the Activity's content view must already contain the
     * filter, label, background and grid ids; a missing section_filter fails on the next
     * dereference.
     */
    public SectionFilter(Context mContext) {
        this.mContext = mContext;
        createViews();
    }
    
    private void createViews() {
        Activity activity = (Activity) mContext;
        mViewParent = (ViewGroup) activity.findViewById(R.id.section_filter);
        
        selectionCount = (TextView) mViewParent.findViewById(R.id.label2);
        
        View bg_frame = activity.findViewById(R.id.bg_frame);        
        // The background frame is stored as the panel's tag so show can toggle it together with
        // the panel.
        mViewParent.setTag(bg_frame);
        setupList();
    }
    
    /**
     * Example: one selected gives "1 section selected", three give "3 sections selected", and an
     * empty list gives the zero text.
     */
    private void updateSelectedCount() {
        if (userSectionList != null && userSectionList.size() != 0) {
            if (userSectionList.size() == 1) {
                selectionCount.setText(String.valueOf(userSectionList.size()) + " section selected");
            } else {
                selectionCount.setText(String
                        .valueOf(userSectionList.size()) + " sections selected");
            }
        } else {
            selectionCount.setText("0 sections selected");
        }
    }
        
    public void show(boolean show) {
        int vis = (show ? View.VISIBLE : View.GONE);

        try {
            // Returns early when the panel already has the requested visibility, so a repeated
            // show(true) keeps unsaved clicks and a repeated show(false) does not save twice.
            if (mViewParent.getVisibility() == vis)
                return;

            Animation anim;
            if (show) {
                // Both lists are cleared first because createTimelineSectionList appends; without
                // this, each opening would duplicate entries.
                userSectionList.clear();
                originalUserSectionList.clear();
                createTimelineSectionList();
                updateSelectedCount();
                sectionAdapter.notifyDataSetChanged();
                gridView.setSelection(0);

                anim = AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_in);
                mViewParent.bringToFront();
            } else {
                // Saving happens only on close and only if the set differs, so opening and closing
                // without edits leaves preferences and the timeline timestamp alone.
                if (isChanged()) {
                    saveSelection();
                }
                anim = AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_out);
            }

            anim.setDuration(200);
            mViewParent.startAnimation(anim);
            // The tag holds the background frame set in createViews, which is shown or hidden
            // along with the panel.
            mViewParent.setVisibility(vis);
            ((View) mViewParent.getTag()).setVisibility(vis);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }    

    /**
     * Builds sectionList before the adapter exists, since getCount reads it directly.
     */
    public void setupList() {
        createSectionList();
        createTimelineSectionList();

        Activity activity = (Activity) mContext;
        gridView = (GridView)activity.findViewById(R.id.sectionList);
        sectionAdapter = new SectionAdapter();        
        gridView.setAdapter(sectionAdapter);
        gridView.setOnItemClickListener(this);
    }
    
    /**
     * A saved string such as "3 7 " splits into ["3","7"], because String.split drops trailing
     * empty strings, and yields [3, 7]. A string of only spaces splits to an empty array and
     * yields null. With no saved string, default favourites are used only while the selection has
     * never been updated; otherwise the result is null. A non-numeric token makes parseInt throw
     * NumberFormatException to the caller.
     */
    public static List<Integer> getUserSectionList(Context context) {
        
        UserPrefs userPrefs = new UserPrefs(context);
        String timelineSections = userPrefs.getUserSections();
        if (!TextUtils.isEmpty(timelineSections)) {
            String[] sections = timelineSections.split(" ");
            if (sections != null && sections.length > 0) {
                List<Integer> data = new Vector<Integer>();
                for (String section : sections) {
                    data.add(Integer.parseInt(section));
                }
                return data;
            }
        } else if (!userPrefs.hasTimelineSectionSelectionUpdated()) {
            SectionTable t = new SectionTable();
            List<Integer> data = t.getDefaultFavoriteSectionIds();
            return data;
        }
        return null;
    }
    
    /**
     * Flattens one level: a section with subsections is replaced by its LIST-type subsections, and
     * the parent itself is never added. A section without subsections is kept only if it is LIST.
     */
    private void createSectionList() {
        sectionList = new Vector<NewsSection>();
        
        List<NewsSection> sections = SectionHandler.getSectionList();
        for (int i = 0; i < sections.size(); i++) {
            NewsSection section = sections.get(i);
            if (section.mSubSectionList != null
                    && section.mSubSectionList.size() != 0) {
                for (int j = 0; j < section.mSubSectionList.size(); j++) {
                    NewsSection subSection = section.mSubSectionList.get(j);
                    if (subSection.mSectionType == SectionType.LIST) {
                        sectionList.add(subSection);
                    }
                }
            } else {
                if (section.mSectionType == SectionType.LIST) {
                    sectionList.add(section);
                }
            }
        }
    }
    
    /**
     * Follows sectionList order, not saved order. Saved IDs matching no listed section enter
     * neither list, so they leave preferences only when a later edit triggers a save.
     */
    private void createTimelineSectionList(){                
        List<Integer> secId = getUserSectionList(mContext);
        if (secId == null) {
            return;
        }
        
            
        NewsSection section = null;
        
        for (int i = 0, size = sectionList.size(); i < size; i++) {
            section = sectionList.get(i);
            if (!secId.contains(section.mSectionId)) {
                continue;
            }
            
            userSectionList.add(section);
            originalUserSectionList.add(section);
        }
    }
    
    /**
     * With equal sizes, a change exists only if some working entry is missing from the snapshot,
     * matched with NewsSection.equals. Any exception counts as a change, so the selection is saved
     * rather than lost.
     */
    private boolean isChanged() {
        try {
            if (userSectionList.size() != originalUserSectionList.size()) {
                return true;
            } else {
                for (int i = 0, size = userSectionList.size(); i < size; i++) {
                    NewsSection section = userSectionList.get(i);
                    if (!originalUserSectionList.contains(section)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return true;
        }

        return false;
    }
    
    /**
     * Sections 3 and 7 give "3 7 ", the form getUserSectionList splits. Resetting the timeline
     * timestamp to 0 makes the next TimeLine.getTimelineContent refetch every selected section.
     */
    private void saveSelection() {
        String timelineSecs = "";
        for (int i = 0, size = userSectionList.size(); i < size; i++) {
            NewsSection section = userSectionList.get(i);
            timelineSecs += section.mSectionId + " ";
        }        
        UserPrefs prefs = new UserPrefs(mContext);
        prefs.setUserSections(timelineSecs);
        prefs.setTimelineLastUpdated(0);
        
        notifyTimelineSettingsChangeListener(true);                
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position indexes sectionList directly because the adapter's getCount and getView both
        // read it.
        NewsSection section = sectionList.get(position);
        if (userSectionList.contains(section)) {
            userSectionList.remove(section);
            updateSelectedCount();
        } else {
            userSectionList.add(section);
            updateSelectedCount();
        }
        sectionAdapter.notifyDataSetChanged();
    }
    
    private class SectionAdapter extends ArrayAdapter<NewsSection> {
        
        private class ViewHolder {
            public TextView parentName;
            public TextView sectionName;
            public int position = -1;
        }
        
        public SectionAdapter() {
            // The -1 resource id and the empty backing array go unused, because getCount and
            // getView are overridden to read sectionList.
            super(mContext, -1);
        }
        
        @Override
        public int getCount() {
            return sectionList.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            
            try {
                NewsSection section = sectionList.get(position);
                // A fresh item view is inflated on every call; convertView is not reused.
                v = View.inflate(mContext, R.layout.section_filter_item, null);
                
                ((TextView)v.findViewById(android.R.id.text1)).setText(section.mLabel);
                if (TextUtils.isEmpty(section.mParentLabel)) {
                    v.findViewById(android.R.id.text2).setVisibility(View.GONE);
                } else {
                    ((TextView)v.findViewById(android.R.id.text2)).setText(section.mParentLabel);
                }
                
                // mutate() gives this view its own drawable state, so changing the stroke and fill
                // does not recolour other cells sharing the background resource.
                GradientDrawable gd = (GradientDrawable) v.getBackground().mutate();
                gd.setStroke(2, MFApp.getAppColor());
                
                // Selected sections are filled with the app colour and others white; the 2-pixel
                // app-coloured border is drawn either way.
                if (userSectionList.contains(section)) {
                    gd.setColor(MFApp.getAppColor());
                } else {
                    gd.setColor(Color.WHITE);
                }
            } catch (Exception ex) {
                // On failure the view, possibly null or half-filled, is still returned.
                ex.printStackTrace();
            }            

            return v;
        }
    }
}
