package com.calvabex.pager;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

/**
 * Loads story data into views. Each load method requires a
 * {@link StoryWorkerAdapter} to be set first.
 * 
 */
public class StoryWorker
{
    /**
     * Supplies the data items. Implement the abstract methods and assign it
     * to the {@link StoryWorker} with {@link StoryWorker#setAdapter(StoryWorkerAdapter)}.
     * 
     */
   public static abstract class StoryWorkerAdapter
    {
       /**
        * Get the data of item to work with.
        * @param index The item index to load the data from.
        * @return The data to work with, of any type.
        */
        public abstract Object getItem(int index);
       
       /**
        * @return The size of data to work with of all items.
        */
       public abstract int getSize();
       
    } 
    protected Context mContext;
    protected StoryWorkerAdapter mStoryWorkerAdapter;
    
    public StoryWorker(Context context){
    	mContext=context;
    	
    }
   
    /**
     * Load component containing text.
     * @param view The view to set text on.
     * @param value The textual value to put into the given view.
     */
    public void loadTextView(TextView view, String value)
    { 
    	try{
	        // The adapter is only checked to be set; none of the load methods read from it.
	        if (mStoryWorkerAdapter == null)
	            throw new NullPointerException("Data not set, must call setAdapter() first.");
	   
	        view.setText(value);
    	}catch(Exception exp){
    		exp.printStackTrace();
    	}
        
    }
    /**
     * 
     * @param view - Textview instance
     * @param colorId - color value
     */
    public void loadTextViewColor(TextView view, int colorId)
    {
    	try{
	        if (mStoryWorkerAdapter == null)
	            throw new NullPointerException("Data not set, must call setAdapter() first.");
	        view.setTextColor(colorId);
    	}catch(Exception exp){
    		exp.printStackTrace();
    	}
    } 

	/**
     * Load image to a view from an URL.
     * @param imageView The image view to load image into.
     * @param url The URL the image will be loaded from.
     */
    public void loadFeatureImage(ImageView imageView, String url )
    {
    	try{
	        // A null URL hits the same check and message as a missing adapter, so nothing is
	        // loaded.
	        if (mStoryWorkerAdapter == null || url==null )
	            throw new NullPointerException("Data not set, must call setAdapter() first.");
	
	        DisplayImageOptions options = Utils.getImageOptions();
		    SimpleImageLoadingListener listener = Utils.getImageListener();
	        ImageLoader.getInstance().displayImage(url, imageView, options, listener);
    	} catch (Exception exp){
    		exp.printStackTrace();
    	}
    }
    
    /**
     * Load web view.
     * @param webView The web view to load the web page into.
     */
    public void loadWebView(WebView webView, String htmlData)
    {
    	try{
	        if (mStoryWorkerAdapter == null)
	            throw new NullPointerException("Data not set, must call setAdapter() first.");
	
	        ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(mContext);
	        String WHITE_LABEL_BASE_URL = appPrefs.getPublisherWebsite();
	        // Relative links and resources in the HTML resolve against the publisher website, or
	        // this fixed base when none is stored.
	        if (TextUtils.isEmpty(WHITE_LABEL_BASE_URL)) {
	             WHITE_LABEL_BASE_URL = "https://www.newsapp.example";
	        }
	        // A null MIME type lets the WebView use its default, text/html; the final null history
	        // URL is also allowed.
	        webView.loadDataWithBaseURL(WHITE_LABEL_BASE_URL, htmlData,null,"UTF-8" ,null);
	        
    	} catch (Exception exp){
    		exp.printStackTrace();
    		
    	}
    }
    

	/**
     * Set worker adapter that supplies the data.
     * @param adapter The implementation of {@link StoryWorkerAdapter}.
     */
    public void setAdapter(StoryWorkerAdapter adapter)
    {
        mStoryWorkerAdapter = adapter;
    }
    
     /**
     * Get worker adapter.
     * @return The assigned {@link StoryWorkerAdapter}.
     */
    public StoryWorkerAdapter getAdapter()
    {
        return mStoryWorkerAdapter;
    }
}
