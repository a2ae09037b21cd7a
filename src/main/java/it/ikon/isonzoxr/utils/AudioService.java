/*
 * Exposes playback controls to bound clients: onBind always returns the one binder instance
 * created with the service.
 */
package it.ikon.isonzoxr.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    private AudioServiceBinder audioServiceBinder = new AudioServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return audioServiceBinder;
    }

}
