/*
 * Shows a story's photos and media in a swipeable zoomable pager with a caption, an "N of M" index
 * and a play button, or hands a video or audio item straight to the player. onCreate reads the
 * intent extras. If the chosen item is video or audio it starts PlayerActivity and finishes;
 * otherwise it inflates the layout, binds views and builds the pager. Page count comes from the
 * worker adapter in MediaPhotos, while captions and types come from the static mediaList, so both
 * must list the same items in the same order. A single tap or a turn to landscape slides the
 * header and footer in or out.
 */
package com.calvabex.activity;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.imagepager.MediaPhotos;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

public class MediaViewer extends MFFragmentActivity implements GestureDetector.OnGestureListener, View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Created in setupPhotoViewer and shared by the pager's touch listener and onTouchEvent, so it
     * is null until the photo viewer has been set up.
     */
    public static GestureDetector mGestureScanner;
    /**
     * Static, so callers must fill it through setMediaList before starting this activity; position
     * i in the pager is read as element i here.
     */
    private static Vector<Media> mediaList;

    private TextView mImageDesc = null;
    private TextView mImageIndex = null;

    private View footerLayout = null;

    private View mHeader = null;

    private ViewPagerForImageZoom mPager;
    private ImagePagerAdapter mAdapter;

    private PhotosWorker mImageWorker;

    private String storyUrl;
    private String storyTitle;

    private ImageView mPlayButton = null;
    private ImageView mHasMorePhotos = null;
    private ImageView mHasVideo = null;

    private SectionHandler.NewsSection mSection;

    public static void setMediaList(Vector<Media> mediaList) {
        MediaViewer.mediaList = mediaList;
    }

    public static Vector<Media> getMediaList() {
        return mediaList;
    }

    /**
     * The main adapter that backs the ViewPager. A subclass of
     * FragmentStatePagerAdapter as there could be a large number of items in
     * the ViewPager and we don't want to retain them all in memory at once but
     * create/destroy them on the fly.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed when the adapter is built, so the page count does not follow later changes to the
         * worker adapter.
         */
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
            // Each page gets a fresh fragment that knows only its position; the fragment state
            // adapter may destroy and recreate it as the user swipes.
            return PhotoDetailFragment.newInstance(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final PhotoDetailFragment fragment = (PhotoDetailFragment) object;
            // Stops the fragment's pending image work before the adapter removes it, so a page
            // that scrolls away stops its load.
            fragment.cancelWork();
            super.destroyItem(container, position, object);
        }
    }

    //Single media item shown in the viewer
    public static class Media {
        public String type; //video, audio or photo
        public String caption;
        public String thumbnail; //image URL
        public String url; //media URL
        public String share_url; //URL used for sharing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before the media check because launchPlayerIfSingleMedia uses storyTitle
        // and mSection.
        storyUrl = getIntent().getStringExtra("StoryUrl");
        storyTitle = getIntent().getStringExtra("storyTitle");
        storyTitle = Utils.stripHTMLTags(storyTitle);

        mSection = (SectionHandler.NewsSection) getIntent().getSerializableExtra("section");
        int mediaIndex = getIntent().getIntExtra("mediaIndex", 0);

        // Finishing and returning before setContentView means no layout is inflated when the
        // player takes over.
        if (launchPlayerIfSingleMedia(mediaIndex)) {
            finish();
            return;
        }

        setPortraitOnlyOnPhone();

        // Must come before setupUI, whose findViewById lookups need this layout in place.
        setContentView(R.layout.media_viewer);

        setupUI();
        setupPhotoViewer(mediaIndex);
    }

    private boolean launchPlayerIfSingleMedia(int startIndex) {
        //If the selected media item is a video/audio, play it directly
        if (mediaList != null && mediaList.size() > 0) {
            Media media = mediaList.get(startIndex);

            if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                String mediaTitle = media.caption;
                // An empty or null caption falls back to the story title, e.g. caption "" with
                // title "Flood update" gives "Flood update".
                if (TextUtils.isEmpty(mediaTitle)) mediaTitle = storyTitle;
                mediaTitle = Utils.stripHTMLTags(mediaTitle);
                // Reads the preroll ad URL from mSection, so the "section" extra must be present
                // when the chosen item is video or audio.
                PlayerActivity.startActivity(this, false, true, false, mediaTitle, media.url, media.share_url, mSection.mPrerollAdUrl, 0);
                return true;
            }
        }
        return false;
    }

    private void setupUI() {
        mHeader = findViewById(R.id.header);
        mImageDesc = (TextView) findViewById(R.id.imageDesc);
        mImageIndex = (TextView) findViewById(R.id.imageIndex);
        mPlayButton = (ImageView) findViewById(R.id.play);
        mHasMorePhotos = (ImageView) findViewById(R.id.photos);
        mHasVideo = (ImageView) findViewById(R.id.video);
        footerLayout = findViewById(R.id.footer);
        mPlayButton.setOnClickListener(this);
    }

    private void setupPhotoViewer(int photoIndex) {
        // This activity is the gesture listener; only onSingleTapUp acts, and it toggles full
        // screen.
        mGestureScanner = new GestureDetector(getApplicationContext(), this);
        mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        setPhotoPager(photoIndex);
    }

    private void setPhotoPager(int photoIndex) {
        try {
            mImageWorker = new PhotosWorker(this);
            mImageWorker.setAdapter(MediaPhotos.imageWorkerUrlsAdapter);
            // The page count is the worker adapter's size, not mediaList.size(); updatePhotoText
            // indexes mediaList by page, so both lists need the same length.
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
            mPager = (ViewPagerForImageZoom) findViewById(R.id.imagepager);
            // Feeds pager touches to the gesture detector so a tap on a photo toggles the header
            // and footer.
            mPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mGestureScanner.onTouchEvent(event);
                }
            });
            mPager.setAdapter(mAdapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
            mPager.setOnPageChangeListener(this);

            // Runs before setCurrentItem because ViewPager calls onPageSelected only when the page
            // actually changes, so a start index of 0 would otherwise never fill the text.
            updatePhotoText();
            mPager.setCurrentItem(photoIndex);
        } catch (Exception e) {
            // Any failure here is only printed, leaving the screen without a working pager.
            e.printStackTrace();
        }
    }

    public PhotosWorker getImageWorker() {
        return mImageWorker;
    }

    public void updatePhotoText() {
        try {
            // Runs on every page change, so the full-page ad check is made once per page viewed.
            AdUtils.showFullPageAdIfRequired(this, mSection);

            // The play button shows only when the current item's type is video or audio, ignoring
            // case.
            String mediaType = mediaList.get(mPager.getCurrentItem()).type;
            if (mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("audio")) {
                mPlayButton.setVisibility(View.VISIBLE);
            } else {
                mPlayButton.setVisibility(View.INVISIBLE);
            }

            //hide image index if there is only one item
            if (mediaList.size() == 1) {
                mImageIndex.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) mImageDesc.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mHasMorePhotos.setVisibility(View.GONE);
            } else {
                mHasMorePhotos.setVisibility(View.VISIBLE);
                // Positions are zero-based, so page 2 of a five-item list shows "3 of 5".
                mImageIndex.setText((mPager.getCurrentItem() + 1) + " of " + mediaList.size());
            }

            int i;
            // Scans the whole list for any video or audio item; it breaks at the first match, so i
            // equals the size only when none was found.
            for (i = 0; i < mediaList.size(); i++) {
                if (mediaList.get(i).type.equalsIgnoreCase("video") || mediaList.get(i).type.equalsIgnoreCase("audio")) {
                    mHasVideo.setVisibility(android.view.View.VISIBLE);
                    break;
                }
            }
            if (i == mediaList.size()) {
                mHasVideo.setVisibility(android.view.View.INVISIBLE);
            }

            String desc = mediaList.get(mPager.getCurrentItem()).caption;
            if (desc != null) {
                desc = desc.trim();
            }
            mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
            if (TextUtils.isEmpty(desc)) {
                mImageDesc.setVisibility(View.GONE);
                // With no caption, the divider takes the index's visibility, so it disappears in
                // the single-item case.
                findViewById(R.id.line1).setVisibility(mImageIndex.getVisibility());
            } else {
                mImageDesc.setText(Utils.stripHTMLTags(desc));
                mImageDesc.setVisibility(View.VISIBLE);
            }
            // The action bar title is set on every page change, using the text stripped of HTML in
            // onCreate.
            if (!TextUtils.isEmpty(storyTitle)) {
                TextView actionBarTitle = (TextView) findViewById(android.R.id.title);
                actionBarTitle.setText(storyTitle);
            }
            String imageUrl = mediaList.get(mPager.getCurrentItem()).url;
            String imageCaption = mediaList.get(mPager.getCurrentItem()).caption;
            // Every page view is logged with category "Photo", whatever the item's type.
            Analytics.logMediaEvent("Multimedia_Photo", mSection.mLabel, imageUrl, imageCaption, "Photo", "View");
            Utils.log("Multimedia_Photo: " + imageUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playVideo() {
        try {
            String mediaTitle = mediaList.get(mPager.getCurrentItem()).caption;
            if (TextUtils.isEmpty(mediaTitle)) mediaTitle = storyTitle;
            PlayerActivity.startActivity(this, false, true, false, mediaTitle, mediaList.get(mPager.getCurrentItem()).url,
                    mediaList.get(mPager.getCurrentItem()).share_url, mSection.mPrerollAdUrl, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition is applied after the default back handling.
        overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
    }

    /**
     * Shows or hides the header and footer with a slide animation.
     */
    public void toggleFullScreen() {
        // The target state is worked out from the header alone; the footer simply follows it.
        int newVisibility = mHeader.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;

        Animation ani;
        Animation ani1;

        if (newVisibility == View.VISIBLE) {
            ani = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            ani1 = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
        } else {
            ani = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            ani1 = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
        }

        // The animation starts before the visibility change so the slide-out still plays while the
        // view is being hidden.
        mHeader.startAnimation(ani);
        mHeader.setVisibility(newVisibility);

        footerLayout.startAnimation(ani1);
        footerLayout.setVisibility(newVisibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches that reach the activity outside the pager go to the same detector.
        return mGestureScanner.onTouchEvent(e);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Refreshes caption, index, play button and analytics for the newly shown page.
        updatePhotoText();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Returning false leaves the tap unconsumed after the header and footer toggle.
        toggleFullScreen();
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The back control and the title both close the viewer with the same slide used by
        // onBackPressed.
        if (id == R.id.back || id == android.R.id.title) {
            this.finish();
            this.overridePendingTransition(R.anim.slide_left_middle,
                    R.anim.slide_middle_to_right);
        } else if (id == R.id.prev) {
            int currentItem = mPager.getCurrentItem();
            // Stops at the first page; the pager is not moved below position 0.
            if (currentItem > 0) {
                mPager.setCurrentItem(currentItem - 1);
            }
        } else if (id == R.id.next) {
            int currentItem = mPager.getCurrentItem();
            if (currentItem < (mediaList.size())) {
                mPager.setCurrentItem(currentItem + 1);
            }
        } else if (id == R.id.play) {
            // Plays whatever item the pager currently shows, with the same fallback to the story
            // title.
            playVideo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a switch to landscape toggles the bars; returning to portrait leaves them as they
        // are.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullScreen();
        }
        super.onConfigurationChanged(newConfig);
    }
}
