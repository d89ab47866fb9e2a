/*
 * Forwards the activity's creation, resume and activity results to the plugin framework, and
 * passes events to the game's listener.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.ActivityLifeCycle;
import com.velverel.plugin.PluginUtils;

/** The game's activity: it starts the plugins and hands them its lifecycle and results. */
public class VelverelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must come before the Create call, because init builds the plugins that call
        // reaches; a second onCreate clears them and builds new ones.
        PluginUtils.getInstance().init(this);
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Create, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every plugin gets every result, so each must pick out its own request codes.
        PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /** Hands an event to the game's listener. */
    public static void sendEvent(int type, int code, String msg) {
        // With no listener set, the event is dropped; it runs on the caller's thread, not the GL
        // thread that plugin results use.
        PluginUtils.PluginListener listener = PluginUtils.getListener();
        if (listener != null) {
            listener.onEvent(type, code, msg);
        }
    }
}
