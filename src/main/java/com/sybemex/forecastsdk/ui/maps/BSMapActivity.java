package com.sybemex.forecastsdk.ui.maps;

import android.os.Bundle;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.core.BaseActivity;

/**
 * The weather map: the tablet map fragment in tablet mode, else the phone one.
 */
public class BSMapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the map fragment.
        if (savedInstanceState == null) {
            // tablet_mode is a boolean resource, so its value can vary with the device
            // configuration. Both fragments share BaseMapFragment.
            BaseMapFragment fragment = getResources().getBoolean(R.bool.tablet_mode) ? new BSMapFragment_Tablet() : new BSMapFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
