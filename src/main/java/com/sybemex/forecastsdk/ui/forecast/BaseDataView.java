package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The BaseDataView is a base class for all data views
 */
@SuppressWarnings("EmptyMethod")
class BaseDataView extends LinearLayout {

    /**
     * Constructor
     *
     * @param context - context
     * @param attrs   - an attribute set
     */
    public BaseDataView(Context context, @Nullable AttributeSet attrs){
        // Constructor used when the view is inflated from XML.
        super(context, attrs);
    }

    public BaseDataView(Context context){
        super(context);
    }

    /**
     * What to do on resume
     */
    public void onResume(){}

    /**
     * What to do on pause
     */
    public void onPause(){}

    /**
     * What to do on destroy
     */
    public void onDestroy(){}

}
