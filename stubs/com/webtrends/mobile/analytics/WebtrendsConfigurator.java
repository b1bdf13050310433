// Stand-in for the Webtrends SDK's configurator (not served): there is no collection server to set up.
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {
    public static void ConfigureDC(Context context) {
    }
}
