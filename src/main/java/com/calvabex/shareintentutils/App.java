package com.calvabex.shareintentutils;

/**
 * An installed app offered as a share target: its label and package name.
 */
public class App {

    /**
     * Both start null until set; packageName is the key the list adapter uses to find the icon.
     */
    private String title;
    private String packageName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
