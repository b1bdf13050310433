/*
 * Shows the user's saved stories, read from ContentTable, as a list, and opens StoryView at the
 * tapped position. The root view is built once and reused across onCreateView calls. initialiseUI
 * loads the saved items, builds a synthetic SAVED section and installs the adapter, or hides the
 * list when nothing is saved. Rows use one of two layouts, chosen by whether an image URL can be
 * found for the item. Before StoryView is launched, contentList and mSection are handed to it
 * through static setters. When it returns result code 2, the list is reloaded from the database.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.SavedStoryFragment.ViewHolder.RowType;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedStoryFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	  public final static String TAG = "SAVED_SECTION_FRAGMENT";
	
	  private ListView mListView = null;
	  private TextView mTextView = null;
	  /**
	   * Kept across onCreateView calls so the list and its loaded data are not rebuilt each time
	   * the fragment's view is recreated.
	   */
	  private View root_view = null;
	  /**
	   * Assigned only in initialiseUI when saved items exist; the adapter constructor and getView
	   * read it.
	   */
	  private NewsSection mSection = null;

	  /**
	   * Shared by reference with the adapter and with StoryView; null or empty means nothing is
	   * saved.
	   */
	  Vector<ContentItem> contentList = null;
	  
	  private ListArrayAdapter mListAdapter = null;

	  /**
	   * Cached child views stored as a row's tag. rowType records which layout the row was
	   * inflated from, so getView reuses a recycled row only when the layouts match. Only
	   * ROW_WITH_ICON and ROW_WITHOUT_ICON are assigned in this class.
	   */
	  public static class ViewHolder {
		    public static enum RowType {
		      FEATURE_ROW,
		      FEATURE_ROW_LANDSCAPE,
		      ROW_WITH_ICON,
		      ROW_WITHOUT_ICON,
		      GALLERY,
		      DUMMY
		    }

		    public RowType rowType;

		    public TextView title, desc;
		    public ImageView icon, contentType;
		    public ProgressBar progressBar;
		    public ImageView shareButton;
		    /**
		     * Set at the end of each successful getView to the row index the view was last bound
		     * to.
		     */
		    public int position;
		  }
	  
	  /**
	   * Reads contentList directly rather than ArrayAdapter's own storage, which is why getCount
	   * and getItem are overridden and the resource id passed up is unused.
	   */
	  private class ListArrayAdapter extends ArrayAdapter<ContentItem> {
		    private final Context mContext;
		    private boolean canUsePaidContentIcon = false;
		    private String timeZone = null;
		    private final DisplayImageOptions imgOptions;
		    /**
		     * Snapshot of the list size taken at construction. If contentList changes, a new
		     * adapter is needed, which is what initialiseUI and onActivityResult build.
		     */
		    private final int count;

		    public ListArrayAdapter(Context context) {
		      super(context, -1);
		      imgOptions = Utils.getImageOptions();

		      mContext = context;
		      canUsePaidContentIcon = canUsePaidContentIcon(mSection);
		      timeZone = new AppPrefs(getActivity()).getTimezone();

		      count = contentList != null ? contentList.size() : 0;
		    }

		    /**
		     * True only when the section's product code is neither empty nor the text "null". It
		     * also needs either the forcePaidContentIcon resource set, or a stored login URL, or
		     * failing that an authentication URL, that is not empty or "null". The SAVED section
		     * from getSavedSection has an empty product code, so for it this returns false.
		     */
		    private boolean canUsePaidContentIcon(NewsSection section) {
		      if (section != null && section.mProductCode != null &&
		          section.mProductCode.length() > 0 &&
		          !section.mProductCode.equalsIgnoreCase("null")) {
		        if (getResources().getBoolean(R.bool.forcePaidContentIcon)) {
		          return true;
		        } else {
		          String url = new AppPrefs(getActivity()).getLoginUrl();
		          // The authentication URL is consulted only when the login URL is empty.
		          if (TextUtils.isEmpty(url)) {
		            url = new AppPrefs(getActivity()).getAuthenticationUrl();
		          }

		          if (url != null && url.length() > 0 && !url.equalsIgnoreCase("null")) {
		            return true;
		          }
		        }
		      }

		      return false;
		    }

		    @Override
		    public int getCount() {
		      return count;
		    }

		    @Override
		    public ContentItem getItem(int pos) {
		      return contentList.get(pos);
		    }

		    /**
		     * A null entry makes its row unclickable; otherwise ArrayAdapter's default applies.
		     */
		    public boolean isEnabled(int pos) {
		      ContentItem item = contentList.get(pos);
		      if (item == null) {
		        return false;
		      }

		      return super.isEnabled(pos);
		    }

		    @Override
		    public View getView(int position, View cView, ViewGroup parent) {
		      // Stays null until a layout is chosen. If anything below throws before that, the
		      // fallback at the end returns a blank view.
		      View convertView = null;
		      try {
		        ContentItem item = getItem(position);

		        boolean isVideoContent = false;
		        String iconPath = item.getIconPath();
		        // With no usable icon path, the first entry of the JSON media list is tried. For
		        // [{"type":"video","thumbnail":"t.jpg"}], iconPath becomes t.jpg and the row is
		        // flagged as video or audio. For any other type, the entry's media field is used
		        // instead.
		        if (iconPath == null || iconPath.length() == 0 || iconPath.equalsIgnoreCase("null")) {
		          String mediaList = item.getMediaList();
		          if (mediaList != null) {
		            try {
		              JSONArray jmediaList = new JSONArray(mediaList);
		              if (jmediaList.length() > 0 && !jmediaList.isNull(0)) {
		                JSONObject media = jmediaList.getJSONObject(0);
		                String type = media.optString("type");
		                if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
		                  iconPath = media.optString("thumbnail");
		                  isVideoContent = true;
		                } else {
		                  iconPath = media.optString("media");
		                }
		              }
		            } catch (Exception e) {
		              // Malformed media JSON is only logged; iconPath keeps its empty value and
		              // the row gets the layout without an icon.
		              e.printStackTrace();
		            }
		          }
		        }

		        // Decides the layout: a non-empty path other than "null" selects the icon row.
		        boolean hasIconPath = !TextUtils.isEmpty(iconPath) && !iconPath.equalsIgnoreCase("null");
		        ViewHolder holder = null;

		        if (hasIconPath) {
		          if (cView != null)
		            holder = (ViewHolder) cView.getTag();

		          // Reuse the recycled row only if it has the matching layout
		          if (holder != null && holder.rowType == RowType.ROW_WITH_ICON)
		            convertView = cView;

		          if (convertView == null) {
		            // Inflated without a parent; the row's layout params are set once at the end
		            // of getView.
		            convertView = View.inflate(getActivity(), R.layout.section_front_row_with_icon, null);

		            holder = new ViewHolder();
		            holder.rowType = RowType.ROW_WITH_ICON;

		    	            holder.title = (TextView) convertView.findViewById(R.id.title);
		    	            holder.desc = (TextView) convertView.findViewById(R.id.description);
		    	            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
		    	            holder.contentType = (ImageView) convertView.findViewById(R.id.type);
		    	                    
		            convertView.setTag(holder);
		          }

		            ImageLoader.getInstance().displayImage(iconPath, holder.icon, imgOptions);

		    	            // The type badge shows when the media list gave a video or audio
		    	            // entry, or when the item's own type is video or audio.
		    	            if(!isVideoContent){
		    	            	if(!item.getType().equals("video") && !item.getType().equals("audio"))
		    	            		holder.contentType.setVisibility(View.GONE);
		    	            	else
		    	            		holder.contentType.setVisibility(View.VISIBLE);
		    	            }else{
		    	            	holder.contentType.setVisibility(View.VISIBLE);
		    	            }
		        } else {
		          if (cView != null)
		            holder = (ViewHolder) cView.getTag();

		          // Same reuse rule as the icon branch, checked against the icon-less layout.
		          if (holder != null && holder.rowType == RowType.ROW_WITHOUT_ICON)
		            convertView = cView;

		          if (convertView == null) {
		            convertView = View.inflate(getActivity(), R.layout.section_front_row_without_icon, null);

		            holder = new ViewHolder();
		            holder.rowType = RowType.ROW_WITHOUT_ICON;

		            holder.title = (TextView) convertView.findViewById(R.id.title);
		            holder.desc = (TextView) convertView.findViewById(R.id.description);

		            convertView.setTag(holder);
		          }
		        }

		        // White and light-grey text is used only for the first row of a section that has
		        // an image and is neither SAVED nor search results. With the SAVED section from
		        // getSavedSection, the black and dark-grey branch is taken.
		        if (mSection.mSectionType != SectionHandler.SectionType.SAVED &&
		            mSection.mSectionType != SectionHandler.SectionType.SEARCH_RESULTS &&
		            position == 0 && hasIconPath) {
		          holder.title.setTextColor(Color.WHITE);
		          holder.desc.setTextColor(Color.LTGRAY);
		        } else {
		          holder.title.setTextColor(Color.BLACK);
		          holder.desc.setTextColor(Color.DKGRAY);
		        }

		        // Set the title
		        if (holder.title != null && item.getTitle() != null) {
		          String title = Utils.stripHTMLTags(item.getTitle());

		          // In the saved list, items come from many sections, so the paid icon check is
		          // re-run against each item's own section. The result applies to that row only.
		          if (item.isPaid()) {
		            boolean showPaidIcon = canUsePaidContentIcon;
		            if (mSection.mSectionType == SectionHandler.SectionType.SAVED) {
		              showPaidIcon = canUsePaidContentIcon(SectionHandler.getSection(item.getSectionID()));
		            }

		            if (showPaidIcon) {
		              ImageSpan imgSpan = new ImageSpan(getActivity(), R.drawable.paid_content);
		              // The two leading spaces give the span something to replace: the image
		              // covers index 0, and the second space separates it from the title.
		              SpannableString spfl = new SpannableString("  " + title);
		              spfl.setSpan(imgSpan, 0, 1, 0);
		              holder.title.setText(spfl);
		            } else {
		              holder.title.setText(title);
		            }
		          } else {
		            holder.title.setText(title);
		          }
		        }

		        // Set the desc
		        Timestamp ts = item.getModifiedPubDate();
		        // The modified date is preferred, with the publication date as fallback; rows with
		        // neither keep an unchanged description.
		        ts = ts != null ? ts : item.getPubDate();
		        if (holder.desc != null && ts != null) {
		          // Conversion to the stored time zone happens only when the section URL is null.
		          // getSavedSection sets mUrl to an empty string, so saved rows are not converted.
		          if (mSection.mUrl == null && timeZone != null && timeZone.length() > 0) {
		            ts = ArticleTimeStamp.convertToLocalTime(ts, timeZone);
		          }

		          // Overrides the text colour chosen above with one ArticleTimeStamp picks for
		          // this timestamp.
		          int tintColor = Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, ts));
		          String desc = Utils.stripHTMLTags(ArticleTimeStamp.getTimeStamp(mContext, ts, false));

		          holder.desc.setText(desc);
		          holder.desc.setTextColor(tintColor);
		        }

		        holder.position = position;
		      } catch (Exception e) {
		        e.printStackTrace();
		      }

		      // convertView is null only when an exception was thrown before a layout was chosen.
		      if (convertView == null) {
		        Log.w(MFApp.class.getSimpleName(), "Something went wrong here...");
		      } else {
		        // Every row gets the same fixed height from savedSectionRowHeight, whichever
		        // layout it uses.
		        int height = (int) getResources().getDimension(R.dimen.savedSectionRowHeight);
		        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		      }

		      // A blank view is returned rather than null, because ListView needs a view for every
		      // position.
		      return (convertView != null) ? convertView : new View(getActivity());
		    }
		  }

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (root_view == null) {
	      root_view = inflater.inflate(R.layout.fragment_saved_story, container, false);
	      initialiseUI(root_view);
	    }

	    return root_view;
	  }

	  /**
	   * mSection must be set before the adapter is built, since the adapter constructor reads it
	   * to decide the paid-icon default.
	   */
	  private void initialiseUI(View view) {
	    mListView = (ListView) view.findViewById(R.id.listView);
	    DrawableUtils.DrawableStateList stateListDrawable = new DrawableUtils.DrawableStateList();
	    stateListDrawable.addState(android.R.attr.state_pressed, -1, true);
	    mListView.setSelector(stateListDrawable);
	    mListView.setOnItemClickListener(this);
	    mTextView = (TextView) view.findViewById(R.id.textView);

	    ContentTable cT = new ContentTable();
	    // Saved items are read once here; later changes are picked up only through
	    // onActivityResult.
	    contentList = cT.getSavedContentList();
	    if (contentList != null && contentList.size() > 0) {
	      mSection = getSavedSection();
	      mTextView.setVisibility(View.GONE);
	      mListAdapter = new ListArrayAdapter(getActivity());
	      mListView.setAdapter(new ListArrayAdapter(getActivity()));
	      mListAdapter.notifyDataSetChanged();
	    } else {
	      mListView.setVisibility(View.GONE);
	    }
	  }
	  
	  
	  /**
	   * Builds a section object describing the saved list: empty product code and URL, no feature
	   * story, an inline ad frequency of 0 and type SAVED. Its id reuses the string resource id of
	   * its label.
	   */
	  public NewsSection getSavedSection(){
		      NewsSection section = new NewsSection();
		      
	    	  section.mSectionId = R.string.saved_stories;
	    	  section.mLabel = getActivity().getString(R.string.saved_stories);
	    	  section.mParentLabel = null;

	    	  section.mAType = "";
	    	  section.mUrl = "";

	    	  section.mProductCode = "";

	    	  section.mUseFeatureStory = false;
	    	  section.mInlineAdFrequency = 0;
	    	  section.mSectionType = SectionHandler.SectionType.SAVED;

	    	  return section;
	      }

	  @Override
	  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // StoryView gets the list and section through static setters and the tapped position
	    // through the intent, so the position indexes the same contentList it receives.
	    StoryView.setContentList(contentList);
	    StoryView.setSection(mSection);
	    Intent intent = new Intent(getActivity(), StoryView.class);
	    intent.putExtra("ContentIdPosition", position);
	    intent.putExtra("timeline", false);
	    startActivityForResult(intent, SHOW_ARTICLE);
	  }

	  /**
	   * Request code matched in onActivityResult to recognise returns from StoryView.
	   */
	  private final int SHOW_ARTICLE = 7;

	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d("", "SavedStoryFragment::onActivityResult()");
	    // Only result code 2 from StoryView triggers a reload from the database; other results
	    // leave the list unchanged.
	    if (requestCode == SHOW_ARTICLE && resultCode == 2) {
	      ContentTable cT = new ContentTable();
	      contentList = cT.getSavedContentList();
	      if (contentList != null && contentList.size() > 0) {
	          mTextView.setVisibility(View.GONE);
	          mListAdapter = new ListArrayAdapter(getActivity());
	          mListView.setAdapter(new ListArrayAdapter(getActivity()));
	          mListAdapter.notifyDataSetChanged();
	      } else {
	        // When nothing is left, the list is hidden and the text view, hidden earlier, is shown
	        // again.
	        mListView.setVisibility(View.GONE);
	        mTextView.setVisibility(View.VISIBLE);
	      }
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	  }
}
