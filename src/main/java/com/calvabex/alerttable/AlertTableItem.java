/*
 * Holds the strings of one alert, filled from a feed object by JsonParserAlertTable: a title, a
 * description, an action URI and several color strings, any of which may be empty. Nothing is
 * checked here; AlertTableAdapter tests for emptiness and a leading # before using a value, and
 * AlertTable routes the action.
 */
package com.calvabex.alerttable;

public class AlertTableItem {

    private String alertDescriptionText;
    private String alertDescriptionTextBgColor;
    private String alertBgColor;
    private String alertTitleColor;
    private String alertTitle;
    private String action;
    private String textColor;


    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }


    public String getAlertBgColor(){
        return alertBgColor;
    }

    public void setAlertBgColor(String alertBgColor){
        this.alertBgColor = alertBgColor;
    }

    public String getAlertTitle(){
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle){
        this.alertTitle = alertTitle;
    }

    public String getAlertTitleColor(){
        return alertTitleColor;
    }

    public void setAlertTitleColor(String alertTitleColor){
        this.alertTitleColor = alertTitleColor;
    }

    public String getAlertDescriptionText(){
        return alertDescriptionText;
    }

    public void setAlertDescriptionText(String alertDescriptionText){
        this.alertDescriptionText = alertDescriptionText;
    }

    /**
     * Reads alertDescriptionTextBgColor, filled from the feed's textBgColor key, which
     * AlertTableAdapter uses as the whole row's background.
     */
    public String getAlertTableBgColor(){
        return alertDescriptionTextBgColor;
    }

    public void setAlertTableBgColor(String alertDescriptionTextBgColor){
        this.alertDescriptionTextBgColor = alertDescriptionTextBgColor;
    }

    public String getTextColor(){
        return textColor;
    }

    public void setTextColor(String textColor){
        this.textColor = textColor;
    }

}
