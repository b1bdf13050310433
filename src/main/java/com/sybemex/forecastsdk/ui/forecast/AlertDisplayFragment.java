/*
 * Builds a popup that lists the weather alerts of every favourite location, plus the device
 * location when it is enabled, with one header row for each location that has alerts. onCreateView
 * flattens the locations into the adapter's list of header and alert entries. It then switches
 * between that list and a read-only text box of alert details. The shared alertShowing flag
 * decides whether the close button returns to the list or pops the back stack. A location-change
 * listener is registered with BSFavLocManager while the fragment is resumed and removed on pause.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.ArrayList;
import java.util.List;

final public class AlertDisplayFragment extends Fragment
{

   protected View view = null;
   protected LinearLayout layout;
   protected Context context;
   /**
    * True only while details were opened from the list. The close button reads it to choose
    * between going back to the list and leaving the popup.
    */
   private boolean alertShowing=false;
   private List<Alert> alerts;
   private ListView alertListView;
   private Button closeButton;
   private EditText alertDetailsEditText;
   /**
    * Created on the first resume and reused afterwards, so the same object is added in onResume
    * and removed in onPause.
    */
   private BSFavLocManagerListener listener;

   public AlertDisplayFragment() {}

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // Kept so onCreateView, which runs after attach, can build the adapter's inflater.
      this.context = context;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      view = inflater.inflate(R.layout.popup_alertinfo, container, false);
      closeButton = (Button) view.findViewById(R.id.btn_close);
      alertDetailsEditText = (EditText)view.findViewById(R.id.et_alertDetails);
      // The details box shows alert text but cannot take focus by touch.
      alertDetailsEditText.setFocusableInTouchMode(false);
      alertListView= (ListView) view.findViewById(R.id.lv_alertList);
      alertListView.setVisibility(View.VISIBLE);


      final LocationAdapter adapter = new LocationAdapter(context);

      List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
      BSDeviceLocationModel deviceLocationModel = BSDeviceManager.getInstance().getDeviceLocation();
      // The device location is added only when it exists and is enabled. It goes after the
      // favourites, so its section comes last.
      if( deviceLocationModel != null && deviceLocationModel.getEnabled() )
      {
         locations.add( deviceLocationModel );
      }

      for(int i=0; i < locations.size(); i++ )
      {
         BSLocationModel locationModel = locations.get(i);
         alerts = locationModel.getAlerts();
         // Locations with a null or empty alert list get no header, so every header in the adapter
         // is followed by at least one alert row.
         if ( alerts != null && alerts.size() > 0 )
         {
            adapter.addSectionHeaderItem( new LocationItem( locationModel ) );
            for (int y=0; y<alerts.size(); y++)
            {
               Alert alert = alerts.get(y);
               adapter.addItem( new AlertItem( locationModel, alert ) );
            }
         }
      }

      alertListView.setAdapter(adapter);
      // Two rows can only mean one header plus one alert, for example a single location with a
      // single warning. In that case its text is shown at once and the list is hidden.
      // alertShowing stays false, so the button leaves the popup instead of revealing the list.
      if(adapter.getCount() == 2)
      {
         EntryItem item = adapter.getItem(1);
         if(item instanceof AlertItem)
         {
            AlertItem alertItem = (AlertItem) item;
            alertDetailsEditText.setText(alertItem.alert.text);
            alertListView.setVisibility(View.INVISIBLE);
            alertShowing = false;
         }
      }

      closeButton.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v) {

            // Back from details: show the list again and restore the button label.
            if(alertShowing){
                  alertShowing = false;
                  alertListView.setVisibility(View.VISIBLE);
                  closeButton.setText("Close");

            } else {
               // With no details opened from the list, pop entries from the activity's back stack
               // to leave the popup.
               FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

               for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                  fragmentManager.popBackStack();
               }
            }


         }
      });

      alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

            // Header rows are ignored. Only alert rows fill the details box, hide the list, set
            // the flag and relabel the button as Back.
            EntryItem entryItem = adapter.getItem( position );
            if ( entryItem instanceof AlertItem )
            {
               AlertItem alertItem = (AlertItem) entryItem;
               alertDetailsEditText.setText(alertItem.alert.text);
               alertListView.setVisibility(View.INVISIBLE);
               alertShowing = true;
               closeButton.setText("Back");
            }

         }
      });


      return view;
   }


   public void onPause()
   {
      super.onPause();
      // Pairs with the registration in onResume, so the singleton holds this listener only while
      // the fragment is resumed.
      BSFavLocManager.getInstance().removeLocationChangeListener( listener );
   }

   public void onResume()
   {
      super.onResume();
      if ( listener == null )
      {
         listener = new BSFavLocManagerListener()
         {
            @Override
            protected void alertTappedForLocation( BSLocationModel locationModel )
            {
            }
         };
      }

      BSFavLocManager.getInstance().addLocationChangeListener(listener);
   }

   /**
    * Header entry whose text is the location nickname.
    */
   private class LocationItem extends EntryItem
   {
      public BSLocationModel location;

      public LocationItem( BSLocationModel location )
      {
         this.location = location;
         this.text = location.getNickName();
         type = LocationAdapter.TYPE_HEADER;
      }
   }

   private class AlertItem extends LocationItem
   {
      public Alert alert;

      public AlertItem( BSLocationModel location, Alert alert )
      {
         super( location );
         this.alert = alert;
         // The super constructor first sets the nickname and the header type. These two lines then
         // overwrite both with the alert type and TYPE_ITEM, which is what makes alert rows render
         // with the row layout.
         this.text = alert.type;
         type = LocationAdapter.TYPE_ITEM;
      }
   }

   /**
    * Base entry holding the displayed text and a view type, which must be TYPE_ITEM or
    * TYPE_HEADER.
    */
   private class EntryItem
   {
      public String text;
      public int type;
   }

   /**
    * Caches the row's TextView on the recycled view through its tag, so findViewById runs only
    * when a row is inflated.
    */
   private class ViewHolder
   {
      public TextView textView;
   }

   /**
    * Flat adapter with two row layouts. Header and alert entries share one list in insertion
    * order.
    */
   private class LocationAdapter extends BaseAdapter
   {
      private static final int TYPE_ITEM = 0;
      private static final int TYPE_HEADER = 1;

      private ArrayList<EntryItem> mData = new ArrayList<>();
      private LayoutInflater mInflater;

      public LocationAdapter( Context context )
      {
         mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      }

      public void addItem( EntryItem item )
      {
         mData.add( item );
         notifyDataSetChanged();
      }

      /**
       * Same as addItem: the entry's own type, not the method used, makes it a header.
       */
      public void addSectionHeaderItem( EntryItem item )
      {
         mData.add( item );
         notifyDataSetChanged();
      }

      @Override
      public int getItemViewType( int position )
      {
         // Returns 0 or 1, both below getViewTypeCount, which ListView needs in order to recycle
         // rows separately for each type.
         return mData.get( position ).type;
      }

      @Override
      public int getViewTypeCount()
      {
         return 2;
      }

      @Override
      public int getCount()
      {
         return mData.size();
      }

      @Override
      public EntryItem getItem( int position )
      {
         return mData.get( position );
      }

      @Override
      public long getItemId( int position )
      {
         // The position doubles as the id, since entries carry no id of their own.
         return position;
      }

      @Override
      public View getView( int position, View convertView, ViewGroup parent )
      {
         ViewHolder holder;
         int rowType = getItemViewType( position );

         // ListView passes back only a view of the same row type, so its tagged holder points at
         // the matching TextView.
         if ( convertView == null )
         {
            holder = new ViewHolder();
            switch ( rowType )
            {
               case TYPE_ITEM:
                  convertView = mInflater.inflate( R.layout.rowview_alert, null );
                  holder.textView = (TextView) convertView.findViewById( R.id.txtName );
                  break;
               case TYPE_HEADER:
                  convertView = mInflater.inflate( R.layout.headerview_alert, null );
                  holder.textView = (TextView) convertView.findViewById( R.id.textSeparator );
                  break;
            }
            convertView.setTag( holder );
         }
         else
         {
            holder = (ViewHolder) convertView.getTag();
         }

         // Both row types set the same text field; only the inflated layout differs.
         if ( rowType == TYPE_ITEM )
         {
            holder.textView.setText( mData.get( position ).text );
         }
         else if ( rowType == TYPE_HEADER )
         {
            holder.textView.setText( mData.get( position ).text );
         }

         return convertView;
      }



   }
}
