/*
 * Shows one video item, taken by index from the shared content list that StoryView provides, with
 * its feature image, title and HTML-stripped description. The index is passed through the fragment
 * arguments and read back in onCreate before the view is built. Tapping the play button rereads
 * the list, checks the item's subscription status, and either shows a locked-content dialog that
 * leads to the login page or launches PlayerActivity. The player gets a content ID and preroll ad
 * URL taken from the item's section.
 */
package com.calvabex.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.Subscription.Status;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.util.List;

public class VideoDetailFragment extends Fragment implements OnClickListener{
    private int mStoryNum;
    private static final String STORY_DATA_EXTRA = "resId";
    
    /**
     * The index goes into the arguments bundle under STORY_DATA_EXTRA, so onCreate can read it
     * back when the fragment is recreated.
     */
    public static VideoDetailFragment newInstance(int storyNum) {
    	VideoDetailFragment f = new VideoDetailFragment();

        Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, storyNum);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	 // If there are no arguments, the index falls back to 0.
    	 mStoryNum = getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.video_detail_fragment, null, true);
    	ImageView imageFeatures = (ImageView)view.findViewById(R.id.videoImage);
    	
    	ImageView v = (ImageView)view.findViewById(R.id.playVideo);
    	v.setOnClickListener(this);
    	
    	List<ContentItem> videoList = StoryView.getContentList();
    	// A size of at least mStoryNum + 1 means the index is valid. If the list is null or too
    	// short, the views keep their layout defaults, but the play listener and image height are
    	// still set.
    	if(videoList!=null && videoList.size()>=mStoryNum+1){
    		ContentItem videoItem = videoList.get(mStoryNum);
    		loadFeatureImage(imageFeatures, videoItem.getIconPath());
    		
    		TextView titleView = (TextView)view.findViewById(R.id.title);
    		titleView.setText(videoItem.getTitle());
    		
    		TextView descriptionview = (TextView)view.findViewById(R.id.description);
    		String description = Utils.stripHTMLTags(videoItem.getDescription());
    		// An empty stripped description leaves the layout's own text in place.
    		if(!TextUtils.isEmpty(description)){
    			descriptionview.setText(description);

    		}
    	}
    	
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)imageFeatures.getLayoutParams();
		// The image takes 40% of the logical screen height, truncated; a height of 1000 gives 400.
		params.height= (int) (UIUtils.getLogicalScreenHeight(getActivity()) * 0.4);
		imageFeatures.setLayoutParams(params);

        return view;
    }

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.playVideo) {
			List<ContentItem> videoList = StoryView.getContentList();
			// The list is read again on each click, so the index is checked again here.
			if (videoList == null || videoList.size() < mStoryNum + 1) {
				return;
			}
			ContentItem videoItem = videoList.get(mStoryNum);

			// When the pay meter is disabled, every item counts as subscribed.
			Status status = !PayMeterOverlay.isPayMeterEnabled(getActivity()) ? Status.SL_SUBSCRIBED :
        		Subscription.getStatus(getActivity(), videoItem);

			if(status != Subscription.Status.SL_SUBSCRIBED){
				//show login dialog
				Runnable runnble = new Runnable() {
					@Override
					public void run() {
						((StoryView)getActivity()).showLoginPage(false);
					}
				};
				// Only the login button runs the runnable; cancel has a null action. The runnable
				// casts the host activity to StoryView.
				Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg,
						R.string.login, android.R.string.cancel, runnble, null);
				return;
			}
			try {	
				String title = videoItem.getTitle();
				
				String streamUrl = videoItem.getUri();
				String sourceUrl = videoItem.getShareUrl();
				// The ad tag stays empty when the item's section is not found.
				String adTagUrl = "";
				NewsSection key = SectionHandler.getSection(videoItem.getSectionID());
				if(key!=null)
					adTagUrl = key.mPrerollAdUrl;
			
				// For label "News" and URI "u", this gives "News:u"; with no section it gives
				// ":u".
				String contentID = (key != null ? key.mLabel : "") +":"+videoItem.getUri();
	       		 PlayerActivity.startActivity(getActivity(), 
	       				 false, false, false, contentID, streamUrl, sourceUrl, adTagUrl, 0);
	       	} catch (Exception e) {
	       		e.printStackTrace();
	       	}
	       }

	}
	
	/**
	 * Any exception while loading the image is printed, not rethrown.
	 */
	public void loadFeatureImage(ImageView image, String iconUrl){
		try{
			DisplayImageOptions options = Utils.getImageOptions();
			ImageLoader.getInstance().displayImage(iconUrl, image, options);
		}
	 	catch (Exception e) { e.printStackTrace();} 
	 }
}
