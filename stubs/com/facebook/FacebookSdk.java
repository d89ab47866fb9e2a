// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): its version.
package com.facebook;

public class FacebookSdk {

    public static String getSdkVersion() {
        return "stand-in 1.0";
    }
}
