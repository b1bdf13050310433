/*
 * Lets the image worker read PhotoViewer's static photo list, giving each entry's uri; the list
 * must exist.
 */
package com.calvabex.imagepager;

import com.calvabex.activity.PhotoViewer;

public class Photos {
	public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return PhotoViewer.mPhotoList.get(num).getUri();
		}
		@Override
		public int getSize() {
			return PhotoViewer.mPhotoList.size();
		}
	};
}
