// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): a login's outcome; the
// token it made is the current AccessToken.
package com.facebook.login;

public class LoginResult {
}
