/*
 * Shows a photo album as a full-screen swipeable pager with a thumbnail strip, share button,
 * description and analytics logging. The caller fills the static mPhotoList before launch. The
 * pager's page count comes from Photos.imageWorkerUrlsAdapter through PhotosWorker, while pager
 * positions index mPhotoList, so both must list the same photos in the same order. Each page
 * change runs updatePhotoText, which refreshes the share button, description and thumbnail
 * highlight and logs the view. A GestureDetector fed from both the pager and the activity turns
 * single taps into a header and footer toggle, and turning to landscape hides them.
 */
package com.calvabex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.Photos;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.shareintentutils.SharingHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.List;

@SuppressLint("NewApi")
public class PhotoViewer extends MFFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, GestureDetector.OnGestureListener {
	/**
	 * Read by pager position throughout this class; must be set before this activity starts.
	 */
	public static List<ContentTable.ContentItem> mPhotoList;
	private PhotosWorker mImageWorker;
	private ViewPagerForImageZoom mPager;
	private ImagePagerAdapter mAdapter;
	/**
	 * Rebuilt in each onCreate with this activity as listener, so taps reach the newest instance.
	 */
	public static GestureDetector mGestureScanner;
	/**
	 * Index of the highlighted thumbnail, kept so its background can be reset when another is
	 * selected.
	 */
	private int mOldPhotoId = 0;
	private final DisplayImageOptions imgOptions = Utils.getImageOptions();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPortraitOnlyOnPhone();
		setContentView(R.layout.photo_viewer);
		// Sets the header height before first layout; repeated on each configuration change.
		adjustHeaderHeight(getResources().getConfiguration());
		mGestureScanner = new GestureDetector(getApplicationContext(), this);
		
		//header
		final Intent intent = getIntent();
		final String title = intent.getStringExtra("AlbumTitle");
		((TextView)findViewById(R.id.sectionName)).setText(Utils.stripHTMLTags(title));
		TextView share = ((TextView)findViewById(R.id.share));
		UIUtils.setAppColor(share);
		UIUtils.setAppColor((ProgressBar) findViewById(R.id.progress));

		setPhotoPager();
		setupThumbnails();
		// The album title serves as screen name and label for these album-level events; per-photo
		// logging happens in updatePhotoText.
		WhizGoogleAnalytics.logScreenView(title, title, null, null);
		WhizGoogleAnalytics.logEvent("Photo Interactions", "Thumbnails Viewed", title, title, null, null);
		ComScoreAnalytics.onLogEvent("Photo Interactions", "Thumbnails Viewed: "+title);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
	    // Called only when the activity handles configuration changes itself; views are kept, so
	    // the thumbnail strip is rebuilt and the current page re-highlighted here.
	    super.onConfigurationChanged(newConfig);
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	View header = findViewById(R.id.header);
	    	// Landscape hides the bars only if they are showing; turning back to portrait does not
	    	// restore them, a tap does.
	    	if (header.getVisibility() == View.VISIBLE) {
	    		toggleFullScreen();
	    	}
	    }
	    adjustHeaderHeight(newConfig);
	    setupThumbnails();
	    if (mPager != null)
	    	setSelectedThumbnail(mPager.getCurrentItem());
	}

	private void adjustHeaderHeight(Configuration config) {
		// Phones only: the header is 40 scaled pixels in landscape and 50 in portrait; tablets
		// keep the layout's height.
		if (MFApp.isPhone()) {
	    	RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
	    	RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) header.getLayoutParams();
	    	if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    		lparams.height = Utils.scalePixels(this, 40);
	    	else lparams.height = Utils.scalePixels(this, 50);
	    	header.setLayoutParams(lparams);
		}
	}
	
	private void setupThumbnails() {
		try {
			final LinearLayout thumbs = (LinearLayout) findViewById(R.id.thumbnails);
			// Clears the strip first so a rebuild after rotation does not double the thumbnails.
			thumbs.removeAllViews();
			final int photoSz = mPhotoList.size();
			for (int i=0; i<photoSz; i++) {
				View view = View.inflate(this, R.layout.photo_thumbnail, null);
				// The tag is the boxed index, which onClick reads back as the page to show and
				// setSelectedThumbnail finds with findViewWithTag.
				view.setTag(i);
				view.setOnClickListener(this);
				final String icon = mPhotoList.get(i).getIconPath();
				ImageView imgView = (ImageView) view.findViewById(R.id.thumb);
				View busy = view.findViewById(R.id.busyIcon);
				UIUtils.setAppColor((ProgressBar) busy);
				imgView.setTag(busy);
				final SimpleImageLoadingListener listener = Utils.getImageListener();
				ImageLoader.getInstance().displayImage(icon, imgView, imgOptions, listener);
				thumbs.addView(view);
				// A 10 px untagged spacer follows each thumbnail; with no tag or listener it is
				// ignored by onClick and by tag lookups.
				View spacer = new View(this);
				spacer.setLayoutParams(new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.FILL_PARENT));
				thumbs.addView(spacer);
			}
			// Highlights the first thumbnail; onConfigurationChanged then moves the highlight to
			// the current page.
			setSelectedThumbnail(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSelectedThumbnail(int id) {
		try {
			View thumbnails = (View) findViewById(R.id.thumbnails);
			// findViewWithTag compares with equals, so the boxed int matches the Integer tags; a
			// missing view throws and is caught below, leaving the highlight unchanged.
			View old = thumbnails.findViewWithTag(mOldPhotoId);
			old.setBackgroundResource(R.drawable.bg_photo_thumbnail);
			old.setPadding(3, 3, 3, 3);
			View newView = thumbnails.findViewWithTag(id);
			newView.setBackgroundResource(R.drawable.bg_photo_thumbnail_selected);
			newView.setPadding(3, 3, 3, 3);
			mOldPhotoId = id;
			HorizontalScrollView thumbsLayout = (HorizontalScrollView) findViewById(R.id.thumbsLayout);
			// Scrolls to index times one thumbnail's width, e.g. index 4 with 80 px thumbnails
			// scrolls to x = 320.
			thumbsLayout.smoothScrollTo(id * old.getWidth(), 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setPhotoPager() {
		try {
			// Set up click handlers for the back button and section name
		    findViewById(R.id.back).setOnClickListener(this);
		    findViewById(R.id.sectionName).setOnClickListener(this);

		    mImageWorker = new PhotosWorker(this);
			mImageWorker.setAdapter(Photos.imageWorkerUrlsAdapter);
			// The page count is fixed here from the worker adapter's size.
			mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
	        mPager = (ViewPagerForImageZoom) findViewById(R.id.imagepager);
	        // Forwards pager touches to the gesture detector so a single tap on a photo toggles
	        // full screen.
	        mPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mGestureScanner.onTouchEvent(event);
				}
	        });
	
	        mPager.setAdapter(mAdapter);
	        mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
	        mPager.setOnPageChangeListener(this);
	        
	        // ViewPager does not report the first page through onPageSelected, so page 0's text,
	        // analytics and highlight are set up here.
	        updatePhotoText();
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        mPager.setCurrentItem(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public PhotosWorker getImageWorker() {
		return mImageWorker;
	}

	@Override
	public void onClick(View v) {
		// Only thumbnails carry a tag, always an Integer index; header and footer buttons have
		// none and are told apart by id.
		Object objTag = v.getTag();
		if (objTag != null) {
			int newPagerPos = (Integer) objTag;
			mPager.setCurrentItem(newPagerPos);
		}
		else {
			final int id = v.getId();
			if (id == R.id.next) {
				if (mPager.getCurrentItem() < mPhotoList.size())
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
			else if (id == R.id.prev) {
				// Moves back only when not on the first page.
				if (mPager.getCurrentItem() > 0)
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
			else if (id == R.id.share) {
				ContentTable.ContentItem contentItem = mPhotoList.get(mPager.getCurrentItem());
				new SharingHelper(this, contentItem.getTitle(), contentItem.getShareUrl()).getSharingChoice();
			}
			else if (id == R.id.back || id == R.id.sectionName) {
				finish();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
	    // The pager has already changed its current item, so updatePhotoText reads the new
	    // position from mPager.
	    updatePhotoText();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	private void toggleFullScreen() {
		final View header = (View) findViewById(R.id.header);
		final View footer = (View) findViewById(R.id.footer);
		int setVisibility = View.VISIBLE; 
		// The header's state decides the direction and the footer follows it, e.g. a visible
		// header hides both with the hide animations.
		if (header.getVisibility() == View.VISIBLE)
			setVisibility = View.GONE;
		else setVisibility = View.VISIBLE;

		Animation anim1, anim2;
		if (setVisibility == View.VISIBLE) {
			anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
			anim2 = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
		}
		else {
			anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
			anim2 = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
		}
		header.startAnimation(anim1);
		header.setVisibility(setVisibility);

		footer.startAnimation(anim2);
		footer.setVisibility(setVisibility);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the pager reach the same detector.
		return mGestureScanner.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		toggleFullScreen();
		return false;
	}

    public void updatePhotoText() {
    	try {
    		// Asks AdUtils whether to show a full-page ad for the current section on every page
    		// change.
    		AdUtils.showFullPageAdIfRequired(this, SectionFront.mSection);
    		// Keeps the header drawn above the pager.
    		findViewById(R.id.header).bringToFront();
    		if (TextUtils.isEmpty(mPhotoList.get(mPager.getCurrentItem()).getShareUrl())) {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                findViewById(R.id.share).setVisibility(View.INVISIBLE);
            }
            else {
                findViewById(R.id.share).setVisibility(View.VISIBLE);
            }
            String desc = mPhotoList.get(mPager.getCurrentItem()).getDescription();
            if (desc != null)
            	desc = desc.trim();
    		TextView tvDesc = (TextView) findViewById(R.id.imageDesc);
            tvDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
    		// Null descriptions and ones blank after trimming hide the text view entirely.
    		if (desc == null || desc.length() == 0) { 
    			tvDesc.setVisibility(View.GONE);
    		}
    		else {
    			tvDesc.setVisibility(View.VISIBLE);
    			tvDesc.setText(Utils.stripHTMLTags(desc));
    		}
        	// The item's URI is the title for all per-photo analytics; the label is the album name
        	// shown in the header.
        	String title = mPhotoList.get(mPager.getCurrentItem()).getUri();
        	String tlabel = Utils.stripHTMLTags(mPhotoList.get(mPager.getCurrentItem()).getTitle());
        	Analytics.logMediaEvent("Photo", SectionFront.mSection.mLabel, title, tlabel, "Photo", "View");
        	Parsely.trackPageView(this, title);
        	String label = ((TextView)findViewById(R.id.sectionName)).getText().toString();
        	WhizGoogleAnalytics.logScreenView(title, label, null, null);
        	ComScoreAnalytics.onLogEvent(title, label);
        	Utils.log("Photo: "+title);
			// Last step, so any exception earlier in this method skips the thumbnail highlight as
			// well as the remaining logging.
			setSelectedThumbnail(mPager.getCurrentItem());
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * Creates each PhotoDetailFragment from its position and cancels its work when the pager
	 * destroys it; the size is fixed at construction, so later changes to the list are not
	 * reflected.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoDetailFragment.newInstance(position);
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	((PhotoDetailFragment)object).cancelWork();
            super.destroyItem(container, position, object);
        }
    }
}
