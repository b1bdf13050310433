/*
 * Feeds an alerts ListView: position 0 is a settings row and position n shows alerts element n-1,
 * so every position-to-alert mapping subtracts one. getView builds each row afresh from the alert
 * and the landscape flag. Every button, the list's item click and the switch report through the
 * one BSAlertCellAdapterListener, with the alert and its index in the alerts list. The list is
 * held, not copied, so the caller changes it and then calls notifyDataSetChanged.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherAlert;

import java.util.List;

/**
 * The alerts inbox list: row 0 is the "delete alerts after 7 days" switch, then one row per alert
 * with its title, message, locations and the share / delete / map buttons (map only when
 * BaronForecast.showMapButtonInAlertDetails is set). Expired alerts are greyed.
 */
public class BSInboxAdapter extends BaseAdapter
{
    /**
     * These are the two row kinds, and getViewTypeCount returns 2 to match, so the ListView never
     * hands a setting view to an alert position or the reverse.
     */
    private static final int TYPE_SETTING = 0;
    private static final int TYPE_ALERT = 1;

    private final Context context;
    private final List<BSWeatherAlert> alerts;
    private BSAlertCellAdapterListener adapterListener;
    private boolean landscape = false;

    public BSInboxAdapter( Context context, List<BSWeatherAlert> alerts )
    {
        this.context = context;
        this.alerts = alerts;
    }

    public void setAdapterListener( BSAlertCellAdapterListener listener )
    {
        adapterListener = listener;
    }

    /**
     * In landscape the buttons stand beside the text instead of under it.
     */
    public void setLandscape( boolean landscape )
    {
        this.landscape = landscape;
        notifyDataSetChanged( );
    }

    /**
     * The list view showing this adapter; a tap on an alert row is reported as selectedAlerts.
     */
    public void setListView( ListView listView )
    {
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener( )
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                // Position 0 is the settings switch, which reports through its own listener, so
                // only positions from 1 are turned into alerts; for example, position 3 selects
                // alerts.get(2).
                if( position > 0 && adapterListener != null )
                {
                    adapterListener.selectedAlerts( alerts.get( position - 1 ), position - 1 );
                }
            }
        } );
    }

    @Override
    public int getCount( )
    {
        // The count is one more than the number of alerts, for the settings row, so an empty
        // alerts list still shows the switch.
        return alerts.size( ) + 1;
    }

    @Override
    public Object getItem( int position )
    {
        // Returns null for the settings row, since it holds no alert.
        return position == 0 ? null : alerts.get( position - 1 );
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    @Override
    public int getViewTypeCount( )
    {
        return 2;
    }

    @Override
    public int getItemViewType( int position )
    {
        return position == 0 ? TYPE_SETTING : TYPE_ALERT;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        if( position == 0 )
        {
            return getSettingView( );
        }
        // itemIndex and alert are final so the button listeners below can capture them, and each
        // button reports the alert of the row it was built for.
        final int itemIndex = position - 1;
        final BSWeatherAlert alert = alerts.get( itemIndex );

        LinearLayout row = new LinearLayout( context );
        row.setOrientation( landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL );
        row.setPadding( 24, 16, 24, 16 );
        // Expired alerts are greyed; the others use the colour scheme string from BaronForecast,
        // which Color.parseColor must accept (e.g. "#FF0000"), or it throws
        // IllegalArgumentException.
        int textColor = alert.isExpired( ) ? Color.GRAY : Color.parseColor( BaronForecast.getInstance( ).getAlertTypeTextColorScheme( ) );

        LinearLayout texts = new LinearLayout( context );
        texts.setOrientation( LinearLayout.VERTICAL );
        // The title line falls back to the notice text when the alert has no title.
        texts.addView( makeText( alert.getTitle( ) != null ? alert.getTitle( ) : alert.getNoticeText( ), textColor, true ) );
        texts.addView( makeText( alert.getMessageText( false ), textColor, false ) );
        texts.addView( makeText( alert.getLocationsListString( ), Color.GRAY, false ) );
        // In landscape the texts get width 0 and weight 1, so they take the space left beside the
        // buttons; in portrait they fill the row width above the buttons.
        row.addView( texts, new LinearLayout.LayoutParams( landscape ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );

        LinearLayout buttons = new LinearLayout( context );
        buttons.setOrientation( LinearLayout.HORIZONTAL );
        buttons.addView( makeButton( "Share", new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                if( adapterListener != null ) adapterListener.selectedShare( alert, itemIndex );
            }
        } ) );
        buttons.addView( makeButton( "Delete", new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                if( adapterListener != null ) adapterListener.selectedDelete( alert, itemIndex );
            }
        } ) );
        // The flag is read each time a row is built, so a change to it shows once the list
        // redraws.
        if( BaronForecast.showMapButtonInAlertDetails )
        {
            buttons.addView( makeButton( "Map", new View.OnClickListener( )
            {
                @Override
                public void onClick( View v )
                {
                    if( adapterListener != null ) adapterListener.selectedMap( alert, itemIndex );
                }
            } ) );
        }
        row.addView( buttons );
        return row;
    }

    private View getSettingView( )
    {
        CheckBox deleteSevenDays = new CheckBox( context );
        deleteSevenDays.setText( "Delete alerts after 7 days" );
        deleteSevenDays.setTextColor( Color.BLACK );
        deleteSevenDays.setPadding( 24, 16, 24, 16 );
        // The box starts from the stored preference, which is false when unset. This row never
        // writes the preference, so the state shown after a rebuild is whatever the listener has
        // stored.
        deleteSevenDays.setChecked( context.getSharedPreferences( "com.sybemex.bsalerts.bsalerts", 0 )
            .getBoolean( "deleteAfter7Days", false ) );
        deleteSevenDays.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener( )
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                if( adapterListener != null ) adapterListener.changedDeleteSevenDays( isChecked );
            }
        } );
        return deleteSevenDays;
    }

    private TextView makeText( String text, int color, boolean bold )
    {
        TextView tv = new TextView( context );
        tv.setText( text );
        tv.setTextColor( color );
        if( bold ) tv.setTypeface( Typeface.DEFAULT_BOLD );
        return tv;
    }

    private Button makeButton( String label, View.OnClickListener listener )
    {
        Button button = new Button( context );
        button.setText( label );
        // Not focusable, so a tap on the rest of the row still reaches the list's item listener.
        button.setFocusable( false );
        button.setOnClickListener( listener );
        return button;
    }
}
