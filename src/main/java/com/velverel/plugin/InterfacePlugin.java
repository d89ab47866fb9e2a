package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What every plugin offers the game. PluginUtils creates the plugins and hands them the
 * activity's lifecycle events and results; the game calls the rest.
 */
public interface InterfacePlugin {

    String getPluginInfo();

    /** The bits of the functions this plugin supports. */
    int getPluginFunc();

    void setDebugMode(boolean debug);

    void changeConfigs(JSONObject params);

    /** The answer comes later through PluginUtils.onPluginResultAsync(requestCode, code, msg). */
    void sendCommand(int requestCode, int func, JSONObject params);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam);
}
