/*
 * A fragment that shows one AdMob ad inside a frame. newInstance stores the ad unit and the
 * force-banner flag as arguments, and onCreate reads them back. onCreateView builds the frame and
 * the AdView once each and puts the ad into the frame, with the size chosen by getAdSize.
 * onResume, onPause and onDestroy pass the lifecycle on to the AdView. onDestroyView detaches both
 * views, but the AdView itself is kept so the same ad can be placed into a new frame.
 */
package com.sybemex.forecastsdk.ui.ads;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sybemex.forecastsdk.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Fragment to show an ad that applies to the particular view
 */
public final
class AdFragment extends Fragment
{
    //---------------------------------------------
    // Members
    //---------------------------------------------

    private FrameLayout topView = null;
    /**
     * Read from the arguments in onCreate. newInstance writes no "size" entry, so with its
     * arguments size stays null and getAdSize never picks the square size.
     */
    private String unit = null;
    private String size = null;
    private boolean forceBannerSize = false;
    /**
     * Kept across onDestroyView so the loaded ad is reused when the view is rebuilt; only
     * onDestroy destroys it.
     */
    private AdView adView = null;

    //---------------------------------------------
    //---------------------------------------------

    /**
     * Start up this fragment
     *
     * @param ad_unit the ad_unit
     * @param forceBanner Force the banner size regardless
     * @return AdFragment
     */
    public static
    AdFragment newInstance( String ad_unit, boolean forceBanner )
    {
        // Values go through the arguments Bundle so they survive the system recreating the
        // fragment.
        AdFragment adm = new AdFragment( );
        Bundle args = new Bundle( );
        args.putString( "unit", ad_unit );
        args.putBoolean( "forceBannerSize", forceBanner );
        adm.setArguments( args );
        return adm;
    }

    //---------------------------------------------

    @Override
    public
    void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Bundle args = getArguments( );
        // getArguments is expected to be set, as newInstance does.
        unit = args.getString( "unit" );
        size = args.getString( "size" );
        forceBannerSize = args.getBoolean( "forceBannerSize" );
    }

    //---------------------------------------------

    private
    AdSize getAdSize( )
    {
        // The force flag wins first. In tablet mode, a resource flag picks leaderboard or full
        // banner. Otherwise "square" (any case) gives a medium rectangle and anything else a
        // standard banner; for example, a phone with size "Square" gets MEDIUM_RECTANGLE.
        if( forceBannerSize )
        {
            return AdSize.BANNER;
        }
        Resources resources = getResources( );
        // getResources needs the fragment attached, which holds when this is called from
        // onCreateView.
        if( resources.getBoolean( R.bool.tablet_mode ) )
        {
            if(resources.getBoolean( R.bool.adsize_leaderboard ) )
                return AdSize.LEADERBOARD;
            else
                return AdSize.FULL_BANNER;
        }
        return (size != null && size.equalsIgnoreCase( "square" )) ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER;
    }

    //---------------------------------------------

    @Override
    public
    void onResume( )
    {
        super.onResume( );
        // adView is null before the first onCreateView and after onDestroy, so these forwards are
        // skipped then.
        if( adView != null )
        {
            adView.resume( );
        }
    }

    //---------------------------------------------

    @Override
    public
    void onPause( )
    {
        super.onPause( );
        if( adView != null )
        {
            adView.pause( );
        }
    }

    @Override
    public
    void onDestroy( )
    {
        super.onDestroy( );
        if( adView != null )
        {
            // Both fields are nulled after destroy, so later lifecycle calls find no view to act
            // on.
            adView.destroy( );
        }
        adView = null;
        topView = null;
    }

    //---------------------------------------------

    @Override
    public
    View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The frame is reused if onCreateView runs again before onDestroyView has cleared it.
        if( topView == null )
        {
            topView = (FrameLayout) inflater.inflate( R.layout.view_frame, container, false );
            //---------------------------------------------
            RelativeLayout.LayoutParams top_params;
            // RelativeLayout params suit a RelativeLayout container; FILL_PARENT is the older name
            // for MATCH_PARENT.
            top_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            topView.setLayoutParams( top_params );
        }
        //---------------------------------------------
        if( adView == null )
            adView = createAdView( getActivity( ), unit, getAdSize( ) );
        //---------------------------------------------
        topView.addView( adView );
        //---------------------------------------------
        return topView;
    }

    //---------------------------------------------

    @Override
    public
    void onDestroyView( )
    {
        super.onDestroyView( );
        //---------------------------------------------
        yankFromParent( topView );
        // A view can have only one parent, so the kept AdView must leave the old frame; otherwise
        // addView in the next onCreateView would throw IllegalStateException.
        yankFromParent( adView );
        //---------------------------------------------
        topView = null;
    }

    //---------------------------------------------
    //---------------------------------------------

    private static
    AdView createAdView( Activity parent, String unit_id, AdSize size )
    {
        // Width fills the parent, and the height is the ad size's height in pixels for this
        // activity's screen density.
        AdView adv = new AdView( parent );
        adv.setAdSize( size );
        adv.setAdUnitId( unit_id );
        //---------------------------------------------
        ViewGroup.LayoutParams params;
        params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            size.getHeightInPixels( parent )
        );
        //---------------------------------------------
        adv.setLayoutParams( params );
        //---------------------------------------------------------------------
        AdRequest.Builder builder = new AdRequest.Builder( );
        //---------------------------------------------------------------------
        builder.addTestDevice( "TEST_EMULATOR" );
        // The emulator and these registered device ids receive test ads instead of live ones.
        builder.addTestDevice( "5D7BE534B4C117E1D0F292BD81420B75" );
        builder.addTestDevice( "1003CD5BCAA149A8B454DEADCB8EADAB" );
        builder.addTestDevice( "DF01745A841758BAF8D404CF7543F062" );
        //---------------------------------------------------------------------
        adv.loadAd( builder.build( ) );
        //---------------------------------------------
        return adv;
    }

    //---------------------------------------------

    private
    void yankFromParent( View v )
    {
        // Null is accepted so onDestroyView can call this for views that were never created.
        if( v == null ) return;
        ViewParent p = v.getParent( );
        // A detached view has a null parent, which fails instanceof and is left alone.
        if( p instanceof ViewGroup )
        {
            ViewGroup vg = (ViewGroup) p;
            vg.removeView( v );
        }
    }

    //---------------------------------------------
}
