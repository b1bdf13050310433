/*
 * Hosts a page with four tab buttons (sections, saved stories, search and settings). Each tab
 * removes the notification and about fragments, then swaps its own fragment into
 * fragment_container. The selected tab's icon turns white on an app-coloured background, and its
 * content description becomes the page title; unselected icons are tinted with the app colour. The
 * sections tab opens on creation, followed by settings when the arguments ask for it. Any other
 * clickable view closes the page, except the offline button, which opens the offline options.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.offline.OfflineOptions;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

public class SettingsPage extends Fragment implements View.OnClickListener
{
	/**
	 * Set by every constructor call, so getInstance returns the most recently constructed page, or
	 * null before the first.
	 */
	private static SettingsPage	mSettingsPage	= null;

	public static final String	ID				= "SETTINGS_PAGE_FRAGMENT";

	private View				mViewParent		= null;
	private TextView selected_option;
	ImageButton btnSections;
	ImageButton btnSaved;
	ImageButton btnSearch;
	ImageButton btnSettings;	

	public SettingsPage()
	{
		super();
		SettingsPage.mSettingsPage = this;
	}

	public static SettingsPage getInstance()
	{
		return mSettingsPage;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mViewParent = inflater.inflate(R.layout.activity_settings_page,
				container, false);
		// An arguments bundle must be supplied; without one getArguments returns null and this
		// call throws.
		initFragment(getArguments().getBoolean("openSettings"));
		return mViewParent;
	}

	protected void initFragment(boolean openSettings)
	{
		if (MFApp.isPhone())
			mViewParent.findViewById(android.R.id.empty).setVisibility(
					View.GONE);


		btnSections = (ImageButton) mViewParent.findViewById(R.id.menu);
		if(new ConfigPrefs.AppPrefs(getActivity()).isOfflineModeEnabled() )
		{
		mViewParent.findViewById(R.id.offline).setVisibility(View.VISIBLE);
		}
		UIUtils.setStroke(btnSections);
		btnSections.setOnClickListener(this);
		
		btnSaved = (ImageButton) mViewParent.findViewById(R.id.saved);
		btnSaved.setOnClickListener(this);
		UIUtils.setAppColor(btnSaved);
		UIUtils.setStroke(btnSaved);

		btnSearch = (ImageButton) mViewParent.findViewById(R.id.search);

		// Search is shown and wired only when a search URL is configured. Otherwise it gets no
		// listener, colour or stroke here, yet updateSelectedButton still receives it on every tab
		// change, so the view must exist in the layout.
		if (!TextUtils.isEmpty(new ConfigPrefs.AppPrefs(getActivity()).getSearchUrl()))
		{
			btnSearch.setVisibility(View.VISIBLE);
			btnSearch.setOnClickListener(this);
			UIUtils.setAppColor(btnSearch);			
			UIUtils.setStroke(btnSearch);
		}

		btnSettings = (ImageButton) mViewParent.findViewById(R.id.setting);
		btnSettings.setOnClickListener(this);
		UIUtils.setAppColor(btnSettings);
		UIUtils.setStroke(btnSettings);
		selected_option=(TextView) mViewParent.findViewById(R.id.fragmentTitle);

		ImageView back = (ImageView) mViewParent.findViewById(R.id.back);
		back.setOnClickListener(this);		
		UIUtils.setAppColor(back);
		
		ImageButton offline = (ImageButton) mViewParent.findViewById(R.id.offline);
		offline.setOnClickListener(this);		
		UIUtils.setAppColor(offline);
		
		mViewParent.findViewById(android.R.id.empty).setOnClickListener(this);

		// Always starts on the sections tab, committing a SectionSelectorFragment. When
		// openSettings is true a second replace follows at once, so the settings fragment ends up
		// in the container.
		setSelectedButton(R.id.menu);		
		if(openSettings)						
		{
			openSettingsFragment();
		}
	}

	private void openSettingsFragment()
	{
		updateSelectedButton(btnSections, false);
		updateSelectedButton(btnSaved, false);
		updateSelectedButton(btnSearch, false);
		updateSelectedButton(btnSettings, true);
		
		removeChildFragments(getFragmentManager());
		
		SettingsFragment frag = new SettingsFragment();
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, frag, "SETTINGS_FRAGMENT").commit();
	}
	
	private void updateSelectedButton(ImageButton button, boolean selected)
	{
		// The selected state is set first, so the StateListDrawable's current drawable is the
		// selected one before it is recoloured.
		button.setSelected(selected);
		
		if (selected)
		{
			// Background selection
			StateListDrawable stateDrawable = (StateListDrawable) button.getBackground();
					
			// The background must be a StateListDrawable whose current drawable is a
			// GradientDrawable, or these casts throw ClassCastException.
			GradientDrawable gradientDrawable = (GradientDrawable) stateDrawable.getCurrent();
			int colorselect=MFApp.getAppColor();
			gradientDrawable.setColor(colorselect);
			button.setColorFilter(Color.WHITE);
			selected_option.setText(button.getContentDescription());			
		}
		else
		{
			button.setColorFilter(MFApp.getAppColor());
		}
		// Only the search tab drives the title's visibility: hidden while search is selected,
		// shown again whenever search is marked unselected, which every other tab change does.
		if(button.getId() == btnSearch.getId())
		{
			selected_option.setVisibility(selected ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Swaps the title for a string resource and back, keeping the replaced text in the title's
	 * tag. Calls do not nest: two nonzero calls store the overriding text, so the following zero
	 * call restores that instead of the tab name. A zero call with no saved text sets the title to
	 * null.
	 */
	public void updateSelectedButton(int titleStringResId)
	{
		if(titleStringResId == 0)
		{
			String titleText=(String) selected_option.getTag();
			selected_option.setText(titleText);
			selected_option.setTag(null);
		}
		else
		{
			String currentTitleText=selected_option.getText().toString();
			selected_option.setTag(currentTitleText);
			selected_option.setText(titleStringResId);
		}
		
	}	
	
	private void setSelectedButton(int buttonId)
	{
		// Each branch marks exactly one tab selected and the other three unselected, then removes
		// the extra fragments before replacing the container.
		if (buttonId== btnSections.getId())
		{
			updateSelectedButton(btnSections, true);
			updateSelectedButton(btnSaved, false);
			updateSelectedButton(btnSearch, false);
			updateSelectedButton(btnSettings, false);
			removeChildFragments(getFragmentManager());
			
			SectionSelectorFragment section = new SectionSelectorFragment();							
			getFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, section, SectionSelectorFragment.TAG)
			.commit();
		}
		else if (buttonId==btnSaved.getId())
		{
			updateSelectedButton(btnSections, false);
			updateSelectedButton(btnSaved, true);
			updateSelectedButton(btnSearch, false);
			updateSelectedButton(btnSettings, false);
			removeChildFragments(getFragmentManager());

			SavedStoryFragment saved = new SavedStoryFragment();							
			getFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, saved, "SAVED_SECTION_FRAGMENT")
			.commit();
		}
		else if (buttonId==btnSearch.getId())
		{
			updateSelectedButton(btnSections, false);
			updateSelectedButton(btnSaved, false);
			updateSelectedButton(btnSearch, true);
			updateSelectedButton(btnSettings, false);
			removeChildFragments(getFragmentManager());

			SearchFragment search = new SearchFragment();							
			getFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, search, "SEARCH_FRAGMENT")
			.commit();
		}
		else if (buttonId==btnSettings.getId())
		{
			openSettingsFragment();
		}
	}	

	@Override
	public void onClick(View v)
	{		

		// Any view other than the four tab buttons, apart from the offline button, hides the
		// keyboard and closes the page with a back press. The offline button opens the offline
		// download options.
		if (!( (v.getId()==btnSections.getId())
				||(v.getId()==btnSaved.getId())
				|| (v.getId()==btnSearch.getId())
				|| (v.getId()==btnSettings.getId()) ))
		{
			if(v.getId()!=R.id.offline)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				getActivity().onBackPressed();
			}
			else
				startActivity(new Intent(getActivity(), OfflineOptions.class));
		}
		else
		{
			setSelectedButton(v.getId());
		}
	}

	/**
	 * Called before every tab swap, with the same manager the tab fragments are committed to.
	 */
	public static void removeChildFragments(FragmentManager fragmentManager)
	{
		NotificationSettings.removeFragment(fragmentManager);
		AboutFragment.removeFragment(fragmentManager);
	}
}
