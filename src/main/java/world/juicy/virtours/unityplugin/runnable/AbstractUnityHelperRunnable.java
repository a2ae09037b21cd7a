/*
 * Base for the plugin's Runnables. It holds the Context and the name of the Unity object that
 * receives their result messages; both are fixed at construction and read through package-private
 * getters.
 */
package world.juicy.virtours.unityplugin.runnable;

import android.content.Context;

abstract class AbstractUnityHelperRunnable implements Runnable {

    private final Context context;
    private final String unityListenerNodeName;

    AbstractUnityHelperRunnable(Context context, String unityListenerNodeName) {
        this.context = context;
        this.unityListenerNodeName = unityListenerNodeName;
    }

    Context getContext() {
        return context;
    }

    String getUnityListenerNodeName() {
        return unityListenerNodeName;
    }
}
