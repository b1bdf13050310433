package com.calvabex.presenter;

import android.view.View;

import com.calvabex.ads.AdUtils;

/**
 * Callback for when an ad view has loaded and is ready to be placed, with the data it was
 * requested for.
 */
public interface AdLoadingListener
{
	public void onAdReady(View adView, AdUtils.AdDataHolder adDataHolder);
}
