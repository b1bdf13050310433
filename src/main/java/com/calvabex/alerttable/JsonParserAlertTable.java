/*
 * Parses a JSON array of alert objects into AlertTableItems, one per element and in order, taking
 * each string field by its key.
 */
package com.calvabex.alerttable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserAlertTable {

    public static ArrayList<AlertTableItem> parseAlertTableData(String alertTableJson) {

        ArrayList<AlertTableItem> alertTableList = new ArrayList<>();

        try {
            // A JSONException, from unparseable text or a non-object element, stops parsing. Items
            // added before it are kept, so the result may be partial or empty but is never null.
            JSONArray jsArray = new JSONArray(alertTableJson);
            for (int i = 0; i < jsArray.length(); i++) {

                JSONObject object = jsArray.getJSONObject(i);

                if(object != null){
                    AlertTableItem alertTableItem = parseAlertTableItem(object);
                    alertTableList.add(alertTableItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return alertTableList;
    }
    private static AlertTableItem parseAlertTableItem(JSONObject object){

        AlertTableItem alertTableItem = new AlertTableItem();
        // optString gives "" for a missing key, so a missing title or text makes the adapter show
        // a blank row.
        alertTableItem.setAction(object.optString("action"));
        alertTableItem.setAlertBgColor(object.optString("alertBgColor"));
        alertTableItem.setAlertTitle(object.optString("alertTitle"));
        alertTableItem.setAlertTitleColor(object.optString("alertTitleColor"));
        alertTableItem.setAlertDescriptionText(object.optString("text"));
        alertTableItem.setAlertTableBgColor(object.optString("textBgColor"));
        alertTableItem.setTextColor(object.optString("textColor"));
        return alertTableItem;
    }

}
