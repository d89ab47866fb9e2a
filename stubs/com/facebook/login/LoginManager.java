// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): the login screen is an
// activity opened for a result; answered OK it makes the current token for the graph file's user
// with the asked permissions, answered otherwise it cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

    static final int LOGIN_REQUEST_CODE = 0x4c47;
    static final String LOGIN_ACTION = "com.facebook.stand_in.LOGIN";

    private static LoginManager instance = null;

    private Collection<String> askedPermissions = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return;
                }
                AccessToken token;
                try {
                    // Every asked permission goes into the token as granted, and the user id comes
                    // from the graph file; with the SDK, the server decides which permissions are
                    // granted or declined.
                    token = new AccessToken(GraphRequest.graphUserId(), new HashSet<>(askedPermissions));
                } catch (Exception e) {
                    callback.onError(new FacebookException(e.toString()));
                    return;
                }
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult());
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        askedPermissions = permissions;
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putExtra("permissions", String.join(",", permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
