// Stand-in for comScore analytics' PublisherConfiguration (the API the code calls; served versions
// differ). Measurements go to no analytics server, so the values are not kept.
package com.comscore;

public class PublisherConfiguration extends ClientConfiguration {
    public static class Builder {
        public Builder publisherId(String publisherId) {
            return this;
        }

        public Builder publisherSecret(String publisherSecret) {
            return this;
        }

        public Builder usagePropertiesAutoUpdateMode(int mode) {
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration();
        }
    }
}
