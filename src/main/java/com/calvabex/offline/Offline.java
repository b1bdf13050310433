/*
 * Pre-fetches section contents and their images so the app can show them offline, reporting
 * progress through one notification. downloadAllSections walks each main section, or each of its
 * subsections when it has any, and passes every leaf to downloadSection. That method refreshes a
 * stale section from the network or reads its stored items. It then picks the story or gallery
 * routine from the first item's type, and those routines load images synchronously through
 * ImageLoader. The static notification manager and builder are assigned at the start of
 * downloadAllSections and read by notifyProgress, so overlapping runs would share them.
 */
package com.calvabex.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Offline extends SectionHandler
{
    private static final DisplayImageOptions imgOptions = Utils.getImageOptions();
    private static NotificationManager mNotifyManager;
    private static NotificationCompat.Builder mBuilder;
    /**
     * Every progress and completion update reuses this id, so the one notification is updated in
     * place rather than stacked.
     */
    private static int NOTIFICATION_ID = 1;    
    /**
     * True only while downloadAllSections runs; the finally block clears it whether the run ends
     * normally or through an exception.
     */
    private static boolean isDownloading;
    
    /**
     * Downloads the contents of all sections for offline reading, reporting progress in the notification bar.
     * 
     * @param context
     * @param articleImages whether to download the article images
     * @param galleries whether to download the full photo galleries
     */
    public static void downloadAllSections(Context context, boolean articleImages, boolean galleries)
    {

      try
      {
        isDownloading = true;
        
        // These two fields must be assigned before the first section is visited, because
        // notifyProgress reads them.
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle("Offline Data Download- " + new ConfigPrefs.AppPrefs(context).getPaperName())
                .setContentText("Download in progress").setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));

        // The percentage here is measured over main sections. numSections and the index m are
        // passed down for every subsection, so all subsections of one main section post the same
        // value.
        int numSections = mMainSectionList.size();
        for (int m = 0; m < numSections; ++m)
        {
          NewsSection mainSec = mMainSectionList.get(m);
          // A main section that has subsections is never downloaded itself. A null or empty
          // subsection list falls back to the main section.
          if (mainSec.mSubSectionList != null && mainSec.mSubSectionList.size() > 0)
          {
            int numSub = mainSec.mSubSectionList.size();
            for (int s = 0; s < numSub; ++s)
            {
              NewsSection  subSec = mainSec.mSubSectionList.get(s);
              downloadSection(context, subSec, articleImages, galleries, numSections, m);
            }
          } // if
          else
          {
            downloadSection(context, mainSec, articleImages, galleries, numSections, m);
          } // else
        } // for
        
        // Downloading complete

        mBuilder.setContentText("Download complete").setProgress(0, 0, false).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // setProgress(0, 0, false) removes the bar, and the default sound and vibration are
        // attached to this final update only.
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // When the ringer is silent or on vibrate, an explicit 500 ms vibration is added to the
        // notification defaults.
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
        {
          Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
          vb.vibrate(500);
        }
        
        ConfigPrefs.UserPrefs config = new ConfigPrefs.UserPrefs(context);
        // An exception thrown before this point skips setting the offline flag. Failures inside a
        // single section are caught in downloadSection and do not skip it.
        config.setOffline(true);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        isDownloading = false;
      }
     
    }
    
    /**
     * numSections and sectionNo only feed the notification percentage. Exceptions are caught here,
     * so one failing section does not stop the loop over the rest.
     */
    private static void downloadSection(Context context, NewsSection section, boolean articleImages, boolean galleries, int numSections, int sectionNo) 
    {
      try 
      {
        // These section types are left out entirely, without even a progress update.
        if (section.mSectionType == SectionType.ISAY ||
            section.mSectionType == SectionType.SAVED || 
            section.mSectionType == SectionType.SEARCH_RESULTS ||
            section.mSectionType == SectionType.WEBKIT ||
            section.mSectionType == SectionType.BARON_WEATHER ||
            section.mSectionType == SectionType.EXTERNAL)
          return;
        
        notifyProgress(section.mLabel, numSections, sectionNo);
        
        Vector<ContentItem> mList = null;
        SectionTable sTbl = new SectionTable();
        long lastUpdated = sTbl.getLastUpdated(section.mSectionId);
        // A section due for an update is fetched from the network whatever the image flags are.
        // Otherwise the stored contents are current, so with both image options off there is
        // nothing left to do.
        if (Utils.isUpdateNeeded(lastUpdated)) 
        {
          //Update section contents first
          mList = NetworkHelper.getSectionContents(context, section, false);
        } 
        else 
        { 
          if (!articleImages && !galleries)
            return;
          
          ContentTable tbl = new ContentTable();
          mList = tbl.getAllContentList(section.mSectionId, false);
        }

        if (mList != null && mList.size() > 0) 
        {
          // The first item alone decides the kind of section. A gallery is handled only when
          // galleries is set, video and audio sections get no images, and anything else is treated
          // as stories when articleImages is set.
          if (mList.get(0).getType().equals("gallery")) 
          {
            if (galleries)
              downloadGallerySection(context, section, mList);
          } 
          else if (!mList.get(0).getType().equals("video") && !mList.get(0).getType().equals("audio")) 
          {
            if (articleImages)
              downloadStorySection(context, section, mList);
          }
        }
      } 
      catch (Exception e) 
      {
        e.printStackTrace();
      }
    }
    
    /**
     * Progress restarts per section here, counted over its items: 4 items post 0, 25, 50 and 75.
     */
    private static void downloadStorySection(Context context, NewsSection section, Vector<ContentItem> mList) 
    {
      int len = mList.size();
      String sectionName = section.mLabel;
      for (int i = 0; i < len; ++i) 
      {
        ContentItem item = mList.get(i);
        notifyProgress(sectionName, len, i);
        downloadThumbnail(context, item, true);
      } // for
    }
    
    private static void downloadGallerySection(Context context, NewsSection section, Vector<ContentItem> mList) 
    {
      int len = mList.size();
      String sectionName = section.mLabel;
      for (int i = 0; i < len; ++i) 
      {
        ContentItem item = mList.get(i);
        notifyProgress(sectionName, len, i);
        downloadThumbnail(context, item, false);
        downloadGalleryPhotos(context, section, item);
      } // for
    }
    
    /**
     * if the section is 'Photo galleries', we need to download the all the photos as well so that
     * we can show them later in the offline mode
     */
    private static void downloadGalleryPhotos(Context context, NewsSection sec, ContentItem item) 
    {
      try
      {
        JSONArray jsonArray = null;
        String mediaListAsJson = item.getMediaList();
        int len = 0;
        // A null or empty media list leaves len at 0 and skips the loop. Malformed JSON throws and
        // is caught below.
        if (mediaListAsJson != null && mediaListAsJson.length() > 0)
        {
          jsonArray = new JSONArray(mediaListAsJson);
          len = jsonArray.length();
        }
        
        if(len > 0)
        {
          String sectionName = sec.mLabel;
          for (int i = 0; i < len; ++i) 
          {
            //get the object and load its thumbnail and media images
            if (!jsonArray.isNull(i))
            {
              notifyProgress(sectionName, len, i);
              JSONObject jsonObject = jsonArray.getJSONObject(i);
              String thumbnail = jsonObject.optString("thumbnail");
              // optString yields an empty string for a missing key. Each load blocks until done,
              // so the photos are fetched one after another.
              ImageLoader.getInstance().loadImageSync(thumbnail, imgOptions);
              String mediaUrl = jsonObject.optString("media");
              ImageLoader.getInstance().loadImageSync(mediaUrl, imgOptions);
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    private static void downloadThumbnail(Context context, ContentItem item, boolean featureImage)
    {
      try
      {
        String thumbnail = item.getIconPath();
        // An icon path that is null, empty or the literal text "null" falls back to the first
        // media entry.
        if (thumbnail == null || thumbnail.length() == 0 || thumbnail.equalsIgnoreCase("null"))
        {
          // Check for feature image
          String mediaListAsJson = item.getMediaList();
          if (mediaListAsJson != null)
          {
            try
            {
              JSONArray jsonArray = new JSONArray(mediaListAsJson);
              if (jsonArray.length() > 0 && !jsonArray.isNull(0))
              {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String type = jsonObject.optString("type");
                // For video and audio the first entry's thumbnail is used; for any other type the
                // media URL itself is.
                if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio"))
                  thumbnail = jsonObject.optString("thumbnail");
                else
                  thumbnail = jsonObject.optString("media");                
              }
            }
            catch (Exception e)
            {
              // A bad media list is logged here and leaves thumbnail unchanged, so the load below
              // still runs.
              e.printStackTrace();
            }
          }          
        }
        
        ImageLoader.getInstance().loadImageSync(thumbnail, imgOptions);
        
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    private static void notifyProgress(String title, int max, int progress) 
    {
      try
      {
        // Example: progress 3 of max 8 gives 3 / 8.0 * 100 = 37.5, rounded to 38. Callers pass a
        // zero-based index, and every caller passes a max of at least 1.
        int percentage = (int)Math.round(progress/(double) max * 100);
        
        mBuilder.setContentText("Downloading: " +  title);
        //last argument is for whether its indeterminate
        mBuilder.setProgress(100, percentage, false);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
}
