// Stand-in for Google Ad Manager's PublisherAdRequest (play-services-ads): the error codes and a
// builder. No ad server is reached, so what the builder is given goes nowhere.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.os.Bundle;

public class PublisherAdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public Builder addCustomEventExtrasBundle(Class<?> customEvent, Bundle extras) {
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
