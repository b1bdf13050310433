/*
 * Hosts the alerts inbox fragment in a full-screen frame and keeps an "active" flag in
 * SharedPreferences named after the class. onCreate adds the fragment only on first creation and
 * passes allowDone 1 to it. isRunning, setRunning and stopRunning read and write that same key in
 * that same file.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.core.BaseActivity;

/**
 * <p/>
 */
public
class BSAlertsInboxActivity extends BaseActivity
{
    //---------------------------------------------
    //---------------------------------------------

    /**
     * Hosts the alerts inbox fragment in a full-screen frame.
     *
     * @param savedInstanceState a bundle
     */
    @Override
    protected
    void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_inbox );
        //---------------------------------------------
        FrameLayout frag = new FrameLayout( this );
        frag.setId( R.id.inbox_fragment );
        // This second setContentView replaces the inflated layout, so the frame with the id set
        // above becomes the fragment container; -1 is MATCH_PARENT in both directions.
        setContentView( frag, new FrameLayout.LayoutParams( -1, -1 ) );
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        if( savedInstanceState == null )
        {
            Fragment tmp = new BSAlertsInboxFragment( );
            Bundle b = new Bundle( );
            // With allowDone 1, the fragment inflates add_location_menu when forecasts are in use.
            b.putInt( "allowDone", 1 );
            tmp.setArguments( b );
            getSupportFragmentManager( )
                .beginTransaction( )
                .add( R.id.inbox_fragment, tmp )
                .commit( )
            ;
        }
        //---------------------------------------------
        if( getResources( ).getBoolean( R.bool.portrait_only ) )
        {
            setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
    }

    //---------------------------------------------

    @Override
    /**
     * Returns whether this activity is flagged as running.
     *
     * @return true if it is running.
     */
    public
    boolean isRunning( )
    {
        SharedPreferences settings = getSharedPreferences( this.getLocalClassName( ), 0 );
        // Returns true when the flag has never been written.
        return settings.getBoolean( "active", true );
    }
    //---------------------------------------------

    @Override
    /**
     * Sets an activity is already running flag.
     */
    public
    void setRunning( )
    {
        SharedPreferences sharedPreferences = getSharedPreferences( getLocalClassName( ), 0 );
        SharedPreferences.Editor editor = sharedPreferences.edit( );
        editor.putBoolean( "active", true );
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit( );
    }

    //---------------------------------------------

    @Override
    /**
     * Clears the running flag.
     */
    public
    void stopRunning( )
    {
        SharedPreferences sharedPreferences = getSharedPreferences( getLocalClassName( ), 0 );
        SharedPreferences.Editor editor = sharedPreferences.edit( );
        editor.putBoolean( "active", false );
        editor.commit( );
    }
}
