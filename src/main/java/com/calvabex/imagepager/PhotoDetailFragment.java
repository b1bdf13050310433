/*
 * Shows one image of a pager, chosen by index. newInstance puts the index in the arguments, and
 * onCreate reads it back, or -1 when there are no arguments. onCreateView inflates the page and
 * hangs the progress bar on the image view. onActivityCreated takes the URL from the host
 * activity's static list and has that activity's worker load it. cancelWork releases the view.
 */
package com.calvabex.imagepager;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.PhotoView;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

public class PhotoDetailFragment extends Fragment {
	private static final String IMAGE_DATA_EXTRA = "resId";
	private int mImageNum;
	private PhotoView mImageView;
	private PhotosWorker mImageWorker;

	public static PhotoDetailFragment newInstance(int imageNum) {
		PhotoDetailFragment f = new PhotoDetailFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		// The literal key matches IMAGE_DATA_EXTRA and must stay equal to the key read in
		// onCreate.
		args.putInt("resId", imageNum);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read the image index from the arguments.
		mImageNum = getArguments() != null ? getArguments().getInt("resId")
				: -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.photo_detail_fragment,
				container, false);
		mImageView = (PhotoView) v.findViewById(R.id.imageView);
		final View progress = v.findViewById(android.R.id.progress);
		UIUtils.setAppColor((ProgressBar)progress);
		// The tag makes the progress bar reachable from the image view alone.
		mImageView.setTag(progress);
		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			mImageView.setBackgroundColor(Color.BLACK);
			if (getActivity() instanceof PhotoViewer) {
				mImageWorker = ((PhotoViewer) getActivity()).getImageWorker();
				// An index outside the list, including -1, throws here; the catch below only logs
				// it, so the page stays black and empty.
				String url = PhotoViewer.mPhotoList.get(mImageNum).getUri();
				mImageWorker.loadImage(url, mImageView);
			} else if (getActivity() instanceof MediaViewer) {
				mImageWorker = ((MediaViewer) getActivity()).getImageWorker();
				String type = MediaViewer.getMediaList().get(mImageNum).type;
				
				// Video and audio entries show their thumbnail, using the same rule as
				// MediaPhotos.
				boolean isvideo = (type.equalsIgnoreCase("video") || type
						.equalsIgnoreCase("audio"));
				
				String url = isvideo ? MediaViewer.getMediaList().get(mImageNum).thumbnail : MediaViewer.getMediaList().get(mImageNum).url;
				mImageWorker.loadImage(url, mImageView);
				// Only pages hosted by the media viewer toggle full screen on a tap.
				mImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((MediaViewer) getActivity()).toggleFullScreen();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this call mImageView is null, so a second call throws inside the try and is only
	 * logged.
	 */
	public void cancelWork() {
		try {
			mImageView.setImageDrawable(null);
			mImageView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
