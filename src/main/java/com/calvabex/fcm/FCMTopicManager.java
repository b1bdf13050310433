/*
 * Keeps the device's Firebase Cloud Messaging topic subscriptions in line with a topic list that
 * comes from app config under a "tags" key and from the user's stored choices. Topic wraps one
 * entry in either form, and getPushTopicList reads the stored choices or falls back to the config
 * list. initTopics, enablePush and saveUserPushTopicPrefs apply subscriptions, while
 * processNewTopics diffs an incoming config string against the previous config or the user's list.
 * Every subscribe or unsubscribe ends in two private helpers that only log the asynchronous
 * result. The remaining methods create notification channels on Android O and later.
 */
package com.calvabex.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMTopicManager
{
	private static final String TAG = "FCMTopicManager";
	
	/**
	 * One selectable push topic: a display name, the FCM topic name, and a default and a current
	 * selection flag. It is built from either a config entry or a stored entry, and toJson writes
	 * the stored form, so a round trip through prefs keeps both flags.
	 */
	public static class Topic
    {
        public String displayName, topicName;
        public boolean defaultSelected, userSelected;
        /**
         * Reads two JSON shapes: config entries, where default is the string "1" and the user
         * choice starts equal to it, and stored entries written by toJson, recognised by
         * userSelected. For example {"name":"News","tag":"news","default":"1"} sets both flags
         * true. An object with neither key leaves both flags false; a null object also leaves both
         * names null.
         */
        Topic( JSONObject topicObj )
        {
            if( topicObj != null )
            {
                displayName = topicObj.optString( "name", "" );
                topicName = topicObj.optString( "tag" , "" );
                // The default key is checked first, so an entry carrying both shapes is read as
                // config and any stored userSelected value is ignored.
                if( topicObj.has( "default" ) )
                {
                    // config details : name,tag,default
                    defaultSelected = topicObj.optString("default","0").equals( "1" );
                    userSelected = defaultSelected;
                }
                else if( topicObj.has( "userSelected" ) )
                {
                    defaultSelected = topicObj.optBoolean( "defaultSelected" );
                    userSelected = topicObj.optBoolean( "userSelected" );
                }
            }
        }
        
        /**
         * Writes the stored shape that the constructor's userSelected branch reads back; it never
         * writes a default key. Returns null only if building the object throws.
         */
        public JSONObject toJson()
        {
        	try	{
	            JSONObject topicObj = new JSONObject();
	            topicObj.put( "name", displayName );
	            topicObj.put( "tag" , topicName );
	            topicObj.put( "defaultSelected", defaultSelected );
	            topicObj.put( "userSelected", userSelected );
	            return topicObj;
        	}
        	catch( Exception e ){
        		e.printStackTrace();
        	}
            return null;
        }
        /**
         * Copies the four fields one by one, so changing the copy's flags leaves the source Topic
         * unchanged; a null argument throws.
         */
        public Topic( Topic topic ){
        	displayName = topic.displayName;
            topicName = topic.topicName;
            defaultSelected = topic.defaultSelected;
            userSelected = topic.userSelected;
        }
    } 
	
	/*
	 * Called from initTopics()
	 */
	private static void subscribeToTopics( JSONArray topicsArray )
	{
		if( topicsArray != null )
		{
			int len = topicsArray.length(); 
			if( len > 0 )
			{
				for( int i=0; i<len; ++i )
				{
					// The try sits inside the loop, so a bad entry is logged and skipped without
					// stopping the remaining ones.
					try
					{
						JSONObject topicJson = topicsArray.getJSONObject( i );
						Topic topic = new Topic( topicJson );
						// Entries here are in config shape, so userSelected equals the default
						// flag: default "1" subscribes, any other value or a missing key
						// unsubscribes.
						if( topic.userSelected )
			            {
							subscribeToTopic( topic.topicName ); 
			            }
			            else 
			            {
			            	unsubscribeFromTopic( topic.topicName ); 
			            }
					}
					catch( Exception e  ){
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Applies each topic's userSelected state to FCM and then stores the whole list as the user's
	 * prefs. While push is off a selected topic is only stored; enablePush subscribes it when push
	 * is turned on. A null or empty list leaves both the subscriptions and the stored prefs untouched.
	 */
	public static void saveUserPushTopicPrefs( List<Topic> pushTopicList )
	{
		if(!Utils.shallUseWhizFCM( MFApp.getMFAppContext() ))
			return ;
		
		if( pushTopicList != null )
        {
			int len = pushTopicList.size();
			if( len > 0 )
			{
				JSONArray topicsJSONArr = new JSONArray();
				for( int i=0; i<len; ++i )
				{
					try
					{
						Topic topic = pushTopicList.get( i );
						// The JSON is added before the subscribe call, so the entry is still
						// stored even if the FCM call for it throws.
						topicsJSONArr.put( topic.toJson( ) );
						Utils.log( topic.displayName + ": " + topic.userSelected );
			            if( topic.userSelected && WhizFCMInterface.isPushEnabled( MFApp.getMFAppContext() ) )
			            {
			            	subscribeToTopic( topic.topicName );
			            }
			            else
			            {
			            	unsubscribeFromTopic( topic.topicName );
			            }
					}
					catch( Exception e ){
						e.printStackTrace();
					}
				}
				
				// Writing the full array replaces any earlier stored list, and from then on
				// getPushTopicList reads this list instead of the config list.
				ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs( MFApp.getMFAppContext() );
	            userPrefs.setNotificationTopicsUserPrefs( topicsJSONArr );
			}
        }
	}
	
	/**
	 * Stores the push flag first, so later saveUserPushTopicPrefs calls see it, then brings FCM in
	 * line. On true it subscribes all, all_android and every topic with userSelected set; on false
	 * it unsubscribes those two and every listed topic whatever its flag. The list comes from
	 * getPushTopicList, so stored user choices take precedence over config defaults.
	 */
	public static void enablePush( boolean shallPush )
	{
		if(!Utils.shallUseWhizFCM( MFApp.getMFAppContext() ))
			return ;
		
		WhizFCMInterface.setPushEnabled( MFApp.getMFAppContext(), shallPush );
		
		
		
		// Null when the app does not use WhizFCM or no list exists, in which case only the all and
		// all_android topics change.
		List<Topic> pushTopicList = getPushTopicList( );
		if( shallPush )
		{
			subscribeToTopic( "all" );
			subscribeToTopic( "all_android" );
			if( pushTopicList != null && pushTopicList.size( ) > 0 )
			{
				for( Topic thisTopic : pushTopicList )
				{
					if( thisTopic.userSelected )
						subscribeToTopic( thisTopic.topicName );
				}
			}
		}
		else
		{
			unsubscribeFromTopic( "all" );
			unsubscribeFromTopic( "all_android" );
			if( pushTopicList != null && pushTopicList.size( ) > 0 )
			{
				for( Topic thisTopic : pushTopicList )
				{
					unsubscribeFromTopic( thisTopic.topicName );
				}
			}
		}
	}
	
	/**
	 * Returns the user's stored topic list when one exists, else the "tags" array from the app
	 * config, each entry parsed by Topic so both shapes work. Returns null when WhizFCM is off,
	 * when neither source yields an array, or when JSON parsing fails; an empty array gives an
	 * empty list, not null. The Topics are new objects on each call.
	 */
	public static List<Topic> getPushTopicList( )
    {
		if(!Utils.shallUseWhizFCM( MFApp.getMFAppContext() ))
			return null;
		
        try
        {
            List<Topic> topicList = new Vector<Topic>();
            
            JSONArray topicsJSONArr = null;
            JSONObject topicDetailsJSONObj ;
        	ConfigPrefs.UserPrefs userPrefs	= new ConfigPrefs.UserPrefs( MFApp.getMFAppContext() );
            topicsJSONArr = userPrefs.getNotificationTopicsUserPrefs();
            
            if( topicsJSONArr == null ) // no user settings stored yet, get the default list
            {
            	ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs( MFApp.getMFAppContext() );
                String topicListConfigStr = appPrefs.getPushNotificationDetails();
                if( !TextUtils.isEmpty( topicListConfigStr ) )
                {
                	topicDetailsJSONObj = new JSONObject( topicListConfigStr );
                	topicsJSONArr = topicDetailsJSONObj.optJSONArray( "tags" );
                }
            }
            
            if( topicsJSONArr != null )
            {
            	int len = topicsJSONArr.length(); 
                for( int i=0; i<len; ++i )
                {
                    // getJSONObject throws for a non-object entry, which turns the whole result
                    // into null through the catch instead of skipping that entry.
                    topicList.add( new Topic( topicsJSONArr.getJSONObject( i ) ) );
                }
                return topicList;
            }
        }
        catch( JSONException e )
        {
            e.printStackTrace( );
        }
        return null;
    }
	
	/**
	 * Applies the config defaults to FCM on each call, reading only the app config and not the
	 * user's stored choices, then subscribes the all and all_android topics. Those two calls run
	 * even when the config string is empty or fails to parse, since they follow the catch.
	 */
	public static void initTopics( )
	{
		if(!Utils.shallUseWhizFCM( MFApp.getMFAppContext() ))
			return ;
		Utils.logPush( "FCMTopicManager.initTopics()" );
		try
		{
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs( MFApp.getMFAppContext() );
	        String topicListConfigStr = appPrefs.getPushNotificationDetails();
	        if( !TextUtils.isEmpty( topicListConfigStr ) )
	        {
	            JSONObject topicDetailsJSONObj = new JSONObject( topicListConfigStr );
	            JSONArray topicsJSONArr = topicDetailsJSONObj.optJSONArray( "tags" );
	            subscribeToTopics( topicsJSONArr );
	        }
		}
		catch ( JSONException e )
		{
			e.printStackTrace( );
		}
        
		// Ensure all handsets get push notifications
		subscribeToTopic( "all" );
		// Ensure all Android handsets get push notifications
		subscribeToTopic( "all_android" );
		
	}
	
		
	/**
	 * Compares an incoming config string with the one held in app prefs and changes only the
	 * difference. An empty string, or one whose tags array is missing or empty, means no topics:
	 * every tag in the stored user list is unsubscribed and that list is cleared, or, when no user
	 * list exists, every tag of the old config is unsubscribed. Otherwise nothing changes when the
	 * old config is empty or equals the new one ignoring case.
	 */
	public static void processNewTopics( String pushNotificationDetailsStr )
	{
		try
        {
			JSONArray newDetailsJSONArr = null;
			boolean unsubscribeAllTopics = TextUtils.isEmpty( pushNotificationDetailsStr );
			
			JSONObject newDetailsJSONObj ;
			
			if( unsubscribeAllTopics == false )
			{
				newDetailsJSONObj = new JSONObject( pushNotificationDetailsStr );
				newDetailsJSONArr = newDetailsJSONObj.optJSONArray( "tags" );
				// A config with "tags": [] is handled the same as an empty string.
				unsubscribeAllTopics = ( newDetailsJSONArr == null || newDetailsJSONArr.length( ) == 0 );
			}
			ConfigPrefs.UserPrefs userPrefs	= new ConfigPrefs.UserPrefs( MFApp.getMFAppContext() );
			JSONArray userDetailsJSONArr = userPrefs.getNotificationTopicsUserPrefs();
			
            String currentDetailsStr; // config from last time
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs( MFApp.getMFAppContext() );
            currentDetailsStr = appPrefs.getPushNotificationDetails();
            JSONObject oldDetailsJSONObj ;
            JSONArray oldDetailsJSONArr = null;
            if( !TextUtils.isEmpty( currentDetailsStr ) )
            {
            	oldDetailsJSONObj = new JSONObject( currentDetailsStr );
                oldDetailsJSONArr = oldDetailsJSONObj.optJSONArray( "tags" );
            }
            // No topics in the new config - unsubscribe from all
			if( unsubscribeAllTopics )
			{
				if( userDetailsJSONArr == null )
				{
					// Without stored user choices the device was following the old config, so that
					// config's tags are the ones to drop.
					if( oldDetailsJSONArr != null )
					{
						int len = oldDetailsJSONArr.length(); 
						for( int i=0; i<len; ++i )
						{
							unsubscribeFromTopic( oldDetailsJSONArr.getJSONObject( i ).getString( "tag" ) );
						}
					}
				}
				else
				{
					// Unsubscribe from earlier user config
					int len = userDetailsJSONArr.length(); 
					for( int i=0; i<len; ++i )
					{
						// Stored entries come from toJson, which writes the tag key, so getString
						// finds it here.
						unsubscribeFromTopic( userDetailsJSONArr.getJSONObject( i ).getString( "tag" ) );
					}
					userPrefs.setNotificationTopicsUserPrefs( null );
				}
			}
			else
			{
				// With no previous config there is nothing to diff against, so no subscription
				// changes are made.
				if( TextUtils.isEmpty( currentDetailsStr ) || currentDetailsStr.equalsIgnoreCase( pushNotificationDetailsStr ) )
				{
					return;
				}
				else if( userDetailsJSONArr == null )
	            {
	            	if( oldDetailsJSONArr != null )
	            	{
	            		// Unsubscribing runs before subscribing; the two sets cannot overlap,
	            		// since one holds tags found only in the old list and the other tags found
	            		// only in the new list.
	            		compareAndUnsubscribeFromOldTopics( newDetailsJSONArr, oldDetailsJSONArr );
		                compareAndSubscribeToNewTopics( newDetailsJSONArr, oldDetailsJSONArr );
	            	}
	            }
				else
				{
					// Diffing against the user's list keeps their choices for tags still present:
					// a kept tag is neither re-subscribed nor dropped, and a new tag is subscribed
					// only if its default is "1".
					compareAndUnsubscribeFromOldTopics( newDetailsJSONArr, userDetailsJSONArr );
					compareAndSubscribeToNewTopics( newDetailsJSONArr, userDetailsJSONArr );
				}
			}
        }
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
	}
	
	/**
	 * Subscribes each tag that is in the new array but not the old one and whose default is the
	 * string "1"; a null array counts as empty. Example: old [a,b], new [b, c with default "1", d
	 * with default "0"] subscribes only c. A missing tag or default key throws from getString, and
	 * the catch ends the pass, so later entries are skipped.
	 */
	private static void compareAndSubscribeToNewTopics( JSONArray newDetailsJSONArr, JSONArray oldDetailsJSONArr )
	{
		try
		{
			int newLen; 
			int oldLen; 
			int i, j;
			
			newLen = ( newDetailsJSONArr == null ) ? 0 : newDetailsJSONArr.length( );
			oldLen = ( oldDetailsJSONArr == null ) ? 0 : oldDetailsJSONArr.length( );
			
			boolean exists;
			// go through all new tags and subscribe to new default ones
			for( i=0; i<newLen; ++i )
        	{
				JSONObject thisTagDetailObj = newDetailsJSONArr.getJSONObject( i );
				String thisTagName =thisTagDetailObj.getString( "tag" );
				
				// check if exists in our current list
		    	exists = false;
	        	for( j=0; j<oldLen; ++j )
				{
					if( oldDetailsJSONArr.getJSONObject( j ).getString( "tag" ).equals( thisTagName ) )
					{
						exists = true;
						break;
					}
				}
	        	
	        	// The exists test comes first, so default is read only for tags not found in the
	        	// old list.
	        	if( !exists && thisTagDetailObj.getString( "default" ).equals("1") )
				{
	        		subscribeToTopic( thisTagDetailObj.getString( "tag" ) );
				}
        	}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Unsubscribes each old tag no longer in the new array, whatever its selection; a null array
	 * counts as empty. Example: old [a,b], new [b,c] unsubscribes only a. As in the subscribe
	 * pass, a missing tag key throws and the catch skips the remaining entries.
	 */
	private static void compareAndUnsubscribeFromOldTopics( JSONArray newDetailsJSONArr, JSONArray oldDetailsJSONArr )
	{
		try
		{
			int newLen; 
			int oldLen; 
			int i, j;
			
			oldLen = ( oldDetailsJSONArr == null ) ? 0 : oldDetailsJSONArr.length( );
			newLen = ( newDetailsJSONArr == null ) ? 0 : newDetailsJSONArr.length( );
			
			boolean exists;
			// go through all old tags and unsubscribe from those no longer present
			for( i=0; i<oldLen; ++i )
        	{
				JSONObject thisTagDetailObj = oldDetailsJSONArr.getJSONObject( i );
				String thisTagName =thisTagDetailObj.getString( "tag" );
				
				// check if still exists
		    	exists = false;
	        	for( j=0; j<newLen; ++j )
				{
					if( thisTagName.equals( newDetailsJSONArr.getJSONObject( j ).getString( "tag" ) ) )
					{
						exists = true;
						break;
					}
				}
	        	
	        	if( !exists )
				{
	        		unsubscribeFromTopic( thisTagDetailObj.getString( "tag" ) );
				}
        	}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts an asynchronous FCM subscription and returns at once; the listeners only log, so
	 * callers never learn the outcome. On failure both listeners fire, logging false from
	 * onComplete and a FAILED line.
	 */
	private static void subscribeToTopic( final String topic )
	{
		FirebaseMessaging.getInstance(  ).subscribeToTopic( topic )
		.addOnCompleteListener( new OnCompleteListener<Void>(			)
		{
			@Override
			public void onComplete( @NonNull Task<Void> task ){
				Utils.logPush( "subscribeToTopic(" + topic + ") " + task.isSuccessful( ) );
				
			}
		}).addOnFailureListener( new OnFailureListener( )
		{
			@Override
			public void onFailure( @NonNull Exception e )
			{
				Utils.logPush( "FAILED: subscribeToTopic(" + topic + ") "  );
			}
		});
	}
	
	/**
	 * Removal counterpart of subscribeToTopic, with the same log-only handling of the result.
	 */
	private static void unsubscribeFromTopic( final String topic )
	{
		FirebaseMessaging.getInstance(  ).unsubscribeFromTopic( topic )
		.addOnCompleteListener( new OnCompleteListener<Void>(			)
		{
			@Override
			public void onComplete( @NonNull Task<Void> task ){
				Utils.logPush( "unsubscribeFromTopic(" + topic + ") " + task.isSuccessful( ) );
				
			}
		}).addOnFailureListener( new OnFailureListener( )
		{
			@Override
			public void onFailure( @NonNull Exception e )
			{
				Utils.logPush( "FAILED: unsubscribeFromTopic(" + topic + ") "  );
			}
		});
	}
	
	/** 
	 * Android O and above need channels to be configured for push notifications to work
	 */
	public static void createDefaultChannel( Context context )
	{
		// Below API 26 the method does nothing, since NotificationChannel exists only from Android
		// O.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			Utils.logPush( "createDefaultChannel()" );
			String channelId, channelDescription;
	        int importance;
	        NotificationManager notificationManager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
	        channelId = context.getString( R.string.notificationChannelName );
	        channelDescription = channelId;
	        importance = NotificationManager.IMPORTANCE_HIGH;
	        // The resource string serves as channel id, visible name and description. Creating a
	        // channel whose id already exists only updates its name and description, so changes
	        // here to lights, vibration or importance do not reach devices that already have the
	        // channel.
	        NotificationChannel notificationChannel = new NotificationChannel( channelId, channelId, importance );
	        // Configure the notification channel.
	        notificationChannel.setDescription( "Channel: " + channelDescription );
	        notificationChannel.enableLights( true );
	        // Sets the notification light color for notifications posted to this
	        // channel, if the device supports this feature.
	        notificationChannel.setLightColor( 0xff0000ff );
	        notificationChannel.enableVibration( true );
	        notificationManager.createNotificationChannel( notificationChannel );
		}
	}
	
	public static void createCustomSoundChannel( Context context )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			Utils.logPush( "createCustomSoundChannel()" );
			String channelId, channelDescription;
			// Sound is set only when the customNotificationSound flag is true; otherwise the
			// channel keeps the default notification sound.
			boolean hasCustomSound = context.getResources( ).getBoolean( R.bool.customNotificationSound ); 
			
	        int importance;
	        NotificationManager notificationManager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
	        channelId = context.getString( R.string.notificationChannelCustomSound );
	        channelDescription = channelId;
	        importance = NotificationManager.IMPORTANCE_HIGH;
	        NotificationChannel notificationChannel = new NotificationChannel( channelId, channelId, importance );
	        if( hasCustomSound ){
	        	// The URI points at the app's raw resource named notification, so that resource
	        	// must exist in the package whenever the flag is on.
	        	notificationChannel.setSound( Uri.parse( "android.resource://" + context.getPackageName( ) + "/raw/notification" ), Notification.AUDIO_ATTRIBUTES_DEFAULT );
	        }
	        
	        // Configure the notification channel.
	        notificationChannel.setDescription( "Channel: " + channelDescription );
	        notificationChannel.enableLights( true );
	        // Sets the notification light color for notifications posted to this
	        // channel, if the device supports this feature.
	        notificationChannel.setLightColor( 0xff0000ff );
	        notificationChannel.enableVibration( true );
	        notificationManager.createNotificationChannel( notificationChannel );
		}
	}
	
	/**
	 * Builds a quiet channel with no lights, vibration or sound. Importance is passed as high to
	 * the constructor and lowered to low before the channel is registered, so low is the value the
	 * system receives.
	 */
	public static void createDNDChannel( Context context )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			Utils.logPush( "createDNDChannel()" );
			String channelId, channelDescription;
               int importance;
               NotificationManager notificationManager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
               channelId = context.getString( R.string.notificationChannelDND );
               channelDescription = channelId;
               importance = NotificationManager.IMPORTANCE_HIGH;
               NotificationChannel notificationChannel = new NotificationChannel( channelId, channelId, importance );
               // Configure the notification channel.
               notificationChannel.setDescription( "Channel: " + channelDescription );
               notificationChannel.enableLights( false );
               notificationChannel.enableVibration( false );
               // Passing null for the sound removes it rather than falling back to the default
               // notification sound.
               notificationChannel.setSound( null, null );
               notificationChannel.setImportance( NotificationManager.IMPORTANCE_LOW );
               notificationManager.createNotificationChannel( notificationChannel );
		}
	}

}
