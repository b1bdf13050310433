/*
 * Moves alert registration data from an older stored format into ServerApi. load reads one JSON
 * string from a private preferences file and parses it with Gson through a registered deserializer
 * that builds NotificationManagerData field by field. It then copies each non-null value into the
 * ServerApi singleton and saves it. Each field is looked up under a descriptive key first and a
 * one-letter key second. The method returns true only when the string parses and holds a
 * subscription ID.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

import junit.framework.Assert;

public class LegacyAlertsLoader {
	private static final String kLogTag = "BSCombo! LegacyLoader";
	
	public boolean load( Context paramContext )
	{
		// The null check guards the lookup; a missing file is not otherwise detected here.
		SharedPreferences preferences = paramContext.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
		if( preferences == null )
		{
			Logger.iLog(kLogTag, "LegacyAlertsLoader shared prefs not found" );
			return false;
		}

		// The empty default makes a missing key and an empty stored value both return false.
		String dataString = preferences.getString("notification_manager", "");
		if( (dataString == null) || (dataString.length() == 0) )
		{
			Logger.iLog(kLogTag, "LegacyAlertsLoader shared prefs found, primary key not found");
			return false;
		}
		
		// Final yet assigned inside try; every catch returns, so it is definitely assigned
		// afterwards.
		final NotificationManagerData notificationManagerData;
		try
		{
			GsonBuilder builder = new GsonBuilder();
			
			// Register the deserializer for the NotificationManagerData
			builder.registerTypeAdapter(NotificationManagerData.class, new NotificationManagerDataDeserializer());
			Gson gson = builder.create();
			
			Type notificationManagerDataType = new TypeToken<NotificationManagerData>() {
			}.getType();
			
			// A JSON null literal produces null here, which the check below handles.
			notificationManagerData = gson.fromJson(dataString, notificationManagerDataType);
		}
		catch( JsonSyntaxException e )
		{
			Logger.iLog(kLogTag, "NotificationManager failed to load. JsonSyntaxException: " + e.getMessage() );
			e.printStackTrace();
			return false;
		}
		catch( JsonParseException e )
		{
			Logger.iLog(kLogTag, "NotificationManager failed to load. JsonParseException: " + e.getMessage() );
			e.printStackTrace();
			return false;
		}

		if( notificationManagerData == null )
		{
			Logger.iLog(kLogTag, "LegacyAlertsLoader failed to load. First run?");
			return false;
		}
		
		Logger.iLog(kLogTag, "Legacy alert data loaded");
		// Setting alertsActive to true here is replaced by the loggedIn value before saving.
		if( notificationManagerData.subscriptionId != null ) {
			Logger.iLog(kLogTag, "Subscription ID found: " + notificationManagerData.subscriptionId);
			ServerApi.getInstance().setSubscriptionId(notificationManagerData.subscriptionId);
			ServerApi.getInstance().setAlertsActive(true);
		}
		else
		{
			//bail if no subscriptionID
			return false;
		}

		if( notificationManagerData.deviceToken != null ) {
			Logger.iLog(kLogTag, "Device token found: " + notificationManagerData.deviceToken);
			ServerApi.getInstance().setDeviceToken(notificationManagerData.deviceToken);
		}
		
		if( notificationManagerData.appKey != null ) {
			Logger.iLog(kLogTag, "App Key found: " + notificationManagerData.appKey);
			ServerApi.getInstance().setAppKey(notificationManagerData.appKey);
		}

		if( notificationManagerData.sharedSecret != null ) {
			Logger.iLog(kLogTag, "Shared Secret found");
			ServerApi.getInstance().setSharedSecret(notificationManagerData.sharedSecret);
		}

		if( notificationManagerData.sharedAccessKey != null ) {
			Logger.iLog(kLogTag, "Shared Access Key found: " + notificationManagerData.sharedAccessKey);
			ServerApi.getInstance().setSharedAccessKey(notificationManagerData.sharedAccessKey);
		}

		if( notificationManagerData.sharedAccessKeySecret != null ) {
			Logger.iLog(kLogTag, "Shared Access Key Secret found");
			ServerApi.getInstance().setSharedAccessKeySecret(notificationManagerData.sharedAccessKeySecret);
		}
		
		// loggedIn is false when neither of its keys was present.
		ServerApi.getInstance().setAlertsActive(notificationManagerData.loggedIn);
		// Persists only after every setter has run.
		ServerApi.getInstance().save();
		Logger.iLog(kLogTag, "Logged in is: " + notificationManagerData.loggedIn );
		
		return true;
	}

	/**
	 * Fields are private but read directly by load, which the enclosing class allows.
	 */
	public static class NotificationManagerData implements Serializable
	{
		private String deviceToken;
		private String subscriptionId;
		private boolean loggedIn = false;
		private String appKey;
		private String sharedSecret;
		private String sharedAccessKey;
		private String sharedAccessKeySecret;

		/**
		 * The junit assertions throw AssertionFailedError on a null argument.
		 */
		public NotificationManagerData( JsonObject jsonObject, JsonDeserializationContext context )
		{
			Assert.assertTrue( "NotificationManagerData initialized with a null json object.", jsonObject != null);
			Assert.assertTrue( "NotificationManagerData initialized with a null context.", context != null);
			// Every field follows the same rule: the descriptive key wins, then the one-letter
			// key. With neither present the field is null, or false for loggedIn.
			final JsonElement deviceTokenObject = jsonObject.get("deviceToken");
			if( deviceTokenObject != null )
			{
				deviceToken = deviceTokenObject.getAsString();
			}
			else 
			{
				//to accommodate shorty strings we have to fall back to these old keys/naming or else we can't migrate.
				final JsonElement oldDeviceTokenObject = jsonObject.get( "b" );
				deviceToken = ( oldDeviceTokenObject != null ) ? oldDeviceTokenObject.getAsString() : null;
			}
			
			final JsonElement subscriptionIdObject = jsonObject.get("subscriptionId");
			if( subscriptionIdObject != null )
			{
				subscriptionId = subscriptionIdObject.getAsString();
			}
			else 
			{
				//to accommodate shorty strings we have to fall back to these old keys/naming or else we can't migrate.
				final JsonElement oldSubscriptionIdObject = jsonObject.get( "c" );
				subscriptionId = ( oldSubscriptionIdObject != null ) ? oldSubscriptionIdObject.getAsString() : null;
			}
			
			final JsonElement loggedInObject = jsonObject.get("loggedIn");
			if( loggedInObject != null )
			{
				loggedIn = loggedInObject.getAsBoolean();
			}
			else 
			{
				//to accommodate shorty strings we have to fall back to these old keys/naming or else we can't migrate.
				final JsonElement oldLoggedInObject = jsonObject.get( "i" );
				loggedIn = ( oldLoggedInObject != null ) ? oldLoggedInObject.getAsBoolean() : false;
			}
			
			final JsonElement appKeyObject = jsonObject.get("appKey");
			if( appKeyObject != null )
			{
				appKey = appKeyObject.getAsString();
			}
			else 
			{
				//to accommodate shorty strings we have to fall back to these old keys/naming or else we can't migrate.
				final JsonElement oldAppKeyObject = jsonObject.get( "d" );
				appKey = ( oldAppKeyObject != null ) ? oldAppKeyObject.getAsString() : null;
			}
			
			final JsonElement sharedSecretObject = jsonObject.get("sharedSecret");
			if( sharedSecretObject != null )
			{
				sharedSecret = sharedSecretObject.getAsString();
			}
			else 
			{
				//to accommodate shorty strings we have to fall back to these old keys/naming or else we can't migrate.
				final JsonElement oldSharedSecretObject = jsonObject.get( "e" );
				sharedSecret = ( oldSharedSecretObject != null ) ? oldSharedSecretObject.getAsString() : null;
			}
			
			final JsonElement sharedAccessKeyObject = jsonObject.get("sharedAccessKey");
			if( sharedAccessKeyObject != null )
			{
				sharedAccessKey = sharedAccessKeyObject.getAsString();
			}
			else 
			{
				//to accommodate shorty strings we have to fall back to these old keys/naming or else we can't migrate.
				final JsonElement oldSharedAccessKeyObject = jsonObject.get( "f" );
				sharedAccessKey = ( oldSharedAccessKeyObject != null ) ? oldSharedAccessKeyObject.getAsString() : null;
			}
			
			final JsonElement sharedAccessKeySecretObject = jsonObject.get("sharedAccessKeySecret");
			if( sharedAccessKeySecretObject != null )
			{
				sharedAccessKeySecret = sharedAccessKeySecretObject.getAsString();
			}
			else 
			{
				//to accommodate shorty strings we have to fall back to these old keys/naming or else we can't migrate.
				final JsonElement oldSharedAccessKeySecretObject = jsonObject.get( "g" );
				sharedAccessKeySecret = ( oldSharedAccessKeySecretObject != null ) ? oldSharedAccessKeySecretObject.getAsString() : null;
			}
		}
	}

	
	/**
	 * A non-static inner class, so it needs an enclosing loader instance; load creates it for that
	 * reason.
	 */
	class NotificationManagerDataDeserializer implements JsonDeserializer<NotificationManagerData>
	{
		public NotificationManagerDataDeserializer()
		{
			super();
		}

		@Override
		public NotificationManagerData deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext jsonDeserializationContext )throws JsonParseException
		{
			// The cast assumes the stored JSON is an object.
			final JsonObject jsonObject = (JsonObject)json;
			return new NotificationManagerData( jsonObject, jsonDeserializationContext );
		}
	}
}
