/*
 * Shows a two-page section menu inside a ViewSwitcher. The first page lists the top-level sections
 * from SectionHandler, and the second lists the subsections of the tapped parent. Tapping a parent
 * that has subsections stores its position as the parent list's tag, fills the child adapter and
 * slides forward. Tapping a leaf parent or a child goes to loadSection, which acts by section
 * type, and the back button slides back. The static mParentIndex and mChildIndex, found from
 * SectionHandler's current section when the view is built, mark the current entry in both adapters
 * and are shared by every instance.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils.BaronType;

import java.util.List;

public class SectionSelectorFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener
{
	public static final String	TAG	= "SECTION_SELECTOR_FRAGMENT";

	private View				mViewParent		= null;
	private ViewSwitcher		mSectionSelector = null;

	private ListView			mParentListView;
	private ListView			mChildListView;

	private ParentSectionAdapter mParentAdapter;
	private ChildSectionAdapter mChildAdapter;

	protected List<NewsSection>	mMainSectionList;

	/**
	 * Static, so the highlight outlives this instance; if setCurrentSection finds no match, the
	 * values from the last match remain.
	 */
	private static int mChildIndex	= 0;
	private static int mParentIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The view is built once per instance; later calls return it without reloading the section
		// list or recomputing the highlight indices.
		if (mViewParent != null)
			return mViewParent;

		mViewParent = inflater.inflate(R.layout.section_selector, container,
				false);
		mSectionSelector = (ViewSwitcher) mViewParent
				.findViewById(R.id.sectionSelector);

		View backbtn = mSectionSelector.findViewById(R.id.back);
		backbtn.setOnClickListener(this);

		try
		{
			// Must run before the parent adapter is filled, since it loads mMainSectionList and
			// the indices that getView reads.
			setCurrentSection();

			mParentListView = (ListView) mViewParent
					.findViewById(android.R.id.list);
			mParentAdapter = new ParentSectionAdapter(getActivity());
			mParentAdapter.addAll(mMainSectionList);
			mParentListView.setAdapter(mParentAdapter);
			mParentListView.setOnItemClickListener(this);

			mChildListView = (ListView) mViewParent
					.findViewById(R.id.childList);
			mChildAdapter = new ChildSectionAdapter(getActivity());
			mChildListView.setAdapter(mChildAdapter);
			mChildListView.setOnItemClickListener(this);

			mParentListView.setSelector(R.drawable.bg_visible_selection);
			mChildListView.setSelector(R.drawable.bg_visible_selection);

			// The parent list's tag holds the position whose subsections the child page shows, or
			// null for none; it starts at the first section when that one has subsections. An
			// empty section list makes get(0) throw, and the catch below absorbs it.
			List<NewsSection> list = mMainSectionList.get(0).mSubSectionList;
			if (list != null && list.size() > 0)
				mParentListView.setTag(0);
			else
				mParentListView.setTag(null);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return mViewParent;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.back)
		{
			mSectionSelector.setInAnimation(getActivity(),
					R.anim.slide_left_middle);
			mSectionSelector.setOutAnimation(getActivity(),
					R.anim.slide_middle_to_right);
			mSectionSelector.showPrevious();
		}
	}

	private void setCurrentSection()
	{
		mMainSectionList = SectionHandler.getSectionList();
		NewsSection currentSection = SectionHandler.getCurrentSection();

		// Example: with sections [News, Sports{Local, College}] and College as the current
		// section, News neither matches nor has subsections; the Sports subsection loop then
		// matches at 1, giving parent 1 and child 1. The inner break leaves only the subsection
		// loop, so later main sections are still scanned.
		for (int mainSectionIndex = 0; mainSectionIndex < mMainSectionList.size(); mainSectionIndex++)
		{
			NewsSection section = mMainSectionList.get(mainSectionIndex);

			if (section.equals(currentSection))
			{
				mParentIndex = mainSectionIndex;
				mChildIndex = 0;
				break;
			} else
			{
				if (section.mSubSectionList != null && section.mSubSectionList.size() > 0)
				{
					for (int subSectionIndex = 0; subSectionIndex < section.mSubSectionList
							.size(); subSectionIndex++)
					{
						NewsSection subSection = section.mSubSectionList
								.get(subSectionIndex);
						if (subSection.equals(currentSection))
						{
							mParentIndex = mainSectionIndex;
							mChildIndex = subSectionIndex;
							break;
						}
					}
				}
			}
		}
	}

	private boolean loadSection(NewsSection newsSection)
	{
            Log.d("", "SectionSelectorFragment::loadSection()");
		Analytics.logEvent("Section Selected", "Selection", newsSection.mLabel);
		WhizGoogleAnalytics.logScreenView(newsSection.mLabel, newsSection.mLabel, null, null);
		// Only these three types load in place. The menu is closed with a back press first, the
		// section goes to SectionHandler, and the host is cast to SectionFront, so any other host
		// activity throws ClassCastException. This branch alone returns true.
		if (newsSection.mSectionType == SectionType.LIST
				|| newsSection.mSectionType == SectionType.LIVEAUDIO
				|| newsSection.mSectionType == SectionType.TIMELINE)
		{
			getActivity().onBackPressed();
			SectionHandler.loadSection(newsSection, false);
			((SectionFront)getActivity()).showToolTip();
			return true;
		} else if (newsSection.mSectionType == SectionType.ISAY)
		{
			new ISay().show(getFragmentManager(), "ISAY_DIALOG_FRAGMENT");
		} else if (newsSection.mSectionType == SectionType.WEBKIT)
		{
			Intent intent = new Intent(getActivity(), Webkit.class);
			intent.putExtra("WebKitUrl", newsSection.mUrl);
			intent.putExtra("Title", newsSection.mLabel);
			intent.putExtra("WebkitSection", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MFFragmentActivity.leaveCalled = true;
			startActivity(intent);
		} else if (newsSection.mSectionType == SectionType.EXTERNAL)
		{
			MFApp.onSectionSelected(newsSection);
		} else if (newsSection.mSectionType == SectionType.BARON_WEATHER)
		{
			try
			{
				// The URL field picks the weather view, ignoring case; any other value does
				// nothing, and a null URL throws into the catch below. The banner ad goes in the
				// third argument for the forecast and in the fourth for the map.
				if (newsSection.mUrl.equalsIgnoreCase("forecast"))
				{
					UIUtils.launchBaron(getActivity(), BaronType.FORECAST, newsSection.mDfpBannerAd, "");
				}
				else if (newsSection.mUrl.equalsIgnoreCase("alerts"))
				{
					UIUtils.launchBaron(getActivity(), BaronType.ALERTS, "", "");
				}
				else if (newsSection.mUrl.equalsIgnoreCase("map"))
				{
					UIUtils.launchBaron(getActivity(), BaronType.RADAR, "", newsSection.mDfpBannerAd);
				}			
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		return false;
	}

	private void setupChildSectionList(List<NewsSection> sectionList)
	{
		try
		{
			// Callers set the tag first; a null tag fails the unboxing here, and the child list is
			// left as it was.
			int parentIndex = (Integer) mParentListView.getTag();
			Button back = (Button) mSectionSelector.findViewById(R.id.back);
			back.setText(mMainSectionList.get(parentIndex).mLabel);
			mChildAdapter.clear();
			mChildAdapter.addAll(sectionList);
			mChildAdapter.notifyDataSetChanged();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void handleParentSectionClick(final int position)
	{
		List<NewsSection> subSectionList = mMainSectionList.get(position).mSubSectionList;
		if (subSectionList != null && subSectionList.size() > 0)
		{
			// The tag must be set before setupChildSectionList, which reads it for the back
			// button's label, and before the child rows call getParentIndex.
			mParentListView.setTag(position);
			setupChildSectionList(subSectionList);
			mSectionSelector.setInAnimation(getActivity(),
					R.anim.slide_right_to_middle);
			mSectionSelector.setOutAnimation(getActivity(),
					R.anim.slide_middle_to_left);
			mSectionSelector.showNext();
		} else
		{
			// A leaf parent clears the tag, so the child adapter falls back to mParentIndex.
			mParentListView.setTag(null);
			loadSection(mParentAdapter.getItem(position));
		}
	}

	private void handleChildSectionClick(final int position)
	{
		NewsSection newsSection = mChildAdapter.getItem(position);
		loadSection(newsSection);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		if (parent == mParentListView)
			handleParentSectionClick(position);
		else if (parent == mChildListView)
		{
			handleChildSectionClick(position);
		}
	}

	private class ParentSectionAdapter extends ArrayAdapter<NewsSection>
	{
		public ParentSectionAdapter(Context context)
		{
			// The -1 resource is never used because getView is overridden; convertView is ignored,
			// so every row is a fresh inflation.
			super(context, -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = View.inflate(getActivity(),
					R.layout.section_selector_group_item, null);
			try
			{
				NewsSection section = getItem(position);
				TextView label = (TextView) view.findViewById(R.id.label);
				label.setBackgroundColor(Color.TRANSPARENT);
				label.setText(section.mLabel);
				
				List<NewsSection> subSectionList = section.mSubSectionList;
				// A null subsection list leaves the arrow visible; only a non-null empty list
				// hides it.
				if (subSectionList != null && subSectionList.size() == 0)
				{
					view.findViewById(R.id.hasChildren).setVisibility(
							View.INVISIBLE);
				}
				if (position == mParentIndex)
				{
					view.setBackgroundResource(R.drawable.bg_selected_section);
				}
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return view;
		}
	}

	private class ChildSectionAdapter extends ArrayAdapter<NewsSection>
	{
		public ChildSectionAdapter(Context context)
		{
			super(context, -1);
		}

		/**
		 * Returns the tagged parent position, or mParentIndex when the tag is null, since unboxing
		 * null throws and is caught.
		 */
		private int getParentIndex()
		{
			int index = mParentIndex;
			try
			{
				index = (Integer) mParentListView.getTag();
			} catch (Exception e)
			{
				// No parent tag set; fall back to the current section's parent
			}
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = View.inflate(getActivity(),
					R.layout.section_selector_group_item, null);
			try
			{
				TextView label = (TextView) view.findViewById(R.id.label);
				label.setBackgroundColor(Color.TRANSPARENT);
				label.setText(getItem(position).mLabel);

				view.findViewById(R.id.hasChildren).setVisibility(
						View.INVISIBLE);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			// Highlights the current subsection only while the child page shows the current
			// section's parent. For example, tag 1 with mParentIndex 1 and mChildIndex 1
			// highlights row 1, while tag 0 highlights nothing.
			if ((getParentIndex() == mParentIndex) && (position == mChildIndex))
			{
				view.setBackgroundResource(R.drawable.bg_selected_section);
			}

			return view;
		}
	}
}
