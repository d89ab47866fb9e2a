/*
 * Holds what the plugins share: a callback type, a queued request that reports back to the game
 * through PluginUtils, and an HTTP form-post task. A plugin fills a task's form with
 * setGenerateParams or setParams and then calls execute. execute posts the form on a new thread
 * and hands the outcome to the callback on the main looper. The form belongs to the task, and each
 * setter replaces it whole, so it must be filled before execute.
 */
package com.velverel.plugin;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/** What the plugins share: their request queue items and the pay server's HTTP requests. */
public class BaseUtil {

    public interface TaskCallback {
        /**
         * Runs on the main thread; when result is false, backmsg is a JSON reason made here, not
         * the server's body.
         */
        void onTaskCallback(boolean result, String backmsg);
    }

    /** A request of the game's, or a plugin's own one under a negative request code. */
    public static class RequestListItem {
        private final int requestCode;
        private final int func;
        private final Object pluginParam;
        private final JSONObject params;

        public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
            this.requestCode = requestCode;
            this.func = func;
            this.pluginParam = pluginParam;
            this.params = params;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getFunc() {
            return func;
        }

        public Object getPluginParam() {
            return pluginParam;
        }

        public JSONObject getParams() {
            return params;
        }

        public void result(int code, String msg) {
            // Forwards under this item's request code; a negative code is dropped by
            // onPluginResultAsync.
            PluginUtils.onPluginResultAsync(requestCode, code, msg);
        }
    }

    /**
     * Posts a form to url off the UI thread and answers on the UI thread: (true, body) for a 2xx
     * answer, (false, reason) otherwise.
     */
    public static class HttpRequestTask {
        private final String url;
        private final TaskCallback callback;
        /**
         * The worker thread reads this when execute runs, so it must be filled first.
         */
        private final List<NameValuePair> form = new ArrayList<>();

        public HttpRequestTask(String url, TaskCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        /** The order form: the product carries the pay function as prefix, lan and ext defaults. */
        public void setGenerateParams(int clientId, String func, JSONObject params) {
            form.clear();
            form.add(new BasicNameValuePair("clientId", String.valueOf(clientId)));
            form.add(new BasicNameValuePair("func", func));
            // With func "alipay" and product "crystal0" this gives "alipaycrystal0"; with no
            // product it gives just the func.
            form.add(new BasicNameValuePair("product", func + params.optString("product")));
            // optString yields an empty string for a missing key, so absent fields are sent empty
            // rather than failing.
            form.add(new BasicNameValuePair("uid", params.optString("uid")));
            form.add(new BasicNameValuePair("sid", params.optString("sid")));
            form.add(new BasicNameValuePair("plat", params.optString("plat")));
            // A missing lan becomes "CN" and a missing ext becomes empty.
            form.add(new BasicNameValuePair("lan", params.optString("lan", "CN")));
            form.add(new BasicNameValuePair("ext", params.optString("ext", "")));
        }

        /**
         * Discards any earlier form; the fields follow the map's iteration order.
         */
        public void setParams(Map<String, String> params) {
            form.clear();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }

        public void execute() {
            // The handler is bound to the main looper, so the callback runs on the main thread
            // whichever thread called execute.
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result;
                    String backmsg;
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    try {
                        HttpPost httppost = new HttpPost(url);
                        httppost.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                        // BasicResponseHandler returns the body for a status below 300 and throws
                        // for 300 and above, which lands in the catch.
                        backmsg = httpclient.execute(httppost, new BasicResponseHandler());
                        result = true;
                    } catch (Exception e) {
                        backmsg = "{\"reason\":\"Http Request error\"}";
                        result = false;
                    } finally {
                        // One client per call, shut down on success and failure alike so its
                        // connections are released.
                        httpclient.getConnectionManager().shutdown();
                    }
                    // Copied into finals so the posted Runnable can capture them.
                    final boolean taskResult = result;
                    final String taskMsg = backmsg;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTaskCallback(taskResult, taskMsg);
                        }
                    });
                }
            }).start();
        }
    }
}
