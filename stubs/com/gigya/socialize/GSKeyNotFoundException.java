// Stand-in for the Gigya socialize SDK's missing-key exception (not served).
package com.gigya.socialize;

public class GSKeyNotFoundException extends Exception {
    public GSKeyNotFoundException(String key) {
        super("GSObject has no key " + key);
    }
}
