// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): the signed-in user's
// token, made by LoginManager when a login screen is answered OK.
package com.facebook;

import java.util.Set;

public class AccessToken {

    private static AccessToken current = null;

    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String userId, Set<String> permissions) {
        this.userId = userId;
        this.permissions = permissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
