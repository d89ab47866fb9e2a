// Stand-in for the Cocos2d-x engine's helper (not the engine): there is no GL thread here, so
// what the plugins hand to it runs at once on the caller's thread.
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static void runOnGLInnerThread(Runnable runnable, boolean wait) {
        runnable.run();
    }
}
