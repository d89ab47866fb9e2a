/*
 * Plays the game's side of the plugin framework under Robolectric, both for the other tests and as
 * a script runner. Host registers itself as the PluginUtils listener and builds VelverelActivity,
 * which creates the plugins. It records every result and event as a text line in heard. It lets
 * callers run the main looper with settle and answer screens opened for a result. runScript starts
 * a pay server, feeds each script line to Host.run and settles after each one.
 */
package com.velverel.lib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import gameserver.PayServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game's part: starts VelverelActivity, hears the plugins through PluginUtils and runs a
 * script's lines. Run as: mvn -q test -Dtest=Example -Dscript=FILE [-Dport=8765]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The game's listener and its hands on the activity. Tests play the game through it too. */
    public static class Host implements PluginUtils.PluginListener {
        /**
         * Lines in arrival order, "result req code msg" or "event type code msg"; the list is
         * synchronized, like the volatile lastNews, for callbacks that may arrive on another
         * thread.
         */
        public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        public ActivityController<VelverelActivity> controller;
        public boolean echo = false;
        /**
         * Time of the last callback or looper work; settle measures its quiet period from here.
         */
        private volatile long lastNews;

        public Host start() {
            // The listener is set before the activity is built so that anything sent during its
            // creation is heard.
            PluginUtils.setListener(this);
            // setup runs create, start and resume, so the plugins see Create and then Resume.
            controller = Robolectric.buildActivity(VelverelActivity.class).setup();
            return this;
        }

        @Override
        public void onPluginResult(int requestCode, int code, String msg) {
            hear("result " + requestCode + " " + code + " " + msg);
        }

        @Override
        public void onEvent(int type, int code, String msg) {
            hear("event " + type + " " + code + " " + msg);
        }

        private void hear(String line) {
            heard.add(line);
            // Each callback restarts settle's half-second quiet window.
            lastNews = System.currentTimeMillis();
            if (echo) {
                System.out.println(line);
            }
        }

        public InterfacePlugin plugin(String name) {
            return PluginUtils.getInstance().getPlugin(name);
        }

        /** Runs the main looper until nothing new happens for half a second, five at most. */
        public void settle() throws InterruptedException {
            // Worker threads post to the main looper, and those posts run only when the looper is
            // idled here.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            long start = System.currentTimeMillis();
            lastNews = start;
            while (true) {
                long now = System.currentTimeMillis();
                if (!looper.isIdle()) {
                    looper.idle();
                    lastNews = now;
                }
                // For example, work at 200 ms moves lastNews, so settle returns at about 700 ms;
                // if work keeps coming, it still returns at 5000 ms.
                if (now - lastNews >= 500 || now - start >= 5000) {
                    return;
                }
                Thread.sleep(10);
            }
        }

        /** Answers the screen last opened for a result; a screen backed out of has no data. */
        public void answer(int resultCode) {
            ShadowActivity activity = shadowOf(controller.get());
            ShadowActivity.IntentForResult opened = null;
            // Drains every queued started-for-result intent and keeps the last one; the earlier
            // ones are gone from the queue afterwards.
            for (ShadowActivity.IntentForResult next; (next = activity.getNextStartedActivityForResult()) != null; ) {
                opened = next;
            }
            assertNotNull("no screen was opened for a result", opened);
            // OK comes with an empty Intent and anything else with null data; the call goes
            // through the activity, so PluginUtils passes it to every plugin.
            activity.callOnActivityResult(opened.requestCode, resultCode, resultCode == Activity.RESULT_OK ? new Intent() : null);
        }

        /** Runs one script line; a value it returns comes back as the line to print. */
        public String run(String line) throws Exception {
            // A line such as "PluginWallet sendCommand 1 0 {...}" splits into the plugin name and
            // the rest.
            String[] words = line.trim().split(" +", 2);
            if (words[0].equals("resume")) {
                // Pausing and resuming makes onResume send Resume to the plugins again.
                controller.pause().resume();
                return null;
            }
            if (words[0].equals("answer")) {
                // Any word other than OK counts as canceled.
                answer(words[1].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                return null;
            }
            // Any other first word is taken as a plugin's class name, as PluginUtils.init
            // registers it.
            InterfacePlugin plugin = plugin(words[0]);
            String[] call = words[1].split(" +", 2);
            switch (call[0]) {
                case "changeConfigs":
                    plugin.changeConfigs(new JSONObject(call[1]));
                    return null;
                case "sendCommand":
                    // The limit of 3 keeps JSON containing spaces whole; "sendCommand 1 0" alone
                    // sends "{}".
                    String[] args = call[1].split(" +", 3);
                    plugin.sendCommand(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                            new JSONObject(args.length > 2 ? args[2] : "{}"));
                    return null;
                case "setDebugMode":
                    plugin.setDebugMode(Boolean.parseBoolean(call[1]));
                    return null;
                case "getPluginInfo":
                    return words[0] + " getPluginInfo: " + plugin.getPluginInfo();
                case "getPluginFunc":
                    return words[0] + " getPluginFunc: " + plugin.getPluginFunc();
                default:
                    throw new IllegalArgumentException("unknown line: " + line);
            }
        }
    }

    @Test
    public void runScript() throws Exception {
        String script = System.getProperty("script");
        assertNotNull("give the script as -Dscript=FILE", script);
        // Sends Log output, the plugins' logs included, to standard output.
        ShadowLog.stream = System.out;
        // Port 8765 unless -Dport gives another.
        PayServer server = PayServer.start(Integer.parseInt(System.getProperty("port", "8765")));
        try {
            Host host = new Host();
            host.echo = true;
            host.start();
            for (String line : Files.readAllLines(Paths.get(script))) {
                // Blank lines and lines starting with # are skipped.
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                String value = host.run(line);
                if (value != null) {
                    System.out.println(value);
                }
                // Settling after each line lets its results print before the next prompt.
                host.settle();
            }
        } finally {
            // The server is stopped even when a line throws.
            server.stop();
        }
    }
}
