package com.calvabex.utils;

/**
 * Hooks for an external SDK that a host app registers through MFApp.setExternalSDKHandler: it
 * follows the default activity's lifecycle, can add its own sections and hears when one is
 * selected.
 */
public interface ExternalSDKHandler {

    /**
     * Each of these four mirrors the default activity's lifecycle step of the same name.
     */
    void onCreateDefaultActivity();

    void onResumeDefaultActivity();

    void onPauseDefaultActivity();

    void onDestroyDefaultActivity();

    /**
     * Extra sections appended to the section list, or null for none.
     */
    SectionHandler.NewsSection[] createSections();

    void onSectionSelected(SectionHandler.NewsSection section);
}
