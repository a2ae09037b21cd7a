/*
 * Turns blob-sync broadcasts into messages sent to a Unity object. onReceive passes each intent to
 * a receiver built by UnityIntentServiceFactory.extendedBlobSyncBR, which decodes it and calls
 * back the IExtendedBlobSync methods here. Each callback builds a JSON object that starts with the
 * sessionTag when one is given, adds the event fields, and sends the JSON string to the node named
 * unityListenerNodeName under a fixed method name. Global and per-file progress are sent only when
 * notifyDownloadProgress is set. The other events are sent every time.
 */
package world.juicy.virtours.unityplugin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import world.juicy.unitynativemessages.UnityMessageHelper;
import world.juicy.virtours.sync.model.blob.BlobOperationType;
import world.juicy.virtours.unityplugin.service.interfaces.IExtendedBlobSync;

public class UnityBroadcastReceiver extends  BroadcastReceiver implements IExtendedBlobSync {

    /**
     * These are the method names passed to sendMessageToUnity, one per event kind; renaming one
     * changes which handler the Unity object is asked to run.
     */
    private static final String CALLBACK_INDEX = "DownloadIndex";
    private static final String CALLBACK_COMPLETED_OK = "DownloadCompletedOk";
    private static final String CALLBACK_COMPLETED_FAIL = "DownloadCompletedFail";
    private static final String CALLBACK_UPDATE_FILE = "DownloadUpdateFile";
    private static final String CALLBACK_UPDATE_PARTIALFAIL = "DownloadUpdatePartialFail";
    private static final String CALLBACK_UPDATE_GLOBAL = "DownloadUpdateGlobal";
    private static final String CALLBACK_UPDATE_FILE_COMPLETED = "DownloadUpdateFileCompleted";

    private final boolean notifyDownloadProgress;
    private final String unityListenerNodeName;
    private final BroadcastReceiver br;

    public UnityBroadcastReceiver(boolean notifyDownloadProgress,
                                  String unityListenerNodeName) {
        this.notifyDownloadProgress = notifyDownloadProgress;
        this.unityListenerNodeName = unityListenerNodeName;
        // The decoder is given this instance as listener, so every intent it understands comes
        // back through the overridden callbacks, including those of subclasses.
        this.br = UnityIntentServiceFactory.extendedBlobSyncBR(this);
    }

    public boolean isNotifyDownloadProgress() {
        return notifyDownloadProgress;
    }

    public String getUnityListenerNodeName() {
        return unityListenerNodeName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All decoding is delegated; this class only supplies the callbacks.
        br.onReceive(context, intent);
    }

    private static JSONObject createBaseJsonMessage(String sessionTag)
            throws JSONException {
        JSONObject json = new JSONObject();
        // With a null tag the key is left out, so a success without a tag is sent as {}.
        if(sessionTag != null)
            json.put("sessionTag", sessionTag);
        return json;
    }

    @Override
    public void IBlobSync_OnSuccess(String sessionTag) {
        // If building the JSON fails, the empty string is sent, so Unity is still told that the
        // download completed.
        String _message = "";
        try {
            JSONObject json = createBaseJsonMessage(sessionTag);
            _message = json.toString();
        } catch (JSONException e) { /* not really interested */ }

        Log.d("Download", "Completed with success");
        UnityMessageHelper.sendMessageToUnity(unityListenerNodeName, CALLBACK_COMPLETED_OK, _message);
    }

    @Override
    public void IBlobSync_OnUpdate(String message, long processedBytes, long totalBytes, String sessionTag) {
        // Example with progress on: processedBytes 512, totalBytes 2048, tag s1 sends a JSON
        // object holding sessionTag s1, the message, processedBytes 512 and totalBytes 2048 to
        // DownloadUpdateGlobal; with progress off nothing is sent or logged.
        if(notifyDownloadProgress) {
            String _message = "";
            try {
                JSONObject json = createBaseJsonMessage(sessionTag);

                // JSONObject.put with a null value removes the key, so a null message is simply
                // absent from the output.
                json.put("message", message);
                json.put("processedBytes", processedBytes);
                json.put("totalBytes", totalBytes);

                _message = json.toString();
            } catch (JSONException ignored) {
            }

            Log.d("Download", "GlobalUpdate: " + processedBytes + "/" + totalBytes);
            UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_UPDATE_GLOBAL, _message);
        }
    }

    @Override
    public void IBlobSync_OnUpdateFile(String blobId, String destinationFilePath, long processedBytes, long totalBytes, String sessionTag) {
        // Gated like the global update; a false flag silences all per-file progress.
        if(notifyDownloadProgress) {
            String _message = "";
            try {
                JSONObject json = createBaseJsonMessage(sessionTag);

                json.put("blobId", blobId);
                json.put("destinationFilePath", destinationFilePath);
                json.put("processedBytes", processedBytes);
                json.put("totalBytes", totalBytes);

                _message = json.toString();
            } catch (JSONException ignored) {
            }

            Log.d("Download", "FileUpdate: " + blobId + "->" + destinationFilePath + " - " + processedBytes + "/" + totalBytes);
            UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_UPDATE_FILE, _message);
        }
    }

    @Override
    public void IExtendedBlobSync_OnFileDownloadCompleted(String destinationFilePath, String sessionTag) {
        String _message = "";
        try {
            JSONObject json = createBaseJsonMessage(sessionTag);

            json.put("destinationFilePath", destinationFilePath);
            _message = json.toString();
        } catch (JSONException ignored) {
        }

        Log.d("Download", "FileDownloadCompleted: " + destinationFilePath);
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_UPDATE_FILE_COMPLETED, _message);
    }

    @Override
    public void IBlobSync_OnPartialFailure(String message, BlobOperationType operationType, String sessionTag) {
        String _message = "";
        try {
            JSONObject json = createBaseJsonMessage(sessionTag);

            json.put("message", message);
            // operationType must not be null; the resulting NullPointerException is not a
            // JSONException and is not caught here.
            json.put("operationType", operationType.getValue());
            _message = json.toString();
        } catch (JSONException ignored) {
        }

        Log.w("Download", "PartialFailure");
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_UPDATE_PARTIALFAIL, _message);
    }

    @Override
    public void IBlobSync_OnFailure(String message, String sessionTag) {
        String _message = "";
        try {
            JSONObject json = createBaseJsonMessage(sessionTag);

            json.put("message", message);
            _message = json.toString();
        } catch (JSONException ignored) {
        }

        Log.e("Download", "Failure: " + message);
        // Uses the field directly; it holds the same value the getter returns elsewhere.
        UnityMessageHelper.sendMessageToUnity(unityListenerNodeName, CALLBACK_COMPLETED_FAIL, _message);
    }

    @Override
    public void IExtendedBlobSync_OnFileIndex(Bundle message, String sessionTag) {
        String _message = "";
        try {
            JSONObject json = createBaseJsonMessage(sessionTag);

            JSONObject index = new JSONObject();
            // message must not be null. Each Bundle key becomes a file name mapped to its long
            // value, so a Bundle with a.png set to 120 produces "index":{"a.png":120}.
            // Bundle.getLong gives 0 for a key whose value is not a long.
            for (String fileName : message.keySet()) {
                index.put(fileName, message.getLong(fileName));
            }
            json.put("index", index);
            _message = json.toString();
        } catch (JSONException ignored) {
        }

        // The whole JSON payload is logged, so large indexes produce long log lines.
        Log.i("Download", "Index: " + _message);
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_INDEX, _message);
    }
}
