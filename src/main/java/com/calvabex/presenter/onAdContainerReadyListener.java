/*
 * Callback interface that passes a ready ad container view.
 */
package com.calvabex.presenter;

import android.view.View;

public interface onAdContainerReadyListener
{
	public void onAdContainerReady(View adContainer);
}
