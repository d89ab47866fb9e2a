/*
 * Checks that starting the activity registers the three plugins under their class names, that each
 * accepts debug mode and an empty config, and that each reports Android in its info.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velverel.plugin.InterfacePlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCreatesThePluginsTheGameReachesByName() throws Exception {
        Example.Host host = new Example.Host().start();
        String[] names = {"PluginAlipay", "PluginFacebook", "PluginWallet"};
        // Bit n is set for each func number n the plugin takes, matching the other tests'
        // commands: 26 has bits 1, 3 and 4, and 9 has bits 0 and 3.
        int[] funcs = {1, 26, 9};
        for (int i = 0; i < names.length; i++) {
            InterfacePlugin plugin = host.plugin(names[i]);
            plugin.setDebugMode(true);
            plugin.changeConfigs(new JSONObject());
            assertTrue(plugin.getPluginInfo().contains("Platform:Android"));
            assertEquals(funcs[i], plugin.getPluginFunc());
        }
    }
}
