// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): the share screen is an
// activity opened for a result under the registered request code; answered OK the post is made
// under a new id, answered otherwise it cancels.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.concurrent.atomic.AtomicInteger;

public class ShareDialog {

    /**
     * The SDK's Mode also has AUTOMATIC, its default; this enum has only three.
     */
    public enum Mode {
        NATIVE,
        WEB,
        FEED
    }

    static final String SHARE_ACTION = "com.facebook.stand_in.SHARE";
    private static final AtomicInteger posts = new AtomicInteger();

    private final Activity activity;
    private int requestCode;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * This checks only that there is something to post; the SDK's canShow also checks whether the
     * dialog can handle that content.
     */
    public boolean canShow(ShareContent content) {
        return content.hasContent();
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback, int requestCode) {
        this.requestCode = requestCode;
        callbackManager.registerCallback(requestCode, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    AccessToken token = AccessToken.getCurrentAccessToken();
                    callback.onSuccess(new Sharer.Result((token == null ? "" : token.getUserId()) + "_" + posts.incrementAndGet()));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(ShareContent content) {
        activity.startActivityForResult(new Intent(SHARE_ACTION).putExtra("content", content.toString()), requestCode);
    }

    public void show(ShareContent content, Mode mode) {
        activity.startActivityForResult(new Intent(SHARE_ACTION).putExtra("content", content.toString())
                .putExtra("mode", mode.name()), requestCode);
    }
}
