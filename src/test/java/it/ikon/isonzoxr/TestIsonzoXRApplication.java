/*
 * Sets up the Robolectric environment inside onCreate and only then hands over to
 * IsonzoXRApplication.onCreate. By then the app's real start-up already finds reset plug-in state,
 * the test backend, storage stats, a bindable audio service and the Picasso provider.
 */
package it.ikon.isonzoxr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.io.UncheckedIOException;

import it.ikon.isonzoxr.utils.AudioService;
import support.AndroidHost;

/**
 * The application under Robolectric, which uses it in place of IsonzoXRApplication by its name:
 * each test starts with fresh plug-in singletons, the device has 2 GB of free internal storage,
 * binding the audio service reaches a running AudioService, Picasso's provider is created as the
 * system creates the manifest's providers, and the app talks to the backend stand-in.
 */
public class TestIsonzoXRApplication extends IsonzoXRApplication {

    @Override
    public void onCreate() {
        // onCreate cannot declare checked exceptions, so reflection and I/O failures are rethrown
        // unchecked. Any such failure aborts application creation, and the test with it.
        try {
            AndroidHost.reset();
            AndroidHost.useBackend();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The arguments are 2^20 total blocks with 2^19 free and 2^19 available. At the
        // ShadowStatFs default block size of 4096 bytes, the available half comes to 2 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Intent audio = new Intent(this, AudioService.class);
        // The binder comes from a real AudioService instance created by Robolectric, so a
        // bindService call for this component connects to that instance's onBind result.
        shadowOf(this).setComponentNameAndServiceForBindService(audio.getComponent(),
                Robolectric.buildService(AudioService.class, audio).create().get().onBind(audio));
        // The authority is the app package plus Picasso's provider name. It has to match the one
        // Picasso's provider is registered under for this package.
        Robolectric.setupContentProvider(PicassoProvider.class, "it.ikon.isonzoxr.com.squareup.picasso");
        // super.onCreate runs last, so the app's own start-up sees all of the set-up above.
        super.onCreate();
    }
}
