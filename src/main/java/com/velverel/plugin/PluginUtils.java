package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plugin framework. The activity sets it up with itself as main activity; it then creates the
 * plugins, keeps them by class name for the game, hands them the activity's lifecycle events and
 * results, and hands their results to the game's listener on the game's GL thread.
 */
public class PluginUtils {

    /** The game's side: on a device its bridge to the native code. */
    public interface PluginListener {
        void onPluginResult(int requestCode, int code, String msg);

        void onEvent(int type, int code, String msg);
    }

    private static PluginUtils instance = null;
    private static PluginListener listener = null;

    private Activity mainActivity = null;
    private final Map<String, InterfacePlugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, InterfacePlugin> requestCodes = new HashMap<>();

    public static synchronized PluginUtils getInstance() {
        if (instance == null) {
            instance = new PluginUtils();
        }
        return instance;
    }

    public static void setListener(PluginListener gameListener) {
        listener = gameListener;
    }

    public static PluginListener getListener() {
        return listener;
    }

    /** PluginFacebook and PluginWallet read the main activity while they are constructed. */
    public void init(Activity activity) {
        mainActivity = activity;
        plugins.clear();
        requestCodes.clear();
        for (InterfacePlugin plugin : new InterfacePlugin[] {new PluginAlipay(), new PluginFacebook(), new PluginWallet()}) {
            plugins.put(plugin.getClass().getSimpleName(), plugin);
        }
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public InterfacePlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
        for (InterfacePlugin plugin : plugins.values()) {
            plugin.onLifeCycle(lifeCycle, otherParam);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (InterfacePlugin plugin : plugins.values()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Records that plugin owns an activity request code; a code another plugin owns moves on. */
    public int registerRequestCode(InterfacePlugin plugin, int code) {
        while (requestCodes.containsKey(code) && requestCodes.get(code) != plugin) {
            code++;
        }
        requestCodes.put(code, plugin);
        return code;
    }

    /** A negative request code is a plugin's own work that no caller waits on. */
    public static void onPluginResultAsync(final int requestCode, final int code, final String msg) {
        if (requestCode < 0) {
            return;
        }
        Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPluginResult(requestCode, code, msg);
                }
            }
        }, false);
    }
}
