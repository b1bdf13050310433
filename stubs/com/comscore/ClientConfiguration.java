// Stand-in for comScore analytics' client configuration (the API the code calls; served versions
// differ).
package com.comscore;

public class ClientConfiguration {
}
