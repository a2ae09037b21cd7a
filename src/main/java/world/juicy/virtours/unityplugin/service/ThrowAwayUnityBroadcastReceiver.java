/*
 * A one-shot UnityBroadcastReceiver that forwards an event only when the event's sessionTag equals
 * the tag given at construction, and drops events from other sessions. On the first matching
 * success or failure it unregisters itself from LocalBroadcastManager and then forwards that
 * event, so it stops listening once its session ends. The Context is kept only to unregister and
 * is released after.
 */
package world.juicy.virtours.unityplugin.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Objects;

import world.juicy.virtours.sync.model.blob.BlobOperationType;

public class ThrowAwayUnityBroadcastReceiver extends UnityBroadcastReceiver {

    /**
     * Compared with Objects.equals, so a null tag matches only events whose tag is also null.
     */
    private final String sessionTag;
    /**
     * Not final because unregistering sets it to null, so the receiver no longer holds the Context
     * after its session ends.
     */
    private Context context;

    public ThrowAwayUnityBroadcastReceiver(Context c,
                                           boolean notifyDownloadProgress,
                                           String unityListenerNodeName,
                                           String sessionTag) {
        super(notifyDownloadProgress, unityListenerNodeName);
        context = c;
        this.sessionTag = sessionTag;
    }

    private void unregisterReceiver() {
        // An IllegalArgumentException from unregistering is swallowed, so the terminal event is
        // still forwarded to Unity.
        try {
            LocalBroadcastManager
                    .getInstance(context)
                    .unregisterReceiver(this);
        } catch(IllegalArgumentException ex) {
            //do nothing ..
        } finally {
            // Runs in finally, so the Context is dropped whether or not unregistering succeeded.
            context = null;
        }
    }

    @Override
    public void IBlobSync_OnSuccess(String sessionTag) {
        // Success events from other sessions are ignored, and so is their unregistering.
        if(Objects.equals(sessionTag, this.sessionTag)) {
            // i'm needed no more..
            Log.w("Download", "ThrowAway download listener for sessionTag: " + sessionTag
                    + " explicitly STOPPED due to operation completed with success!");
            // Unregistering comes before forwarding, so the receiver has stopped listening by the
            // time Unity is notified.
            unregisterReceiver();
            super.IBlobSync_OnSuccess(sessionTag);
        }
    }

    @Override
    public void IBlobSync_OnUpdate(String message, long processedBytes, long totalBytes, String sessionTag) {
        // Progress for other sessions is dropped without logging, unlike the terminal events.
        if(Objects.equals(sessionTag, this.sessionTag))
            super.IBlobSync_OnUpdate(message, processedBytes, totalBytes, sessionTag);
    }

    @Override
    public void IBlobSync_OnUpdateFile(String blobId, String destinationFilePath, long processedBytes, long totalBytes, String sessionTag) {
        if(Objects.equals(sessionTag, this.sessionTag))
            super.IBlobSync_OnUpdateFile(blobId, destinationFilePath, processedBytes, totalBytes, sessionTag);
    }

    @Override
    public void IExtendedBlobSync_OnFileDownloadCompleted(String destinationFilePath, String sessionTag) {
        if(Objects.equals(sessionTag, this.sessionTag))
            super.IExtendedBlobSync_OnFileDownloadCompleted(destinationFilePath, sessionTag);
    }

    @Override
    public void IBlobSync_OnPartialFailure(String message, BlobOperationType operationType, String sessionTag) {
        if(Objects.equals(sessionTag, this.sessionTag))
            super.IBlobSync_OnPartialFailure(message, operationType, sessionTag);
    }

    @Override
    public void IBlobSync_OnFailure(String message, String sessionTag) {
        // Same as success: only a matching failure unregisters this receiver and reaches Unity.
        if(Objects.equals(sessionTag, this.sessionTag)) {
            // i'm needed no more..
            Log.w("Download", "ThrowAway download listener for sessionTag: " + sessionTag
                    + " explicitly STOPPED due to operation completed with failure!");
            unregisterReceiver();
            super.IBlobSync_OnFailure(message, sessionTag);
        }
    }

    @Override
    public void IExtendedBlobSync_OnFileIndex(Bundle message, String sessionTag) {
        if(Objects.equals(sessionTag, this.sessionTag))
            super.IExtendedBlobSync_OnFileIndex(message, sessionTag);
    }
}
