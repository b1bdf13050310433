/*
 * Turns nested org.json arrays and objects, Java Lists and HashMaps into JSON text by hand,
 * passing each value to the converter that matches its runtime type. Strings are quoted, Booleans
 * and Numbers use toString, and values of any other type add nothing. Null values are skipped.
 * Only string values inside maps and objects go through sanitizeJsonString; strings in lists and
 * arrays are quoted as they are.
 */
package com.sybemex.forecastsdk.controllers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonConversion
 *
 *
 * This class is dedicated to converting unserialized boxes of JSON types into JSON strings.
 */
class JsonConversion {
	

	/**
	 * Escapes double quotes only, so a"b becomes a\"b; backslashes and control characters pass
	 * through unchanged.
	 */
	public static String sanitizeJsonString(String in){
		return in.replace("\"", "\\\"");
	}
	
	/**
	 * Builds the text by string concatenation, recursing into nested containers.
	 */
	public static String listToString(List input) {
		
		String json = "[";
		int count = input.size();
		for (int i=0; i<count; i++){
			Object o = input.get(i);
			if (o != null ){
				if (o instanceof JSONArray){
					json += jsonArrayToString((JSONArray)o);
				} else if (o instanceof List){
					json += listToString((List)o);
				} else if (o instanceof JSONObject){
					json += jsonObjectToString((JSONObject)o);
				} else if (o instanceof HashMap) {
					HashMap<String, Object> obj = (HashMap<String, Object>)o;
					json += hashMaptToString(obj);
				} else if (o instanceof String) {
					json += "\"" + (String)o + "\"";
				} else if (o instanceof Boolean) {
					Boolean b = (Boolean)o;
					json += b.toString();
				} else if (o instanceof Number) {
					Number n = (Number)o;
					json += n.toString();
				}
				
				// The comma depends on the index, not on what was written, so it follows every
				// non-null element except the last position.
				if (i<(count-1) ){
					json += ",";
				}
			}
		}
		
		json += "]";
		return json;
	}
	
	public static String jsonArrayToString(JSONArray input) {
		
		String json = "[";
		
		int count;
		// Uses size() when the array also implements List, otherwise length().
		if (input instanceof List){
			count = ((List)input).size();
		} else {
			count = input.length();
		}
		
		for (int i=0; i<count; i++){
			Object o = null;
			// A failed read is printed and leaves the element null, so it is skipped.
			try {
				o = input.get(i);
			} catch (JSONException e){
				e.printStackTrace();
			}
			
			if (o != null ) {
				if (o instanceof JSONArray) {
					json += JsonConversion.jsonArrayToString((JSONArray) o);
				} else if (o instanceof List) {
					json += JsonConversion.listToString((List) o);
				} else if (o instanceof JSONObject) {
					json += JsonConversion.jsonObjectToString((JSONObject) o);
				} else if (o instanceof HashMap) {
					HashMap<String, Object> obj = (HashMap<String, Object>) o;
					json += JsonConversion.hashMaptToString(obj);
				} else if (o instanceof String) {
					json += "\"" + (String) o + "\"";
				} else if (o instanceof Boolean) {
					Boolean b = (Boolean) o;
					json += b.toString();
				} else if (o instanceof Number) {
					Number n = (Number) o;
					json += n.toString();
				}
				
				if (i < (count - 1)) {
					json += ",";
				}
			}
		}
		
		json += "]";
		return json;
	}
	
	/**
	 * Keys come out in HashMap iteration order and are written unescaped, with " : " between key
	 * and value.
	 */
	public static String hashMaptToString(HashMap<String, Object> input) {
		String json = "{";
		
		for (Iterator<String> iter = input.keySet().iterator(); iter.hasNext(); ){
			String key = iter.next();
			Object jsonObject = input.get(key);
			
			if (jsonObject != null) {
				json += "\"" + key + "\"" + " : ";
				if (jsonObject instanceof JSONArray) {
					json += JsonConversion.jsonArrayToString((JSONArray) jsonObject);
				} else if (jsonObject instanceof List) {
					json += JsonConversion.listToString((List) jsonObject);
				} else if (jsonObject instanceof JSONObject) {
					json += JsonConversion.jsonObjectToString((JSONObject) jsonObject);
				} else if (jsonObject instanceof HashMap) {
					HashMap<String, Object> type = (HashMap<String, Object>) jsonObject;
					json += JsonConversion.hashMaptToString(type);
				} else if (jsonObject instanceof String) {
					json += "\"" + JsonConversion.sanitizeJsonString((String) jsonObject) + "\"";
				} else if (jsonObject instanceof Boolean) {
					Boolean type = (Boolean) jsonObject;
					json += type.toString();
				} else if (jsonObject instanceof Number) {
					Number n = (Number) jsonObject;
					json += n.toString();
				}
				// The comma depends on whether more keys remain, not on whether they hold non-null
				// values.
				if (iter.hasNext()) {
					json += ",";
				}
			}
		}
		
		// Ending - "}"
		json += "}";
		return json;
	}

	/**
	 * Same scheme as hashMaptToString, with keys taken from the object's own iterator and read
	 * errors printed and skipped.
	 */
	public static String jsonObjectToString(JSONObject input){
		String json = "{";
		for (Iterator<String> iter = input.keys(); iter.hasNext(); ){
			String key = iter.next();
			Object jsonObject = null;
			
			try {
				jsonObject = input.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (jsonObject != null ) {
				json += "\"" + key + "\"" + " : ";
				if (jsonObject instanceof JSONArray) {
					json += JsonConversion.jsonArrayToString((JSONArray)jsonObject);
				} else if (jsonObject instanceof List) {
					json += JsonConversion.listToString((List)jsonObject);
				} else if (jsonObject instanceof JSONObject) {
					json += JsonConversion.jsonObjectToString((JSONObject)jsonObject);
				} else if (jsonObject instanceof HashMap) {
					HashMap<String, Object> type = (HashMap<String, Object>)jsonObject;
					json += JsonConversion.hashMaptToString(type);
				} else if (jsonObject instanceof String) {
					json += "\"" + sanitizeJsonString((String)jsonObject) + "\"";
				} else if (jsonObject instanceof Boolean) {
					Boolean type = (Boolean)jsonObject;
					json += type.toString();
				} else if (jsonObject instanceof Number) {
					Number n = (Number)jsonObject;
					json += n.toString();
				}
				
				if (iter.hasNext()) {
					json += ",";
				}
			}
		}
		
		// Ending - "}"
		json += "}";
		return json;
	}

}
