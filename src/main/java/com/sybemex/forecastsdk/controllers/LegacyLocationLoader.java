/*
 * Reads favorite locations saved in a version-one format. The stored value is a wrapper object
 * whose locations field itself holds a JSON string, so it is parsed twice. The first parse fills
 * SaveDataObject_v1, and the second turns its locations string into a list of BSLocationModel_v1
 * through a custom deserializer. Any exception is logged and rethrown.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class LegacyLocationLoader
{
	private static String klogTag = "BSCombo! LegacyLocLoader";

	/**
	 * Stays null when nothing is stored.
	 */
	List<BSLocationModel_v1> locations;

	public void load_v1_models(Context context) throws Exception
	{
		try{
			Logger.iLog(klogTag, "Begin Loading v1 models");

			SharedPreferences sharedPreferences = context.getSharedPreferences("BaronFavLocations", Context.MODE_PRIVATE);
			// A null default means a missing entry loads nothing and throws nothing.
			String legacyLocationsJson = sharedPreferences.getString("locations", null);
			if( legacyLocationsJson != null )
			{
				Logger.iLog(klogTag, "Legacy locations shared prefs found");
				JsonDeserializer<BSLocationModel_v1> deserializer = new JsonDeserializer<BSLocationModel_v1>()
				{
					@Override
					public BSLocationModel_v1 deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context ) throws JsonParseException
					{
						JsonObject jsonObject = json.getAsJsonObject();
						BSLocationModel_v1 bsLocationModelV1 = new BSLocationModel_v1( jsonObject );
						return bsLocationModelV1;
					}
				};

				GsonBuilder builder = new GsonBuilder();

				// Register the deserializer for the LocationModels
				builder.registerTypeAdapter( BSLocationModel_v1.class, deserializer );
				Gson gson = builder.create();

				SaveDataObject_v1 saveDataObject = gson.fromJson( legacyLocationsJson, SaveDataObject_v1.class );

				Type bsLocationModel_v1Type = new TypeToken<List<BSLocationModel_v1>>(){}.getType();
				// Second parse of the nested string. A missing locations field makes Gson return
				// null here, and the size call below then throws into the catch.
				locations = gson.fromJson( saveDataObject.locations, bsLocationModel_v1Type );
				Logger.iLog(klogTag, "Done Loading v1 - " + locations.size());
			}
		} catch (Exception ex) {
			Logger.iLog(klogTag, "Exception Loading V1 - " + ex.toString());
			// Rethrown after logging so the caller decides how a failed load is handled.
			throw ex;
		}
	}

	/**
	 * Gson fills the public fields from the first parse; only locations is read here.
	 */
	private class SaveDataObject_v1 implements Serializable {
		public String version;
		public String activeLocation;
		public String locations;
	}
}
