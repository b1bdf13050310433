/*
 * Shows one gallery item as a page: the index from the fragment arguments selects an item from
 * StoryView's shared content list, and the page shows its feature image, photo count, title and
 * description. Tapping the image checks the subscription when the pay meter is on. It then turns
 * the item's media JSON into a list of photo items, hands that list to PhotoViewer through its
 * static field and opens it. Both the view setup and the tap handler re-read the shared list and
 * bounds-check the index, so a shorter list leaves the page unfilled rather than failing.
 */
package com.calvabex.pager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryDetailFragment extends Fragment implements View.OnClickListener
{
  private static final String STORY_DATA_EXTRA = "resId";

  private int mStoryNum;

  /**
   * Empty constructor as per the Fragment documentation
   */
  public GalleryDetailFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Without arguments the page falls back to index 0.
    mStoryNum = getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // With a null parent the attach flag has no effect, so the inflated root is returned detached.
    final View rootView = inflater.inflate(R.layout.gallery_detail_fragment, null, true);
    ImageView thumb = (ImageView) rootView.findViewById(R.id.thumb);
    thumb.setOnClickListener(this);
    TextView photoCountView = (TextView) rootView.findViewById(R.id.photoCount);
    TextView moreMeadia = (TextView) rootView.findViewById(R.id.moreMediaLabel);
    List<ContentItem> storyData = StoryView.getContentList();
    ContentItem item;
    int count = 0;
    // The index must lie inside the list: index 2 needs at least 3 items. Otherwise the texts and
    // image keep their layout defaults, though the image is still resized below.
    if (storyData != null && storyData.size() >= mStoryNum + 1)
    {
      item = storyData.get(mStoryNum);
      
      //Set the photo count
      count = getPhotoCount(item);
      moreMeadia.setText("Tap to browse the gallery" + " (" + count + ")");
      photoCountView.setText("" + count);
      
      //Set the feature image
      String iconPath = "";
      String mediaList = item.getMediaList();
      try
      {
        // A null or malformed media list throws here and is caught, leaving iconPath empty.
        JSONArray jsonArray = new JSONArray(mediaList);
        if (jsonArray.length() > 0 && !jsonArray.isNull(0))
        {
          JSONObject jsonObject = jsonArray.getJSONObject(0);
          String type = jsonObject.optString("type");
          // Video and audio use the thumbnail as the feature image, every other type the media
          // URL.
          if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio"))
            iconPath = jsonObject.optString("thumbnail");
          else
            iconPath = jsonObject.optString("media");                
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      loadFeatureImage(thumb, iconPath);
      
      //Set the title
      TextView title = (TextView) rootView.findViewById(R.id.title);
      title.setText(item.getTitle());
      
      //Set the description       
      TextView description = (TextView) rootView.findViewById(R.id.description);
      // The description is set only when text remains after the HTML tags are stripped.
      String desc = Utils.stripHTMLTags(item.getDescription());
      if (!TextUtils.isEmpty(desc))
        description.setText(desc);             
    }
    
    //Scale the image view to 40 percent of window height
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumb.getLayoutParams();
    // Example: a logical screen height of 1280 gives an image height of 512.
    double imgHeight = UIUtils.getLogicalScreenHeight(getActivity()) * 0.4;
    params.height = (int) imgHeight;
    
    thumb.setLayoutParams(params);
    
    return rootView;
  }

  /**
   * The index goes into the arguments bundle, which the framework keeps when it recreates the
   * fragment, so onCreate can read it back.
   */
  public static GalleryDetailFragment newInstance(int index)
  {
    final GalleryDetailFragment f = new GalleryDetailFragment();

    final Bundle args = new Bundle();
    args.putInt(STORY_DATA_EXTRA, index);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.thumb)
    {
      try
      {
        List<ContentItem> storyData = StoryView.getContentList();
        ContentItem item;
        if (storyData != null && storyData.size() >= mStoryNum + 1)
        {
          item = storyData.get(mStoryNum);
          
          Subscription.Status status = null;
          // Without the pay meter every item counts as subscribed. With it, any other status shows
          // a locked-content dialog whose login button opens the login page of the hosting
          // StoryView, and the photo viewer is not opened.
          if (PayMeterOverlay.isPayMeterEnabled(getActivity()))
            status = Subscription.getStatus(getActivity(), item);
          else
            status = Subscription.Status.SL_SUBSCRIBED;
          
          if (status != Subscription.Status.SL_SUBSCRIBED) 
          {                
            Runnable r = new Runnable() 
            {
              @Override
              public void run() 
              {
                ((StoryView) getActivity()).showLoginPage(false);
              }
            };
            Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, r, null);
            return;
          } 

          int len = 0;
          JSONArray jsonArray = null;
          String mediaListAsJson = item.getMediaList();
          if (mediaListAsJson != null && mediaListAsJson.length() > 0)
          {
            // Convert the JSON Array to Vector of ContentItem
            jsonArray = new JSONArray(mediaListAsJson);
            len = jsonArray.length();
          }

          if (len > 0)
          {
            // Null entries are skipped, so the list can end up shorter than len, or empty, which
            // shows the toast instead.
            Vector<ContentItem> mList = new Vector<ContentItem>(len);
            for (int j = 0; j < len; ++j)
            {
              // Check for null element
              if (jsonArray.isNull(j))
                continue;

              ContentItem cItem = new ContentItem();

              JSONObject jsonObject = jsonArray.getJSONObject(j);
              cItem.setUrl(jsonObject.optString("media"));
              cItem.setIconPath(jsonObject.optString("thumbnail"));
              cItem.setDescription(jsonObject.optString("caption"));
              // Each photo takes the section id of its parent gallery item.
              cItem.setSectionId(item.getSectionID());

              mList.add(cItem);
            }

            if (mList.size() != 0)
            {
              // The list travels through a static field rather than the intent, so it must be
              // assigned before the activity starts.
              PhotoViewer.mPhotoList = mList;
              Intent mIntent = new Intent(getActivity(), PhotoViewer.class);
              mIntent.putExtra("AlbumTitle", item.getTitle());
              startActivity(mIntent);
            }
            else
            {
              Toast.makeText(getActivity(), "Sorry! No images in selected album. Please check again later!", Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public void loadFeatureImage(ImageView imgView, String url)
  {
    try
    {
     
      DisplayImageOptions imgOptions = Utils.getImageOptions();
      ImageLoader.getInstance().displayImage(url, imgView, imgOptions);
      
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Counts every entry of the media array, null ones included, so the number shown can exceed the
   * photos the viewer receives. A null, empty or unparsable list counts 0.
   */
  private int getPhotoCount(ContentItem item)
  {
    int count = 0;    
    try
    {
      String mediaListAsJson = item.getMediaList();
      
      // Count the entries of the media JSON array
      if(mediaListAsJson != null && mediaListAsJson.length() > 0)
      {
        JSONArray jsonArray = new JSONArray(mediaListAsJson);
        count = jsonArray.length();
      }      
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return count;
  }
}
