/*
 * Keeps one shared tracker that requests fused location updates and passes each fix on to
 * registered listeners. startRequestedLocationUpdates stops any running request and then calls
 * startLocationUpdates. That method checks fine location permission, sets the tracking flag,
 * builds a request for the chosen precision and subscribes a callback on the main looper;
 * getLastLocation also feeds in the cached fix. The callback and the last-location task both go
 * through onLocationChanged, which stores the fix and notifies listeners. The
 * locationTrackingActive flag is shared by all these paths and decides whether a start goes ahead,
 * whether a stop does anything and whether callback results are delivered.
 */
package com.sybemex.forecastsdk.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class GPSManager{
	
	private final static String TAG = "BaronForecast:GPSMgr"; 
	
	/**
	 * Volatile so that the double-checked creation in getInstance shows other threads a fully
	 * built object.
	 */
	private static volatile GPSManager instance = null;
	/**
	 * Lets callers test for an instance without creating one, since creation reads the application
	 * context.
	 */
	public static boolean isInstanceNull(){
		return (instance == null);
	}
	
	/**
	 * Latest fix handed to onLocationChanged; notifyLocationUpdate passes this value to each
	 * listener.
	 */
	private Location activeLocation = null;

	/**
	 * NONE means no request is running; startRequestedLocationUpdates compares the requested
	 * precision against the cached one.
	 */
	public enum UpdatePrecision{
		NONE,
		NETWORK,
		GPS
	}
	
	enum UpdateFrequency{
		LOW,
		MEDIUM,
		HIGH
	}
	
	private UpdatePrecision currentLocationUpdatePrecision = UpdatePrecision.NONE;
	/**
	 * Only read, in getLocationRequest, for precisions other than GPS; nothing in this class
	 * assigns it after its LOW default.
	 */
	private UpdateFrequency currentLocationUpdateFrequency = UpdateFrequency.LOW;
	
	private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
	/**
	 * The only request code handled in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;
	
	private FusedLocationProviderClient mFusedLocationClient;
	private LocationCallback mLocationCallback;
	
	/**
	 * Set before any asynchronous work starts so a second start returns early; cleared only by
	 * stopLocationUpdates.
	 */
	private boolean locationTrackingActive = false;
	
	/**
	 * Duplicates are rejected by addGPSListener; each notify method iterates over a copy, so a
	 * listener can add or remove listeners during its callback.
	 */
	private final ArrayList<GPSManagerListener> gpsListeners = new ArrayList<GPSManagerListener>();
	
	
	/**
	 * Double-checked locking: the lock is taken only while no instance exists, and the second null
	 * check stops two threads from each building one.
	 */
	public static GPSManager getInstance(){
		
		if (instance == null) {
			synchronized (GPSManager.class){
				if (instance == null) {
					instance = new GPSManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * If no application context is available yet, the client and callback stay null until
	 * location updates are started.
	 */
	private GPSManager(){
		// The context can still be null at this point; the client and callback are then built
		// later by the start or stop paths.
		Context context = ApplicationContextManager.getInstance().getAppContext();
		if (context == null){
			Logger.iLog(TAG, "GPS Manager initialized with a null context.");
			return;
		}
		
		
		// Set up the fused location client
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
		
		// Define the mLocationCallback
		mLocationCallback = buildLocationCallback();

	}
	
	/**
	 * Membership uses the listener's equals, so adding the same listener twice registers it once.
	 */
	public void addGPSListener(GPSManagerListener listener){
		// Add a listener, but only if it isn't already a member.
		if (!this.gpsListeners.contains(listener)){
			this.gpsListeners.add(listener);
		}
	}
	
	public void removeGPSListener(GPSManagerListener listener){
		this.gpsListeners.remove(listener);
	}

	/**
	 * A null fix is ignored and leaves the flag and the stored location unchanged.
	 */
	public void onLocationChanged(Location location) {
		if (location == null){
			return;
		}
		// A fix that arrives while the flag is off turns tracking on and is reported as
		// servicesStarted rather than as an update.
		Boolean startingLocationUpdates = false;
		if (! locationTrackingActive){
			locationTrackingActive = true;
			startingLocationUpdates = true;
		}
		
		activeLocation = location;
		if (startingLocationUpdates){
			notifyGPSServicesStarted();
		} else {
			notifyLocationUpdate();
		}
		
	}
	
	private void notifyLocationUpdate(){
		ArrayList<GPSManagerListener> listenersCopy = new ArrayList<GPSManagerListener>(this.gpsListeners);
		for (GPSManagerListener l : listenersCopy){
			l.locationUpdatedWith(this.activeLocation);
		}
	}
	
	public void notifyGPSServicesStarted(){
		ArrayList<GPSManagerListener> listenersCopy = new ArrayList<GPSManagerListener>(this.gpsListeners);
		for (GPSManagerListener l : listenersCopy){
			l.servicesStarted();
		}
	}
	
	public void notifyGPSServicesStopped(){
		ArrayList<GPSManagerListener> listenersCopy = new ArrayList<GPSManagerListener>(this.gpsListeners);
		for (GPSManagerListener l : listenersCopy){
			l.servicesStopped();
		}
	}
	
	public void notifyGPSServicesAuthorized(){
		ArrayList<GPSManagerListener> listenersCopy = new ArrayList<GPSManagerListener>(this.gpsListeners);
		for (GPSManagerListener l : listenersCopy){
			l.servicesAuthorized();
		}
	}
	
	public void notifyGPSServicesDenied(){
		ArrayList<GPSManagerListener> listenersCopy = new ArrayList<GPSManagerListener>(this.gpsListeners);
		for (GPSManagerListener l : listenersCopy){
			l.servicesDenied();
		}
	}
	
	
	/**
	 * Uses GPS precision, which selects the high-accuracy, 4-second request.
	 */
	public void startRequestedLocationUpdates( Boolean force ) {
		startRequestedLocationUpdates( force, UpdatePrecision.GPS );
	}
	
	public void startRequestedLocationUpdates( Boolean force, UpdatePrecision precision ) {
		// Example: with GPS running, a call with GPS and force false does nothing, while NETWORK
		// restarts. After a stop the cached precision is NONE, so any real precision restarts.
		if (force || precision != currentLocationUpdatePrecision){
			Context appContext = ApplicationContextManager.getInstance().getAppContext();
			if (appContext != null){
				// Stopping first is required because startLocationUpdates returns at once while
				// the tracking flag is still set.
				stopLocationUpdates();
				startLocationUpdates(
						appContext,
						precision
				);
			}
		}
	}

	/**
	 * Stops quietly: listeners are not told the service stopped.
	 */
	public void stopLocationUpdates(){
		stopLocationUpdates(false);
	}
	
	public void stopLocationUpdates( Boolean notifyServiceStopped ) {
		// Does nothing when tracking is off, which also skips the precision reset.
		if (locationTrackingActive ) {
			
			// Builds the client here if the constructor ran without a context, so the removal can
			// still reach it.
			if (mFusedLocationClient == null){
				Context appContext = ApplicationContextManager.getInstance().getAppContext();
				if (appContext != null){
					mFusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);
				}
			}
			if (mFusedLocationClient != null && mLocationCallback != null){
				mFusedLocationClient.removeLocationUpdates(mLocationCallback);
			}
			
			// Resetting to NONE makes the next startRequestedLocationUpdates call go ahead for any
			// precision.
			this.currentLocationUpdatePrecision = UpdatePrecision.NONE;
			Logger.iLog(TAG, "Stopping location updates");
			locationTrackingActive = false;
			if (notifyServiceStopped){
				this.notifyGPSServicesStopped();
			}
			
		}
	}
	
	private void startLocationUpdates(final @NonNull Context appContext, UpdatePrecision precision) {
		
		// Validate Current state
		if (locationTrackingActive){
			return ;
		}
		// Validate Permission
		if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			return ;
		}
		
		// Do this to keep from calling again
		locationTrackingActive = true;
		
		// Validate Settings
		LocationRequest locationRequest = getLocationRequest(precision);
		
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		
		builder.addLocationRequest(locationRequest);
		LocationSettingsRequest locationSettingsRequest = builder.build();
		
		SettingsClient settingsClient = LocationServices.getSettingsClient(appContext);
		
		// The settings check runs asynchronously and its result does not gate the request below;
		// updates are requested regardless.
		settingsClient.checkLocationSettings(locationSettingsRequest)
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						int statusCode = ((ApiException) e).getStatusCode();
					}
				});
	
		// Lazily created for the case where the constructor had no context.
		if (mFusedLocationClient == null){
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);
		}
		if (mLocationCallback == null){
			mLocationCallback = buildLocationCallback();
		}
		
		// The cached fix is fetched here and again after the request. Because the flag is already
		// set, each result reaches listeners as an update.
		this.getLastLocation();
		
		// Begin updates
		mFusedLocationClient.requestLocationUpdates(
				locationRequest,
				mLocationCallback,
				Looper.getMainLooper() /* Looper */
		);
		
		
		// Cache values
		currentLocationUpdatePrecision = precision;
		
		getLastLocation();
		return ;
	}
	
	private LocationCallback buildLocationCallback() {
		return new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				// Results still in flight after a stop are dropped.
				if (locationTrackingActive == true){
					onLocationChanged(locationResult.getLastLocation());
				}
			}
			
			@Override
			public void onLocationAvailability(LocationAvailability locationAvailability) {
			}
		};
	}
	
	/**
	 * Interval is the base value times 4 seconds. GPS gives 1 × 4 × 1000 = 4000 ms at high
	 * accuracy; other precisions use low power at 20000 ms for LOW or MEDIUM and 12000 ms for
	 * HIGH. The fastest interval is 4000 ms in every case.
	 */
	private LocationRequest getLocationRequest(UpdatePrecision precision) {
		int updateInterval = 5;
		int priority = LocationRequest.PRIORITY_LOW_POWER;
		
		if (precision == UpdatePrecision.GPS){
			updateInterval = 1;
			priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
		} else {
			switch(currentLocationUpdateFrequency){
				case LOW:
					updateInterval = 5;
					break;
				case MEDIUM:
					updateInterval = 5;
					break;
				case HIGH:
					updateInterval = 3;
					break;
			}
		}
		
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(updateInterval * 4 * 1000);
		locationRequest.setFastestInterval(4000);
		locationRequest.setPriority(priority);
		return locationRequest;
	}


	/**
	 * True only when a provider is enabled, location permission is held and a request is running.
	 */
	public boolean hasGPS(){
	    if (!checkLocationPermission()){
	        return false;
        }
        
		return locationTrackingActive;
	}

	/**
	 * Reconciles tracking with the current permission. If permission is lost while tracking, it
	 * stops and notifies listeners; if permission is held while idle, it forces a start at GPS
	 * precision.
	 */
	public void refreshPermissionStatus(){
		Boolean hasPermission = this.checkLocationPermission();
		Logger.iLog("GPSManager", "GPSManager: permission: " + hasPermission + " Active: " + this.locationTrackingActive);
		if (!hasPermission && this.locationTrackingActive){
			Logger.iLog("GPSManager", "GPSManager: Stopping location updates for permission change");
			this.stopLocationUpdates(true);
		} else if (hasPermission && !this.locationTrackingActive) {
			Logger.iLog("GPSManager", "GPSManager: Starting location updates for permission change");
			this.startRequestedLocationUpdates(true);
		}
	}
	
	/**
	 * Requests the device's last known location and passes it on as a location change
	 * when one is available.
	 * <p>
	 * Note: does nothing unless fine location permission has been granted.
	 */
	public void getLastLocation() {
		
		// Returns without fetching unless fine permission is held. A failed task or an empty
		// result produces no listener call.
		if (ActivityCompat.checkSelfPermission(
				ApplicationContextManager.getInstance().getAppContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		mFusedLocationClient.getLastLocation()
				.addOnCompleteListener(new OnCompleteListener<Location>() {
					@Override
					public void onComplete(@NonNull Task<Location> task) {
						if (task.isSuccessful() && task.getResult() != null) {
							Location mLastLocation = task.getResult();
							onLocationChanged(mLastLocation);
						} else {
							if (ActivityCompat.checkSelfPermission(
									ApplicationContextManager.getInstance().getAppContext(),
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								return;
							}
						}
					}
				}).addOnCanceledListener(new OnCanceledListener() {
					@Override
					public void onCanceled() {
						// A cancelled task shows a long toast built with the application context.
						Toast.makeText(
								ApplicationContextManager.getInstance().getAppContext(),
								"GPS Cancelled",
								Toast.LENGTH_LONG
						).show();
					}
				});
		
	}
		
	
	/**
	 * Both providers being disabled returns false even when permission is granted. Coarse
	 * permission alone counts as granted here, whereas startLocationUpdates needs fine permission.
	 */
	public boolean checkLocationPermission() {
		Context appContext = ApplicationContextManager.getInstance().getAppContext();
		
		LocationManager locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
		// find out GPS enabled or not
		Boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// find out provider enabled or not
		Boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		// don't have any provider to get location or user has disabled location in settings.
		if (!isGPSEnabled && !isNetworkEnabled) {
			return false;
		}
		
		if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		return false;
	}
	
	/**
	 * Only the fine-location request code is handled. An empty grantResults array, which the
	 * platform gives when the request is interrupted, sends no notification.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			
			case MY_PERMISSION_ACCESS_FINE_LOCATION: {
				if (grantResults.length > 0){
					// Check current permission
					if (ContextCompat.checkSelfPermission(
							ApplicationContextManager.getInstance().getAppContext(),
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
						
						startRequestedLocationUpdates(true);
						this.notifyGPSServicesAuthorized();
					} else {
						this.notifyGPSServicesDenied();
					}
				}
				return;
			}
		}
	}
}
