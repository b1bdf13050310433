/*
 * Shows a web page, whose URL arrives in the "youTubeUrl" intent extra, in a title-less activity
 * with a WebView and a close button. onCreate sets up the WebView and loads the URL. onDestroy
 * blanks the page before teardown. Both back press and the close button finish the activity.
 */
package com.calvabex.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calvabex.mflib_common.R;

public class YouTubeVideoPlayer extends MFActivity implements View.OnClickListener {

	private WebView webkit; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	/*
    	 * disabling title view
    	 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This call must come after requestWindowFeature, which fails once content is set, and
        // before the view lookups below.
        setContentView(R.layout.youtube_video_dialog);

        try
        {
        	String youTubeUrl = getIntent().getStringExtra("youTubeUrl");
        	
            webkit = (WebView) findViewById(R.id.webkit);

            findViewById(android.R.id.closeButton).setOnClickListener(this);
              
            final WebSettings settings = webkit.getSettings();
            settings.setJavaScriptEnabled(true);
		    settings.setJavaScriptCanOpenWindowsAutomatically(true);
		    settings.setPluginState(WebSettings.PluginState.ON);
		            
		    // App cache, web databases and DOM storage are all switched off for pages shown here.
		    settings.setAppCacheEnabled(false);
		    settings.setDatabaseEnabled(false);
		    settings.setDomStorageEnabled(false);
		    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                         		             		   
		    //Set user agent of the Android mobile browser.
		    settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		    
            webkit.loadUrl(youTubeUrl);

        }
        catch(Exception err)
        {
        	// Any setup failure is only logged, and the activity stays open.
        	err.printStackTrace();
        }
        
    } // met end

    @Override
    protected void onDestroy() {
	    try{
	    	// If onCreate failed before webkit was assigned, this call throws and is only logged.
	    	webkit.loadUrl("about:blank");
	    }catch(Exception err) {
	    	err.printStackTrace();
	    }
	    super.onDestroy();
    } // met end

    @Override
    public void onBackPressed() {
	    // Closes the activity without moving back through the WebView's page history.
	    finish();
    } // met end
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == android.R.id.closeButton) {
			finish();
		}
	}
} // class end
