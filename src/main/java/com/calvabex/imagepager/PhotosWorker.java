/*
 * Loads images into views through the shared Universal Image Loader instance, using display
 * options and a listener from Utils. It also holds an adapter that describes an indexed source of
 * items. loadImage hands the work to the loader and logs any exception.
 */
package com.calvabex.imagepager;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.utils.Utils;

public class PhotosWorker {
	protected Context mContext;

	public PhotosWorker(Context context) {
		mContext = context;
	}

	public void loadImage(String data, ImageView imageView) {
		try {
			DisplayImageOptions options = Utils.getImageOptions();
			SimpleImageLoadingListener listner = Utils.getImageListener();

			ImageLoader.getInstance().displayImage(data, imageView, options,
					listner);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected ImageWorkerAdapter mImageWorkerAdapter;

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/**
	 * Describes a source of items: getItem is meant for indexes 0 to getSize() minus 1.
	 */
	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
