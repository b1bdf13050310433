package com.sybemex.forecastsdk.models;

/**
 * One alert type a location can subscribe to on the alerts server. The uuid is the server's
 * alert_type_id, the code its alert_type_xid. Stored by Gson from its fields.
 */
public class BSSubscription {

    private String uuid;
    private String code;
    private String alertTitle;
    private String description;
    private String category;
    private Boolean subscribed = false;

    /**
     * Gson builds through this constructor, so subscribed starts false when the stored JSON lacks
     * it.
     */
    public BSSubscription() {}

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * A Boolean, not a boolean: unboxing throws NullPointerException if it was set to null.
     */
    public Boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(Boolean subscribed) {
        this.subscribed = subscribed;
    }
}
