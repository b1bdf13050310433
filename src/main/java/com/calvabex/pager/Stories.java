/*
 * Two fixed StoryWorker adapters whose size follows the content list of StoryView or of
 * StoryViewForPush, reporting 0 when that list is null.
 */
package com.calvabex.pager;

import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;

public class Stories 
{
  public final static StoryWorker.StoryWorkerAdapter storyWorkerUrlsAdapter = new StoryWorker.StoryWorkerAdapter() 
  {
    @Override
    public int getSize() 
    {
        return StoryView.getContentList() == null ? 0 : StoryView.getContentList().size();
    }

    @Override
    public Object getItem(int position) 
    {
        // Items are never supplied through this adapter; getItem always returns null.
        return null;
    }
  };
  
  public final static StoryWorker.StoryWorkerAdapter pushStoryWorkerAdapter = new StoryWorker.StoryWorkerAdapter() 
  {
    @Override
    public int getSize() 
    {
        return StoryViewForPush.getContentList() == null ?  0 : StoryViewForPush.getContentList().size();
    }

    @Override
    public Object getItem(int position) 
    {
        return null;
    }
  };
}
