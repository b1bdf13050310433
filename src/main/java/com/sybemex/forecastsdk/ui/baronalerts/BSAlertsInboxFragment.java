/*
 * Shows stored weather alerts in a list, plus a master switch that turns alert delivery on or off
 * on the server. onCreateView builds the view once, finds its parts, builds the adapter and wires
 * the switch. onResume sets visibility, reloads alerts through BSAlertStorageManager, and prunes
 * alerts older than seven days when that setting is on. The adapter calls back here for share,
 * delete, map and the seven-day setting. After each storage change, setupAdapter builds a fresh
 * adapter from the stored list. One ProgressDialog field is shared by showProgress and
 * hideProgress.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSAlertStorageManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.RegistrationUtils;
import com.sybemex.forecastsdk.controllers.StringManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSSubscription;
import com.sybemex.forecastsdk.models.BSWeatherAlert;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The alerts inbox view.
 */
public class BSAlertsInboxFragment extends Fragment implements BSAlertCellAdapterListener
{
    //---------------------------------------------
    // Members
    //---------------------------------------------

    protected
    ProgressDialog progress;

    /**
     * Set in onAttach and used for dialogs and preferences, so those calls need the fragment
     * attached.
     */
    private
    Context context;

    private
    BSInboxAdapter adapter;

    private
    String emailText;

    /**
     * Cleared in onDestroyView, so the next onCreateView inflates a fresh layout.
     */
    private
    View rootView = null;

    private
    Switch masterAlertsSwitch;

    private
    View bottomBorder;


    //---------------------------------------------
    //---------------------------------------------

    @Override
    public
    void onAttach( Context context )
    {
        super.onAttach( context );
        this.context = context;
    }

    //---------------------------------------------

    @Override
    public
    void onCreate( Bundle state )
    {
        // Options menu and retained instance are switched on here.
        super.onCreate( state );
        //---------------------------------------------
        setHasOptionsMenu( true );
        // The retained instance keeps the adapter across configuration changes;
        // rootView is released in onDestroyView.
        setRetainInstance( true );
    }

    //---------------------------------------------

    @Override
    public
    void onDestroyView( )
    {
        // Any open dialog is dismissed before the view goes.
        hideProgress( );
        rootView = null;
        super.onDestroyView( );
    }

    //---------------------------------------------

    // the action bar for the inbox depends on whether forecasts are in use and on the fragment arguments
    @Override
    public
    void onPrepareOptionsMenu( Menu _menu )
    {
        super.onPrepareOptionsMenu( _menu );
        // The menu is cleared and rebuilt on each prepare, so items from earlier passes do not
        // pile up.
        _menu.clear( );
        //---------------------------------------------
        int inboxOnly = 0;
        int allowDone = 0;
        Bundle b = this.getArguments( );
        // Without arguments both flags stay 0, which leads to inbox_no_forecast_menu.
        if( b != null )
        {
            inboxOnly = b.getInt( "inboxOnly", 0 );
            allowDone = b.getInt( "allowDone", 0 );
        }
        BaronForecast sdk = BaronForecast.getInstance( );
        boolean have_forecasts = sdk.isUsingVelocity( );
        // With forecasts in use and inboxOnly 0, allowDone 1 picks add_location_menu and any other
        // value picks inbox_no_forecast_menu; every other case gets inbox_no_forecast_menu. The
        // hosting activity passes allowDone 1 with no inboxOnly, so it gets add_location_menu when
        // forecasts are in use.
        if( have_forecasts && inboxOnly == 0 )
        {
            Logger.iLog( "BSAlertsInbox: ", "usingVelocity == true & inboxOnly == 0" );
            if( allowDone == 1 )
            {
                Logger.iLog( "BSAlertsInbox: ", "allowDone == 1" );
                MenuInflater inflater = getActivity( ).getMenuInflater( );
                inflater.inflate( R.menu.add_location_menu, _menu );
            }
            else
            {
                MenuInflater inflater = getActivity( ).getMenuInflater( );
                inflater.inflate( R.menu.inbox_no_forecast_menu, _menu );
            }
        }
        else
        {
            Logger.iLog( "BSAlertsInbox: ", "ServerAPI usingVelocity: " + BaronForecast.getInstance( ).isUsingAlerts( ) +
                "inboxOnly: " + inboxOnly );
            MenuInflater inflater = getActivity( ).getMenuInflater( );
            inflater.inflate( R.menu.inbox_no_forecast_menu, _menu );
        }
    }

    //---------------------------------------------

    // The menu is built in onPrepareOptionsMenu.
    @Override
    public
    void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
    }

    //---------------------------------------------

    @Override
    public
    boolean onOptionsItemSelected( MenuItem item )
    {
        // Done consumes the event. The locations item starts BSLocationsActivity and still passes
        // the item on to the superclass.
        if(item.getItemId() == R.id.done)
        {
            doneButtonPressed();
            return true;
        }
        else if(item.getItemId() == R.id.action_locations)
        {
            Intent locationsIntent = new Intent(getContext(),   BSLocationsActivity.class);
            startActivity(locationsIntent);
        }
        return super.onOptionsItemSelected( item );
    }

    //---------------------------------------------

    @Override
    public
    View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // No view is returned while the SDK has no application context; onResume then returns
        // early because rootView is null.
        if( BaronForecast.getInstance( ).getApplicationContext( ) == null )
            return null;
        //---------------------------------------------
        if( rootView != null )
        {
            // The existing view is returned if onCreateView runs again before onDestroyView has
            // cleared it.
            return rootView;
        }
        //---------------------------------------------
        rootView = inflater.inflate( R.layout.fragment_inbox, container, false );
        alertsToggleLayout = (LinearLayout) rootView.findViewById( R.id.inbox_header );
        alertsListLayout = (LinearLayout) rootView.findViewById( R.id.inbox_list_layout );
        alertListView = (ListView) rootView.findViewById( R.id.listview );
        masterAlertsSwitch = (Switch) rootView.findViewById( R.id.enable_alerts_check_box );
        bottomBorder = rootView.findViewById( R.id.bottom_border );
        noAlertsTextView = (TextView) rootView.findViewById( R.id.no_alerts_text_view );
        //---------------------------------------------
        alertListView.setDivider( null );
        // setupAdapter needs alertListView, so it runs after the lookups above.
        setupAdapter( );
        //---------------------------------------------
        masterAlertsSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener( )
        {
            @Override
            public
            void onCheckedChanged( CompoundButton compoundButton, boolean isChecked )
            {
                // Turning on first registers and activates the user, then registers favourite
                // locations, and only after both succeed updates the UI and reloads alerts.
                if( isChecked )
                {
                    showProgress( );
                    RegistrationUtils.registerAndActivateOnServer( new PostCompletionHandler( )
                    {
                        @Override
                        public
                        void onSuccess( JSONObject userJSONObject )
                        {
                            hideProgress( );
                            // The dialog is closed before location registration starts, and a
                            // failure of that step changes nothing on screen.
                            BSFavLocManager.getInstance( ).registerLocationsOnServer( new CompletionHandler( )
                            {
                                @Override
                                public
                                void onSuccess( )
                                {
                                    updateUI( );
                                    refresh( );
                                }

                                @Override
                                public
                                void onFailure( Throwable error )
                                {
                                }
                            } );
                        }

                        @Override
                        public
                        void onFailure( Throwable error )
                        {
                            hideProgress( );
                            // updateUI redraws from the SDK state, so the header reflects whether
                            // alerts are actually active after the failure.
                            updateUI( );
                            presentError( "There was a problem updating your subscription." );
                        }
                    } );
                }
                else
                {
                    BaronForecast sdk = BaronForecast.getInstance( );
                    // The server is called only when alerts are active; if they are already
                    // inactive, turning the switch off does nothing.
                    if( sdk.isBaronAlertsActive( ) )
                    {
                        showProgress( );
                        RegistrationUtils.deactivateOnServer( new PostCompletionHandler( )
                        {
                            @Override
                            public
                            void onSuccess( JSONObject userJSONObject )
                            {
                                hideProgress( );
                                updateUI( );
                            }

                            @Override
                            public
                            void onFailure( Throwable error )
                            {
                                hideProgress( );
                                updateUI( );
                                presentError( "There was a problem updating your subscription." );
                            }
                        } );
                    }
                }
            }
        } );
        return rootView;
    }

    //---------------------------------------------

    @Override
    /**
     * Selecting an alert has no action in the inbox.
     */
    public
    void selectedAlerts( BSWeatherAlert alert, int itemIndex )
    {
    }

    //---------------------------------------------

    @Override
    public
    void onResume( )
    {
        super.onResume( );
        // Returns early when onCreateView produced no view, because updateUI and setupAdapter need
        // the found views.
        if( rootView == null )
            return;
        updateUI( );
        refresh( );
        //---------------------------------------------
        SharedPreferences settings = context
            .getSharedPreferences( "com.sybemex.bsalerts.bsalerts", 0 );
        // Pruning runs only when the seven-day setting is on, stored under this file and key by
        // changedDeleteSevenDays.
        if( settings.getBoolean( "deleteAfter7Days", false ) )
        {
            deleteOldAlerts( );
        }
    }

    //---------------------------------------------
    //---------------------------------------------

    public
    void refresh( )
    {
        showProgress( );
        BSAlertStorageManager.getInstance( ).retrieveAlerts( new CompletionHandler( )
        {
            @Override
            public
            void onSuccess( )
            {
                hideProgress( );
                // The list is rebuilt only on success; on failure the previous adapter stays.
                setupAdapter( );
            }

            //---------------------------------------------

            @Override
            public
            void onFailure( Throwable error )
            {
                hideProgress( );
            }
        } );
    }

    //---------------------------------------------

    public
    void deleteOldAlerts( )
    {
        BSAlertStorageManager sm = BSAlertStorageManager.getInstance( );
        List<BSWeatherAlert> alerts = sm.getAlerts( );
        // Expired alerts are collected first and deleted in one call, rather than removed from
        // storage while iterating its list.
        ArrayList<BSWeatherAlert> expireAlerts = new ArrayList<>( );
        for( BSWeatherAlert alert : alerts )
        {
            // The difference is in milliseconds, and the threshold is 604,800,000 ms (seven days).
            // For example, an alert issued eight days ago has a difference of about 691,200,000
            // and is removed.
            long diff = new Date( ).getTime( ) - alert.getIssueDate( ).getTime( );
            if( diff > 7 * 24 * 60 * 60 * 1000L )
            { // delete all older than 7 days
                expireAlerts.add( alert );
            }
        }
        BSAlertStorageManager.getInstance( ).deleteAlerts( expireAlerts );
        setupAdapter( );
    }

    //---------------------------------------------

    @Override
    public
    void changedDeleteSevenDays( boolean checked )
    {
        // Enabling the setting prunes at once; disabling it only stores the flag, and alerts
        // already deleted stay deleted.
        if( checked )
        {
            deleteOldAlerts( );
            setupAdapter( );
        }
        // Same preferences file and key that onResume reads, here opened through the SDK
        // application context.
        SharedPreferences sharedPreferences = BaronForecast.getInstance( ).getApplicationContext( )
            .getSharedPreferences( "com.sybemex.bsalerts.bsalerts", 0 );
        SharedPreferences.Editor editor = sharedPreferences.edit( );
        editor.putBoolean( "deleteAfter7Days", checked );
        editor.commit( );
        // Notifies whichever adapter is current, possibly the one setupAdapter just built.
        adapter.notifyDataSetChanged( );
    }

    //---------------------------------------------
    @Override
    public
    void selectedShare( BSWeatherAlert alert, int itemIndex )
    {
        BSSubscription alertType = alert.getAlertType( );
        String title = "";
        // The title stays empty when the alert has no type or its type has no title.
        if( alertType != null && alertType.getAlertTitle( ) != null ) title = alertType.getAlertTitle( );
        //---------------------------------------------
        if( alert.getBti( ) != 0 )
        {
            emailText = StringManager.getInstance( ).alertDetailsAText +
                title + " was issued for this " +
                "location " + alert.getFormattedTimeAgoString( ) + " with a BTI of " + alert.getBti( );

        }
        else
        {
            // this alert does not have a BTI, send just that alert.
            emailText = StringManager.getInstance( ).alertDetailsAText +
                title + " was issued for this " +
                "location " + alert.getFormattedTimeAgoString( );
        }
        //---------------------------------------------
        Intent intent = new Intent( android.content.Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( android.content.Intent.EXTRA_SUBJECT, "A Safety Net Alert has been issued" );
        intent.putExtra( android.content.Intent.EXTRA_TEXT, emailText );
        // The chooser lets the user pick which app sends the plain-text message.
        startActivity( Intent.createChooser( intent, "Share via" ) );
    }

    //---------------------------------------------

    @Override
    public
    void selectedDelete( BSWeatherAlert alert, int itemIndex )
    {
        BSAlertStorageManager sm = BSAlertStorageManager.getInstance( );
        // The alert is removed from storage first, so the adapter rebuilt next no longer lists it.
        sm.deleteAlert( alert );
        setupAdapter( );
        adapter.notifyDataSetChanged( );
    }

    //---------------------------------------------

    @Override
    public
    void selectedMap( BSWeatherAlert alert, int itemIndex )
    {
        // The static handler is set outside this class; when it is null, the map button does
        // nothing.
        if( BaronForecast.mapButtonHander != null )
        {
            BaronForecast.mapButtonHander.showMapAtLatLon(alert.getLocationPositions());
        }
    }

    //---------------------------------------------
    //---------------------------------------------
    // Private
    //---------------------------------------------

    // -- Components
    private ListView alertListView;
    /**
     * Found in onCreateView; updateUI and setupAdapter use them, so they can only run once the
     * view is built.
     */
    private TextView noAlertsTextView;
    private LinearLayout alertsToggleLayout;
    private LinearLayout alertsListLayout;

    private
    void doneButtonPressed( )
    {
        FragmentActivity tmp = getActivity( );
        // getActivity is non-null here because menu events only arrive while the fragment is
        // attached.
        tmp.finish( );
    }

    //---------------------------------------------

    private
    void updateUI( )
    {
        // if baron alerts is on
        BaronForecast sdk = BaronForecast.getInstance();
        // Active alerts show the list and hide the switch header; inactive alerts show the header
        // so the user can switch them on.
        if( sdk.isBaronAlertsActive( ))
        {
            // show the list regardless of whether alerts are available
            alertsToggleLayout.setVisibility( View.GONE );
            alertsListLayout.setVisibility( View.VISIBLE );
        }
        else
        {
            // show the toggle
            alertsToggleLayout.setVisibility( View.VISIBLE );
            alertsListLayout.setVisibility( View.GONE );
        }
    }

    //---------------------------------------------

    protected
    List<BSWeatherAlert> getAlerts( )
    {
        BSAlertStorageManager sm = BSAlertStorageManager.getInstance( );
        return sm.getAlerts( );
    }

    //---------------------------------------------

    protected
    void setupAdapter( )
    {
        // The adapter is built with the SDK's application context, not this fragment's context.
        Context context = BaronForecast.getInstance( ).getApplicationContext( );
        adapter = new BSInboxAdapter( context, getAlerts( ) );
        adapter.setAdapterListener( this );
        // The adapter is always set to portrait mode here.
        adapter.setLandscape( false );
        alertListView.setAdapter( adapter );
        // The list view reference is handed over after the adapter is attached to it.
        adapter.setListView( alertListView );
    }

    //---------------------------------------------

    protected
    void hideProgress( )
    {
        // The null check and reset make repeated hide calls harmless.
        if( progress != null )
        {
            progress.dismiss( );
            progress = null;
        }
    }

    //---------------------------------------------

    protected
    void showProgress( )
    {
        // Uses the context from onAttach, so this needs the fragment attached.
        progress = new ProgressDialog( context );
        progress.setTitle( "Loading" );
        progress.show( );
    }

    //---------------------------------------------

    protected
    void presentError( String title,
        String msg )
    {
        // A single-button dialog labelled with the platform "yes" string; its listener does
        // nothing, so tapping the button just closes the dialog.
        new AlertDialog.Builder( context )
            .setTitle( title )
            .setMessage( msg )
            .setPositiveButton(
                android.R.string.yes, new DialogInterface.OnClickListener( )
                {
                    @Override
                    public
                    void onClick( DialogInterface dialog,
                                  int which )
                    {
                    }
                }
            )
            .show( )
        ;
    }

    //---------------------------------------------

    protected
    void presentError( String error_message )
    {
        // Uses the title "Error" with the given message.
        presentError( "Error", error_message );
    }

    //---------------------------------------------
}
