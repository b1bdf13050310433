/*
 * Hosts the forecast SDK screen and serves as its BSLocationDataSource. onCreate reads the
 * requested module type from the launch intent. On a fresh start it adds either a forecast
 * fragment wired back to this activity or an alerts inbox fragment into a full-screen FrameLayout.
 * The data-source methods delegate to the favourite-location, device and active-location
 * singletons. A running flag is kept in a shared-preferences file named after the activity's
 * class.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;

import java.util.List;

public class BSForecastActivity extends BaseActivity implements BSLocationDataSource
{
   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.activity_bsforecast );

      Intent launchIntent = getIntent();

      // Null when the extra is absent. Null fails both forecast checks, so it lands in the alerts
      // branch.
      AllowedModuleType allowedModuleType = (AllowedModuleType) launchIntent.getSerializableExtra("moduleType");

      // This FrameLayout becomes the content view in place of the inflated layout. Both fragments
      // are added into it by its id.
      FrameLayout f = new FrameLayout(this);
      f.setId(R.id.initial_fragment);
      setContentView(f, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // Fragments are added only on a fresh start. After recreation the fragment manager restores
      // the one already added, and adding again would stack a second copy.
      if (savedInstanceState == null )
      {
         // The forecast needs Velocity in use and a type of FORECAST_ONLY or BOTH. For example,
         // BOTH without Velocity shows the inbox.
         if(BaronForecast.getInstance().isUsingVelocity() &&
            ((allowedModuleType == AllowedModuleType.FORECAST_ONLY) || (allowedModuleType == AllowedModuleType.BOTH)) )
         {
            BSForecastFragment fragment = new BSForecastFragment();
            // The forecast fragment pulls its locations through this activity.
            fragment.setDataSource( this );
            getSupportFragmentManager().beginTransaction().add(R.id.initial_fragment, fragment).commit();
         }
         else
         {
            Fragment alertsFragment = new BSAlertsInboxFragment();
            Bundle passBundle = new Bundle();
            // inboxOnly is 1 only for ALERTS_ONLY, while allowDone is always 1.
            passBundle.putInt( "inboxOnly", allowedModuleType == AllowedModuleType.ALERTS_ONLY? 1 : 0);
            passBundle.putInt( "allowDone", 1);
            alertsFragment.setArguments(passBundle);

            // Add the fragment to the 'initial_fragment' FrameLayout
            getSupportFragmentManager().beginTransaction().add(R.id.initial_fragment, alertsFragment).commit();
         }
      }

      // The orientation lock comes from a boolean resource, so it can differ by device
      // configuration.
      if( getResources().getBoolean( R.bool.portrait_only ) )
      {
         setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
      }
   }

   @Override
   public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
   {
      // Permission results are handed to GPSManager unchanged.
      GPSManager.getInstance().onRequestPermissionsResult( requestCode, permissions, grantResults );
   }

   @Override
   public boolean isRunning()
   {
      // Mode 0 keeps the file private to the app. The file is named by the class name, so
      // isRunning, setRunning and stopRunning all share it.
      SharedPreferences prefs = getSharedPreferences( getLocalClassName(), 0 );

      // Reads true when the flag was never written.
      return prefs.getBoolean( "active", true );
   }

   @Override
   public void setRunning()
   {
      SharedPreferences prefs = this.getSharedPreferences( getLocalClassName(), 0 );
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("active", true);
      // commit writes synchronously, so a following isRunning sees the new value.
      editor.commit();
   }

   @Override
   public void stopRunning()
   {
      SharedPreferences prefs = this.getSharedPreferences( getLocalClassName(), 0 );
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("active", false);
      editor.commit();
   }

   @Override
   public List<BSLocationModel> getOrderedLocationList( boolean includeDevice )
   {
      List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();

      // add in any device location
      BSDeviceLocationModel deviceLocationModel = BSDeviceManager.getInstance().getDeviceLocation();

      // The device location goes in at index 0 only when it exists, is enabled, GPS is available
      // and the caller asked for it.
      if ( deviceLocationModel != null && deviceLocationModel.getEnabled() && GPSManager.getInstance().hasGPS() && includeDevice )
      {
         locations.add(0, deviceLocationModel);
      }

      // The list, with the device first when added, is passed to moveActiveToFront before it is
      // returned.
      BSActiveLocationManager.getInstance().moveActiveToFront(locations);

      return locations;
   }

   @Override
   public BSLocationModel getLocationForId( String locationId )
   {
      return BSFavLocManager.getInstance().getLocationForId( locationId );
   }

   @Override
   public BSLocationModel getSelectedLocation()
   {
      return BSActiveLocationManager.getInstance().getSelectedLocation();
   }

   @Override
   public BSLocationModel getActiveLocation()
   {
      return BSActiveLocationManager.getInstance().getActiveLocation();
   }

   @Override
   public void clearSelectedLocation()
   {
      BSActiveLocationManager.getInstance().clearSelected();
   }

   @Override
   public BSLocationModel getDeviceLocation()
   {
      return BSDeviceManager.getInstance().getDeviceLocation();
   }

   @Override
   public void saveLocations()
   {
      BSFavLocManager.getInstance().save();
   }

   /**
    * Values that the launch intent's moduleType extra can carry to choose the starting screen.
    */
   public enum AllowedModuleType
   {
      FORECAST_ONLY,
      ALERTS_ONLY,
      BOTH
   }

}
