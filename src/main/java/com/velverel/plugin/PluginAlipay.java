/*
 * Runs an Alipay payment for a host that talks to plugins through PluginUtils request codes.
 * sendCommand with func 0 posts the order fields to the server URL set by changeConfigs and takes
 * the response body as the order string. It then hands that string to PayTask.payV2 on a new
 * thread. The pay status becomes result code 0 on 9000 and 2 on 6001; any other status goes
 * through onError as code 4. Only one payment runs at a time: curRequestCode holds the active
 * request code, and -1 means idle.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.velverel.lib.AlphaProgressDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginAlipay implements InterfacePlugin {

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private static final String PayFunc = "alipay";

    private int clientId;
    private AlphaProgressDialog mSpinner = null;

    /**
     * Request code of the payment in progress, or -1 when idle; every result path, onError
     * included, resets it so the next sendCommand is accepted.
     */
    private int curRequestCode = -1;

    /**
     * Server endpoint that turns the order fields into the order string; it stays null until
     * changeConfigs supplies it.
     */
    private String generateUrl = null;

    /**
     * Creates the spinner only when none exists, so repeated calls do not stack dialogs. The user
     * cannot dismiss it, so only closeLoading removes it.
     */
    private void showLoading() {
        if (mSpinner == null) {
            mSpinner = new AlphaProgressDialog(PluginUtils.getInstance().getMainActivity());
            mSpinner.show();
            mSpinner.setCancelable(false);
            mSpinner.setCanceledOnTouchOutside(false);
        }
    }

    private void closeLoading() {
        if (mSpinner != null) {
            mSpinner.dismiss();
            mSpinner = null;
        }
    }

    @Override
    public String getPluginInfo() {
        PayTask payTask = new PayTask(PluginUtils.getInstance().getMainActivity());
        return String.format("SDK Version:%s; Platform:Android; Programmer:kestrel", payTask.getVersion());
    }

    @Override
    public void changeConfigs(JSONObject params) {
        // Only keys present in params overwrite the stored values, so a partial config keeps the
        // earlier settings.
        if (params.has("generateUrl")) {
            generateUrl = params.optString("generateUrl");
        }
        if (params.has("clientId")) {
            clientId = params.optInt("clientId");
        }
    }

    /**
     * Reports code 4 with msg, which is a JSON reason or the Alipay result text, and frees the
     * busy slot. The spinner removal is posted to the UI thread because onError can run on the
     * calling thread or on the pay thread.
     */
    private void onError(final String msg) {
        PluginUtils.onPluginResultAsync(curRequestCode, 4, msg);
        curRequestCode = -1;

        PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeLoading();
            }
        });
    }

    @Override
    public void sendCommand(final int requestCode, int func, final JSONObject params) {

        if (func == 0) {

            // A second payment while one is pending is answered at once with code 2 and leaves the
            // running one alone.
            if (curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(requestCode, 2, null);
                return;
            }

            curRequestCode = requestCode;

            try {
                //参数验收
                final String product = String.format("%s%s", PayFunc, params.getString("product"));
                // getString throws JSONException when product, uid, sid or plat is missing, while
                // ext and lan fall back to empty and CN. The product sent upstream is prefixed
                // with the function name, so product "gold100" becomes "alipaygold100".
                final String uid = params.getString("uid");
                final String sid = params.getString("sid");
                final String plat = params.getString("plat");
                final String ext = params.optString("ext", "");
                final String lan = params.optString("lan", "CN");

                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                    }
                });

                HttpPost httppost = new HttpPost(generateUrl);

                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new BasicNameValuePair("clientId", String.valueOf(clientId)));
                    nameValuePairs.add(new BasicNameValuePair("func", PayFunc));
                    nameValuePairs.add(new BasicNameValuePair("product", product));
                    nameValuePairs.add(new BasicNameValuePair("uid", uid));
                    nameValuePairs.add(new BasicNameValuePair("sid", sid));
                    nameValuePairs.add(new BasicNameValuePair("plat", plat));
                    nameValuePairs.add(new BasicNameValuePair("lan", lan));
                    nameValuePairs.add(new BasicNameValuePair("ext", ext));

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    onError("{\"reason\":\"Http Param error\"}");
                    return;
                }

                DefaultHttpClient httpclient = new DefaultHttpClient();

                try {
                    // The request runs on the thread that called sendCommand and blocks it.
                    // BasicResponseHandler returns the body as a string and throws for a status of
                    // 300 or above, which lands in the catch below.
                    final String orderInfo = httpclient.execute(httppost, new BasicResponseHandler());

                    // payV2 blocks until the Alipay screen finishes, so it runs on its own thread;
                    // its map is read under the keys resultStatus and result.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(PluginUtils.getInstance().getMainActivity());
                            Map<String, String> result = alipay.payV2(orderInfo, true);

                            String result_value = result.get("result");
                            String result_status = result.get("resultStatus");

                            if (TextUtils.equals(result_status, "9000")) {
                                PluginUtils.onPluginResultAsync(curRequestCode, 0, result_value);
                                curRequestCode = -1;
                            } else if (TextUtils.equals(result_status, "6001")) {
                                PluginUtils.onPluginResultAsync(curRequestCode, 2, result_value);
                                curRequestCode = -1;
                            } else {
                                onError(result_value);
                            }
                        }
                    };

                    // The spinner goes away once the order string has arrived, before the Alipay
                    // screen opens.
                    PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeLoading();
                        }
                    });

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();

                } catch (Exception e) {
                    onError("{\"reason\":\"Http Request error\"}");
                    return;
                } finally {
                    // Releases the client's connections on success and on failure; the pay thread
                    // needs only orderInfo, which has already been read.
                    httpclient.getConnectionManager().shutdown();
                }

            } catch (JSONException e) {
                // 参数缺失或者类型错误。
                onError("{\"reason\":\"JSON format error\"}");
                return;
            } catch (IllegalArgumentException | NullPointerException e) {
                // generateUrl was not set by changeConfigs, or is no URL.
                onError("{\"reason\":\"Http Request error\"}");
                return;
            }
        }
    }

    @Override
    public int getPluginFunc() {
        return 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {

    }

    @Override
    public void setDebugMode(boolean debug) {

    }
}
