// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): an error it reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
