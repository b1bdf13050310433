// Stand-in for the Verve ad SDK's SplashAdManager (com.vervewireless.advert): with no ad server
// there is never a splash ad to show.
package com.vervewireless.advert;

public class SplashAdManager {
    private static final SplashAdManager INSTANCE = new SplashAdManager();

    public static SplashAdManager instance() {
        return INSTANCE;
    }

    public void setAdKeyword(String keyword) {
    }

    public void setCategory(Category category) {
    }

    public void setShowSplashImageOnAppStart(boolean show) {
    }

    public void start() {
    }
}
