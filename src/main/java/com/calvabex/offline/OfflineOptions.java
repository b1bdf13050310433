/*
 * Lets the user pick which images to pre-fetch for offline reading, logs that choice to two
 * analytics services, then starts Offline.downloadAllSections on a background thread and closes.
 * On a configuration change the layout is rebuilt by hand and both checkbox states are carried
 * over.
 */
package com.calvabex.offline;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calvabex.activity.MFActivity;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;

public class OfflineOptions extends MFActivity implements View.OnClickListener
{
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
       
    // Phones get a full-screen light theme and other devices a translucent one.
    if(MFApp.isPhone())
      super.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
    else
      super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
          
    setContentView(R.layout.offline_options);
    View header = findViewById(R.id.header);
    UIUtils.paintBanner((ImageView) findViewById(R.id.bannerImage), header);
    findViewById(R.id.btnCancel).setOnClickListener(this);
    findViewById(R.id.btnDownload).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) 
  {
    if (v.getId() == R.id.btnCancel || v.getId() == R.id.back)
      finish();
    else if (v.getId() == R.id.btnDownload)
    {
      final boolean articleImages = ((CheckBox) findViewById(R.id.chkMainArticleImg)).isChecked();
      final boolean galleries = ((CheckBox) findViewById(R.id.chkFullGalleries)).isChecked();
      
      //Log event for analytics
      String eventLabel = null;
      // Only these two flags feed the label, so galleries checked with article images unchecked is
      // logged as "No Images".
      if (articleImages && galleries)
        eventLabel = "Article Images and Photo Galleries";
      else if (articleImages)
        eventLabel = "Article Images Only";
      else
        eventLabel = "No Images";
      
      WhizGoogleAnalytics.logEvent("Offline Download", "Selection", eventLabel);
      ComScoreAnalytics.onLogEvent("Offline Download", "Selection: " + eventLabel);
      
      // The download runs off the UI thread because every image is loaded synchronously; the
      // activity finishes right after starting it.
      Thread thread = new Thread("OfflineData") {
        @Override
        public void run() {
          try 
          {
            // The application context is used because this activity is finished immediately while
            // the download keeps running.
            Offline.downloadAllSections(getApplicationContext(), articleImages, galleries);
          } 
          catch(Exception e) {
            e.printStackTrace();
          }
        }};
        thread.start();
        showToast("The app will download all the news sections as per your selected preferences. You can check the progress in notification bar.");
        finish();
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // Both checkbox states are read before setContentView replaces the views, then written back to
    // the new ones.
    boolean isArticleImages = ((CheckBox) findViewById(R.id.chkMainArticleImg)).isChecked();
    boolean isGalleries = ((CheckBox) findViewById(R.id.chkFullGalleries)).isChecked();
    // After a configuration change the translucent theme is applied on every device, phones
    // included.
    super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
    setContentView(R.layout.offline_options);
    ((CheckBox) findViewById(R.id.chkMainArticleImg)).setChecked(isArticleImages);
    ((CheckBox) findViewById(R.id.chkFullGalleries)).setChecked(isGalleries);
    View header = findViewById(R.id.header);
    UIUtils.paintBanner((ImageView) findViewById(R.id.bannerImage), header);
    findViewById(R.id.btnCancel).setOnClickListener(this);
    findViewById(R.id.btnDownload).setOnClickListener(this);
    super.onConfigurationChanged(newConfig);
  }

}
