/*
 * Bridges Facebook login, friend lists, sharing and app event logging to the host's request-code
 * results through PluginUtils. sendCommand accepts one command at a time through curRequestCode
 * and records the step after login in curRequestType and requestInfos. It then calls
 * loginToFacebook, which either starts an SDK login or, when the token already has the permission,
 * goes straight to doAfterRequest. doAfterRequest loads friends, reads the user id before
 * shareToFacebook, or answers the login with the /me id. SDK screens report back through
 * onActivityResult, which forwards to the callbackManager that onLifeCycle creates on Create.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.velverel.plugin.helper.MoYuLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin {

    private static final String TAG_FACEBOOK = "PluginFacebook";
    private static final String LOG_TAG = "SocialFacebook";
    /**
     * Set by setDebugMode; it is static, so every instance shares it.
     */
    protected static boolean bDebug = false;

    /**
     * Keeps the login callback registration with LoginManager to the first loginToFacebook call.
     */
    private boolean m_loginInited  = false;

    /**
     * Read when the plugin is constructed, so the main activity must already be set in PluginUtils
     * by then.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();

    private ProgressDialog mSpinner = null;

    /**
     * Created in PluginFacebookInit on the Create lifecycle event. Login, share and
     * onActivityResult all use it, so that event must have run first.
     */
    private CallbackManager callbackManager;
    /**
     * Request code that PluginUtils handed out for the share dialog; onActivityResult compares
     * against it to spot a share screen closed without data.
     */
    private int lastRequestCode;
    /**
     * Host request code of the command in progress, or -1 when idle; sendCommand refuses new
     * commands while it is 0 or above.
     */
    private int curRequestCode = -1;

    /**
     * Facebook user id from the last /me request. It is cleared on logout and on a cancelled or
     * failed login, and a login that finds an id here reports it at once.
     */
    private String lastUid = null;
    private int curRequestType = 0;  //0: login  2: get friends  3: share

    /**
     * Share inputs built by sendCommand for func 1 under the keys link, picture and backLink; they
     * are cleared when a share or login ends.
     */
    private Bundle requestInfos = null;
    private String defaultMode = null;

    @Override
    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    /**
     * The spinner is cancelable, so pressing back while it shows answers the pending command with
     * code 2 and frees the slot.
     */
    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
            curRequestCode = -1;
            mSpinner = null;
        }
    };

    private void shareToFacebook(){
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // requestInfos is null when cancel or error has already ended the request, and
                // then no dialog is built.
                if(requestInfos == null){
                    return;
                }

                ShareContent shareContent;
                // A link wins over a picture when both are given. The picture is decoded from a
                // file path, and BitmapFactory returns null for a file it cannot decode.
                if(requestInfos.getString("link") != null){
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setContentUrl(Uri.parse(requestInfos.getString("link")));
                    shareContent = builder.build();
                }else{
                    String picturePath = requestInfos.getString("picture");
                    Bitmap image = BitmapFactory.decodeFile(picturePath);
                    SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                    builder.addPhoto(new SharePhoto.Builder().setBitmap(image).build());
                    shareContent = builder.build();
                }

                ShareDialog shareDialog = new ShareDialog(mContext);

                // When the dialog cannot show the chosen content and a backLink was given, the
                // share falls back to that link.
                if(!shareDialog.canShow(shareContent) && requestInfos.getString("backLink") != null){
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setContentUrl(Uri.parse(requestInfos.getString("backLink")));
                    shareContent = builder.build();
                }

                // The code from registerRequestCode is kept in lastRequestCode so that
                // onActivityResult can recognize this dialog's result.
                lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
                shareDialog.registerCallback(callbackManager,
                        new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                MoYuLog.i("onSuccess"+result.getPostId());
                                PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }

                            @Override
                            public void onCancel() {
                                MoYuLog.i("onCancel");
                                PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }

                            @Override
                            public void onError(final FacebookException error) {
                                MoYuLog.e("onError" + error.toString(), error);
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, error.toString());
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }
                        },
                        lastRequestCode
                );

                //如果需要设置share的模式为自动模式，需要设置defaultMode为"auto"
                if ("auto".equals(defaultMode)) {
                    shareDialog.show(shareContent);
                } else if(defaultMode == null || "web".equals(defaultMode)){
                    // A null mode counts as web, so web is used when changeConfigs never set
                    // defaultMode.
                    shareDialog.show(shareContent, ShareDialog.Mode.WEB);
                } else if("native".equals(defaultMode)){
                    shareDialog.show(shareContent, ShareDialog.Mode.NATIVE);
                } else if("feed".equals(defaultMode)){
                    shareDialog.show(shareContent, ShareDialog.Mode.FEED);
                }


            }
        });
    }

    /**
     * The spinner is created once and stays open until closeLoading. closeLoading uses dismiss,
     * which does not fire mCancelListener, so only a user cancel reports code 2.
     */
    private void showLoading() {
        if(mSpinner == null){
            mSpinner = new AlphaProgressDialog(mContext);
            mSpinner.show();
            mSpinner.setOnCancelListener(mCancelListener);
            mSpinner.setCancelable(true);
        }
    }

    private void closeLoading() {
        if(mSpinner!=null){
            mSpinner.dismiss();
            mSpinner = null;
        }
    }

    /**
     * Runs after a login succeeds, or at once when the token already has the permission, and picks
     * the next step by curRequestType: 2 loads friends, 3 reads the user id and then shares, and
     * any other value completes a login.
     */
    private void doAfterRequest(){
        if(curRequestType == 2){
            PluginFacebookGetFriends();
        }else if(curRequestType == 3){
            showLoading();
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // On error the share is dropped with code 4; otherwise the fresh id goes to
                    // lastUid before the dialog is shown.
                    if(response.getError() != null){
                        PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                        curRequestCode = -1;
                        curRequestType = 0;
                        requestInfos = null;
                    }else{
                        lastUid = object.optString("id");
                        shareToFacebook();
                    }
                    closeLoading();
                }
            });
            request.getParameters().putString("fields", "id");
            request.executeAsync();
        }else{
            // A cached uid is reported at once. The /me request below still runs and refreshes
            // lastUid, and answers only a login that is still pending.
            if(lastUid != null){
                MoYuLog.i("success id" + lastUid);
                PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", lastUid));
                curRequestCode = -1;
            }

            // Captured so that the callback can tell whether the command that started this request
            // is still the current one.
            final int loginRequestCode = curRequestCode;

            showLoading();
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                    // pending is false when another command has taken curRequestCode in the
                    // meantime, so a late /me answer neither reports to nor resets that newer
                    // command.
                    boolean pending = curRequestCode == loginRequestCode;
                    if(response.getError() != null){
                        MoYuLog.i("loginToFacebook getError");
                        if(pending){
                            PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                        }
                    }else{
                        MoYuLog.i("loginToFacebook" + jsonObject.toString());
                        lastUid = jsonObject.optString("id");
                        if(pending){
                            PluginUtils.onPluginResultAsync(curRequestCode, 0, jsonObject.toString());
                        }
                    }

                    if(pending){
                        curRequestCode = -1;
                    }
                    closeLoading();
                }
            });
            request.getParameters().putString("fields", "id");
            request.executeAsync();
        }
    }

    private void loginToFacebook(){

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> permissions = new ArrayList<String>();
                permissions.add("gaming_profile");

                // The same permission set is checked against the token and asked for at login.
                Set<String> permission_set = Collections.unmodifiableSet(new HashSet<String>(permissions));

                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                MoYuLog.i("loginToFacebook()");

                // The callback reads curRequestType and requestInfos when it fires, so this single
                // registration serves login, friends and share alike.
                if(!m_loginInited){
                    m_loginInited  = true;

                    LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {

                            @Override
                            public void onSuccess(final LoginResult loginResult) {
                                doAfterRequest();
                            }

                            @Override
                            public void onCancel() {
                                // 如果登录时选择退出，执行取消
                                lastUid = null;
                                PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }

                            @Override
                            public void onError(final FacebookException exception) {
                                MoYuLog.e(exception.toString(), exception);

                                // 如果登录时出现错误，执行错误回调
                                lastUid = null;
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, exception.toString());
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }
                        }
                    );
                }

                // A login screen opens when there is no token or the token lacks gaming_profile;
                // its answer returns through onActivityResult to the callback registered above.
                if( accessToken == null || !accessToken.getPermissions().containsAll(permission_set))
                {
                    MoYuLog.i("logInWithReadPermissions(mContext, permissions)");
                    LoginManager.getInstance().logInWithReadPermissions(mContext, permission_set);
                }
                else
                {
                    doAfterRequest();
                }
            }
        });

    }

    /**
     * Reports code 0 whether or not a token existed to log out.
     */
    private void logoutFacebook() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastUid = null;
                if(AccessToken.getCurrentAccessToken() != null){
                    LoginManager.getInstance().logOut();
                }
                PluginUtils.onPluginResultAsync(
                        curRequestCode,
                        0,
                        null
                );
                curRequestCode = -1;
            }
        });
    }

    @Override
    public String getPluginInfo() {
        // 显示SDK版本号，显示平台，显示编写者的代号。
        return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:" + FacebookSdk.getSdkVersion()  + "; Platform:Android; Programmer:kestrel";
    }

    @Override
    public void changeConfigs(JSONObject params) {
        // A null config is ignored, and only defaultMode is read here.
        if(params == null){
            return;
        }


        if(params.has("defaultMode")){
            try {
                defaultMode = params.getString("defaultMode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendCommand(int requestCode, int func, JSONObject params) {

        // A command that arrives while another is running is answered with code 2 and leaves the
        // running one alone.
        if (curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(requestCode, 2, null);
            return;
        }

        MoYuLog.i("PluginFacebook sendCommand ");
        curRequestCode = requestCode;
        // For func 1, url becomes link and image becomes picture, and backUrl is kept only
        // together with an image. Login runs first, and doAfterRequest carries on to the share.
        if(func == 1){
            Bundle bundle = new Bundle();

            try {
                if (params.has("url")) {
                    bundle.putString("link", params.getString("url"));
                }
                if(params.has("image")) {
                    bundle.putString("picture", params.getString("image"));
                    if (params.has("backUrl")) {
                        bundle.putString("backLink", params.getString("backUrl"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            curRequestType = 3;
            requestInfos = bundle;

            loginToFacebook();
        }else if(func == 4) {

            // With logout true this logs out; with getFriends true it lists friends; otherwise it
            // logs in. Type 0 makes doAfterRequest answer with the user id.
            curRequestType = 0;

            if (params != null) {
                try {
                    if (params.has("logout") && params.getBoolean("logout")) {
                        MoYuLog.i("logoutFacebook()");
                        logoutFacebook();
                        return;
                    } else if (params.has("getFriends") && params.getBoolean("getFriends")) {
                        MoYuLog.i("PluginFacebookGetFriends()");
                        PluginFacebookGetFriends();
                        return;
                    } else if (params.has("rtype")) {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            loginToFacebook();
        } else if (func == 3) {
            try {
                String event = params.getString("event");
                AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                Bundle paramsBundle = new Bundle();
                // The event name is first mapped to an index and then to the matching Facebook
                // standard event. A name outside the six falls to default and is logged as a
                // custom event under its own name.
                int targetEvent = -1;
                switch (event) {
                    case "PreUserLevel":
                        targetEvent = 0;
                        break;
                    case "PrePaymentInfo":
                        targetEvent = 1;
                        break;
                    case "PreRegister":
                        targetEvent = 2;
                        break;
                    case "PreTutorial":
                        targetEvent = 3;
                        break;
                    case "PrePurchase":
                        targetEvent = 4;
                        break;
                    case "PreAchievement":
                        targetEvent = 5;
                        break;
                }

                switch (targetEvent) {
                    case 0:     // fb_mobile_level_achieved
                        paramsBundle.putString("fb_level", params.optString("params"));
                        logger.logEvent("fb_mobile_level_achieved", paramsBundle);
                        break;
                    case 1:     // fb_mobile_add_payment_info
                        // getInt throws when params is not a number, and that skips the event.
                        paramsBundle.putInt("fb_success", params.getInt("params"));
                        logger.logEvent("fb_mobile_add_payment_info", paramsBundle);
                        break;
                    case 2:     // fb_mobile_complete_registration
                        paramsBundle.putString("fb_registration_method", params.optString("params"));
                        logger.logEvent("fb_mobile_complete_registration", paramsBundle);
                        break;
                    case 3:     // fb_mobile_tutorial_completion
                        // For example, event PreTutorial with params "intro" logs
                        // fb_mobile_tutorial_completion with fb_content_id "intro" and fb_success
                        // 1.
                        paramsBundle.putString("fb_content_id", params.optString("params"));
                        paramsBundle.putInt("fb_success", 1);
                        logger.logEvent("fb_mobile_tutorial_completion", paramsBundle);
                        break;
                    case 4:     // fb_mobile_purchase
                        // params must be an object holding itemId, price and currency. currency
                        // has to be an ISO 4217 code accepted by Currency.getInstance, or the
                        // event is skipped.
                        JSONObject paramsObject = params.getJSONObject("params");
                        paramsBundle.putString("fb_content_id", paramsObject.optString("itemId"));
                        logger.logPurchase(BigDecimal.valueOf(paramsObject.optDouble("price")), Currency.getInstance(paramsObject.optString("currency")), paramsBundle);
                        break;
                    case 5:     // fb_mobile_achievement_unlocked
                        paramsBundle.putString("fb_description", params.optString("params"));
                        logger.logEvent("fb_mobile_achievement_unlocked", paramsBundle);
                        break;
                    default:
                        // For a custom event params must be an object; each value is stored as a
                        // string, so {"stage":3} becomes stage "3".
                        JSONObject customParams = params.getJSONObject("params");
                        Iterator<String> i = customParams.keys();

                        while (i.hasNext()) {
                            String key = i.next();
                            paramsBundle.putString(key, customParams.getString(key));
                        }
                        logger.logEvent(event, paramsBundle);
                        break;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }

            // The command reports code 0 even when a JSON or currency error skipped the event,
            // because those errors are only printed.
            PluginUtils.onPluginResultAsync(
                    curRequestCode,
                    0,
                    null
            );
            curRequestCode = -1;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //复写的需要调用callbackManager的方法
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // callbackManager has already run any SDK callback by this point, so the cancel below
        // fires only when none of them ended the command.
        if (requestCode == lastRequestCode && data == null) {
            // 分享界面没有返回数据时按取消处理
            if(curRequestCode >= 0){
                PluginUtils.onPluginResultAsync(
                    curRequestCode,
                    2,
                    null
                );
                curRequestCode = -1;
            }
        }

    }

    @Override
    public int getPluginFunc() {

        // 返回这个插件支持的功能组合值
        return 26;
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
        //复写callbackManager的初始化
        switch (lifeCycle) {
            // Only Create does work here; it builds the callbackManager that the login, share and
            // activity-result paths rely on.
            case Create:
                PluginFacebookInit();
                break;

            default:
                break;
        }
    }

    private void PluginFacebookInit() {
        MoYuLog.i("PluginFacebookInit()");
        //复写的初始化操作
        callbackManager = CallbackManager.Factory.create();
    }

    private void PluginFacebookGetFriends() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a token the request turns into a login with curRequestType 2, and doAfterRequest
        // returns here once the login succeeds.
        if(accessToken != null){
            GraphRequest request = GraphRequest.newMyFriendsRequest(
                    accessToken,
                    new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                    if(response.getError() != null){
                        MoYuLog.i("PluginFacebookGetFriends getError");
                        PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                    }else {
                        MoYuLog.i("PluginFacebookGetFriends success" + jsonArray.toString());
                        PluginUtils.onPluginResultAsync(curRequestCode, 0, jsonArray.toString());
                    }
                    curRequestType = 0;
                    curRequestCode = -1;
                }
            });

            Bundle parameters = request.getParameters();

            // Asks for id, name and picture for each friend; the reply array goes to the host as
            // JSON text with code 0.
            parameters.putString("fields", "id,name,picture");
            request.executeAsync();
        }else{
            curRequestType = 2;
            loginToFacebook();
        }
    }
}
