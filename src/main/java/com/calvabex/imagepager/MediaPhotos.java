/*
 * Lets the image worker read the media viewer's shared list by index. Video and audio entries
 * yield their thumbnail, other entries their url. When there is no list, the item is null and the
 * size is 0.
 */
package com.calvabex.imagepager;

import com.calvabex.activity.MediaViewer;

public class MediaPhotos {
	public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			if (MediaViewer.getMediaList() == null)
				return null;
			String type = MediaViewer.getMediaList().get(num).type;
			
			if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
				return MediaViewer.getMediaList().get(num).thumbnail;
			} 
			return MediaViewer.getMediaList().get(num).url;
		}
		
		@Override
		public int getSize() {
			if (MediaViewer.getMediaList() == null)
				return 0;
			
			return MediaViewer.getMediaList().size();
		}
	};
}
