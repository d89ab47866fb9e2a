// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): how a screen's outcome
// comes back.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
