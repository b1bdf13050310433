/*
 * Holds an ad unit key together with its ad network and ad size, parsed from strings into enums.
 * The shorter constructors default the network to "dfp" and the size to "banner", and
 * getAdSizeAsString turns the size back into its lowercase name.
 */
package com.sybemex.forecastsdk.models;

public class BSAdInfo {
    private String adNetworkKey;
    private BSAdNetwork adNetwork;
    private BSAdSize adSize;

    public BSAdInfo(String adKey) {
        this("dfp", adKey, "banner");
    }

    public BSAdInfo(String adKey, String adSize) {
        this("dfp", adKey, adSize);
    }

    /**
     * Strings match ignoring case, e.g. ("AdMob", key, "Square") gives ADMOB and SQUARE, and any
     * other value gives UNKNOWN; adNet and adSizeKey must be non-null, since equalsIgnoreCase is
     * called on them.
     */
    public BSAdInfo(String adNet, String adKey, String adSizeKey) {
        this.adNetworkKey = adKey;
        if (adNet.equalsIgnoreCase("dfp")) {
            this.adNetwork = BSAdNetwork.DFP;
        } else if (adNet.equalsIgnoreCase("admob")) {
            this.adNetwork = BSAdNetwork.ADMOB;
        } else {
            this.adNetwork = BSAdNetwork.UNKNOWN;
        }

        if (adSizeKey.equalsIgnoreCase("banner")) {
            this.adSize = BSAdSize.BANNER;
        } else if (adSizeKey.equalsIgnoreCase("square")) {
            this.adSize = BSAdSize.SQUARE;
        } else {
            this.adSize = BSAdSize.UNKNOWN;
        }
    }

    public String getAdNetworkKey() {
        return adNetworkKey;
    }

    public String getAdSizeAsString() {
        return adSizeToString();
    }

    private String adSizeToString() {
        // A null size, which the constructors never leave, and UNKNOWN both map to "unknown".
        if (adSize == null) return "unknown";

        if (adSize == BSAdSize.BANNER)
            return "banner";
        else if (adSize == BSAdSize.SQUARE)
            return "square";
        else
            return "unknown";
    }

    public enum BSAdNetwork {
        DFP,
        ADMOB,
        UNKNOWN
    }

    public enum BSAdSize {
        BANNER,
        SQUARE,
        UNKNOWN
    }
}
