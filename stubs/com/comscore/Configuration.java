// Stand-in for comScore analytics' Configuration (the API the code calls; served versions differ):
// measurements go to no analytics server.
package com.comscore;

public class Configuration {
    Configuration() {
    }

    public void addClient(ClientConfiguration client) {
    }

    public void setPersistentLabel(String name, String value) {
    }
}
