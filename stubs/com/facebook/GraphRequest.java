// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): graph requests answered
// on the main looper from a small graph file, stubs/graph.json or -Dstubs.graph=FILE, holding
// {"me":{...},"friends":[...]}; each object is cut to the "fields" parameter.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Object callback;
    private final Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, String path, Object callback) {
        this.token = token;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", callback);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, "friends", callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    /**
     * The SDK sends the request over the network to the Graph API off the main thread; this reads
     * the local graph file on the main looper thread itself, and on error passes a null object.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object data = null;
                FacebookException error = null;
                if (token == null) {
                    error = new FacebookException("no access token");
                } else {
                    try {
                        data = cut(graph().get(path), parameters.getString("fields"));
                    } catch (IOException | JSONException e) {
                        error = new FacebookException(e.toString());
                    }
                }
                GraphResponse response = new GraphResponse(error);
                if (callback instanceof GraphJSONObjectCallback) {
                    ((GraphJSONObjectCallback) callback).onCompleted((JSONObject) data, response);
                } else {
                    ((GraphJSONArrayCallback) callback).onCompleted((JSONArray) data, response);
                }
            }
        });
    }

    static JSONObject graph() throws IOException, JSONException {
        String file = System.getProperty("stubs.graph", "stubs/graph.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** The user's id, as the graph file names it. */
    public static String graphUserId() throws IOException, JSONException {
        return graph().getJSONObject("me").getString("id");
    }

    private static Object cut(Object data, String fields) throws JSONException {
        if (data instanceof JSONArray) {
            JSONArray all = (JSONArray) data;
            JSONArray cutArray = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                cutArray.put(cut(all.get(i), fields));
            }
            return cutArray;
        }
        JSONObject object = (JSONObject) data;
        if (fields == null) {
            return object;
        }
        JSONObject cutObject = new JSONObject();
        // Fields are split at every comma and matched by top-level name only, so the Graph API's
        // nested field syntax such as picture{url} is not honoured here.
        for (String field : fields.split(",")) {
            if (object.has(field.trim())) {
                cutObject.put(field.trim(), object.get(field.trim()));
            }
        }
        return cutObject;
    }
}
