/*
 * Lists news sections as a flat list of tappable cells. The constructor flattens SectionHandler's
 * sections by placing each section's direct subsections right after it. getView fills a recycled
 * or newly inflated cell and stores the section on the view under a keyed tag. onClick reads that
 * section back and passes it to the hosting context on a new thread.
 */
package com.calvabex.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Vector;

/**
 * Because getCount and getView are overridden, the list passed to the superclass constructor is
 * never used, and rows come only from sectionList.
 */
public class HomePageAdapter extends ArrayAdapter implements View.OnClickListener{

    /**
     * It must implement OnSectionChangeListener, because onClick casts it to that type.
     */
    private final Context mContext;
    private List<SectionHandler.NewsSection> sectionList;

    public HomePageAdapter(Context pContext) {
        super(pContext, -1);
        mContext = pContext;

        final List<SectionHandler.NewsSection> lNewsSection = SectionHandler.getSectionList();
        sectionList = new Vector<SectionHandler.NewsSection>(0);
        // Only one level is flattened. Sections A (with subsections A1 and A2) and B become A, A1,
        // A2, B. Subsections of A1 would not appear.
        for (final SectionHandler.NewsSection lSection : lNewsSection) {
            sectionList.add(lSection);
            if (lSection.mSubSectionList != null) {
                for (final SectionHandler.NewsSection  lSubsection : lSection.mSubSectionList) {
                    sectionList.add(lSubsection);
                }
            }
        }
    }

    @Override
    public int getCount() {
        int size = 0;
        // Returns 0 while no list has been built.
        if (sectionList != null) {
            size = sectionList.size();
        }
        return size;
    }

    @NonNull
    @Override
    public View getView(final int position, final View pConvertView, @NonNull ViewGroup pParent) {
        View view = null;
        try{

            Utils.ViewHolder viewHolder = null;
            View convertView = pConvertView;
            if (convertView != null) {
                // The plain tag holds the ViewHolder, and the section sits under a separate key,
                // so both can be stored on one view.
                viewHolder = (Utils.ViewHolder) convertView.getTag();
                // A recycled view without a holder is dropped and a fresh cell is inflated.
                if ((viewHolder == null))
                    convertView = null;
            }
            if (convertView == null) {
                view = View.inflate(mContext, R.layout.home_page_cell, null);
                viewHolder = new Utils.ViewHolder();
                viewHolder.position = position;
                view.setTag(viewHolder);

                viewHolder.icon = (ImageView) view.findViewById(R.id.thumbnail);
                viewHolder.defaultThumbnail = (ImageView) view.findViewById(R.id.default_icon);
                viewHolder.title= (TextView) view.findViewById(R.id.parentSection);
                UIUtils.setAppColor(viewHolder.title);
                viewHolder.desc = (TextView) view.findViewById(R.id.sectionLabel);
                UIUtils.setAppColor(viewHolder.desc);
            } else {
                view = convertView;
            }

            final SectionHandler.NewsSection lSection = sectionList.get(position);
            ImageLoader.getInstance().displayImage(lSection.mIconUrl, viewHolder.icon, getImageOptions());
            // An empty icon URL shows the default thumbnail over the placeholder image set in
            // getImageOptions.
            if (TextUtils.isEmpty(lSection.mIconUrl)) {
                viewHolder.defaultThumbnail.setVisibility(View.VISIBLE);
            } else {
                viewHolder.defaultThumbnail.setVisibility(View.GONE);
            }
            viewHolder.desc.setText(lSection.mLabel);

            // The parent label is hidden for top-level sections that have none, so their cells
            // show only the section label.
            if (!TextUtils.isEmpty(lSection.mParentLabel)) {
                viewHolder.title.setText(lSection.mParentLabel);
                viewHolder.title.setVisibility(View.VISIBLE);
            } else {
                viewHolder.title.setVisibility(View.GONE);
            }
            view.setTag(R.integer.key_view_tag, lSection);
            view.setOnClickListener(this);
        }catch(Exception e){
            e.printStackTrace();
        }

        // If anything above throws, an empty View is returned so the list still receives a
        // non-null row.
        return (view)==null ? new View(mContext) : view;
    }

    @Override
    public void onClick(View v) {
        try {
            // Reads the section that getView stored, so a reused cell always reports its current
            // row.
            final SectionHandler.NewsSection lSection = (SectionHandler.NewsSection) v.getTag(R.integer.key_view_tag);
            if (lSection != null) {
                // The listener call runs on a new thread, so onSectionChanged must not touch views
                // directly.
                Thread lThread = new Thread() {
                    public void run() {
                        ((OnSectionChangeListener)mContext).onSectionChanged(lSection);
                    }

                };
                lThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DisplayImageOptions getImageOptions() {
        // A new options object is built on every getView call. The same placeholder is used while
        // loading, for an empty URI, and on failure, and images are cached in memory and on disk.
        return  new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img)
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    /**
     * Section change listener
     */
    public interface OnSectionChangeListener
    {
        void onSectionChanged(SectionHandler.NewsSection pSection);
    }
}
