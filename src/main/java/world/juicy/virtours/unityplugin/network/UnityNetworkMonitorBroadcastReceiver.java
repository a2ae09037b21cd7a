/*
 * Forwards each reachability result to Unity as an onConnected or onDisconnected message with an
 * empty payload, addressed to the listener named at construction.
 */
package world.juicy.virtours.unityplugin.network;

import world.juicy.unitynativemessages.UnityMessageHelper;

class UnityNetworkMonitorBroadcastReceiver extends AbstractNetworkMonitorBroadcastReceiver {

    /**
     * Method names called on the Unity listener object; renaming either one breaks the match with
     * the Unity side.
     */
    private static final String CALLBACK_NETWORK_CONNECTED = "onConnected";
    private static final String CALLBACK_NETWORK_DISCONNECTED = "onDisconnected";

    private final String unityListenerNodeName;


    public UnityNetworkMonitorBroadcastReceiver(String unityListenerNodeName) {
        this.unityListenerNodeName = unityListenerNodeName;
    }

    @Override
    protected void onNetworkAvailable() {
        UnityMessageHelper.sendMessageToUnity(unityListenerNodeName, CALLBACK_NETWORK_CONNECTED, "");
    }

    @Override
    protected void onNetworkLost() {
        UnityMessageHelper.sendMessageToUnity(unityListenerNodeName, CALLBACK_NETWORK_DISCONNECTED, "");
    }
}
