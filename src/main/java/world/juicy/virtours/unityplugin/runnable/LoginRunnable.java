/*
 * Starts a login through the sync service and passes the result to the Unity listener node. run
 * registers a local broadcast receiver before it starts the login action, because a result
 * broadcast before registration would never be received. Either ILogin_OnSuccess or
 * ILogin_OnFailure ends the operation: each first unregisters and then sends exactly one Unity
 * message. The loginBroadcastReceiver field is the state shared between registering and
 * unregistering.
 */
package world.juicy.virtours.unityplugin.runnable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import world.juicy.unitynativemessages.UnityMessageHelper;
import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.service.interfaces.ILogin;
import world.juicy.virtours.unityplugin.service.ClientData;
import world.juicy.virtours.unityplugin.service.ISWebService;

public class LoginRunnable extends AbstractUnityHelperRunnable implements ILogin {

    /**
     * Method names called on the Unity listener node: the OK one carries the user's source JSON
     * and the FAIL one carries the failure message.
     */
    private static final String CALLBACK_COMPLETED_OK="LoginCompletedOk";
    private static final String CALLBACK_COMPLETED_FAIL="LoginCompletedFail";

    private final String username;
    private final String password;

    private BroadcastReceiver loginBroadcastReceiver;

    public LoginRunnable(Context context, String username, String password, String unityListenerNodeName) {
        super(context, unityListenerNodeName);

        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        // Start listening for login success/failure
        registerReceiver();

        // Start login
        IntentServiceFactory.startActionLogin(getContext(), ISWebService.class, username, password);
    }

    /**
     * registers local receiver for operation status
     */
    private void registerReceiver() {
        Context context = getContext();
        // The receiver is built with this object as its ILogin listener, which is how the
        // callbacks below are reached.
        loginBroadcastReceiver = IntentServiceFactory.loginBR(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(loginBroadcastReceiver, IntentServiceFactory.loginIF());
    }

    /**
     * Does nothing if the receiver is null or not registered, so calling it twice is harmless.
     */
    private void unregisterReceiver() {
        Context context = getContext();
        if (loginBroadcastReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(loginBroadcastReceiver);
            } catch (IllegalArgumentException ex) {
                // receiver wasn't registered: do nothing
            }
            loginBroadcastReceiver = null;
        }
    }


    @Override
    public void ILogin_OnSuccess(String username) {
        unregisterReceiver();

        // Retrieve user json
        User user = ClientData.getInstance(getContext()).getCurrentUser();
        // If no current user is stored, Unity receives a null payload on the OK callback.
        String sourceJson=(user==null?null:user.getSourceJson());

        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_OK, sourceJson);
    }

    @Override
    public void ILogin_OnFailure(String message) {
        unregisterReceiver();
        Log.e("Login", "Failure: "+message);
        // The failure text is forwarded unchanged as the payload.
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_FAIL, message);
    }
}
