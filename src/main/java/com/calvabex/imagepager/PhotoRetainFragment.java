package com.calvabex.imagepager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * This class represents a single retained object.
 * 
 */
public class PhotoRetainFragment extends Fragment {
	private static final String TAG = "RetainFragment";

	// Data object we want to retain
	private Object mObject;

	/**
	 * Find or create a RetainFragment
	 * 
	 * @param fm
	 *            FragmentManager
	 * @return RetainFragment
	 */
	public static PhotoRetainFragment findOrCreateRetainFragment(
			FragmentManager fm) {
		// The lookup by TAG returns the instance added earlier, so the stored object survives
		// activity recreation. commit() runs asynchronously, so the new fragment is not findable
		// until it executes.
		PhotoRetainFragment fragment = (PhotoRetainFragment) fm
				.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new PhotoRetainFragment();
			fm.beginTransaction().add(fragment, TAG).commit();
		}
		return fragment;
	}

	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public PhotoRetainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make sure this Fragment is retained over a configuration change
		setRetainInstance(true);
	}

	/**
	 * Store a single object in this Fragment.
	 * 
	 * @param object
	 *            The object to store
	 */
	public void setObject(Object object) {
		mObject = object;
	}

	/**
	 * Get the stored object.
	 * 
	 * @return The stored object
	 */
	public Object getObject() {
		return mObject;
	}
}
