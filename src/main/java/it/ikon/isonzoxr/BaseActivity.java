/*
 * Every screen extends this activity. On each resume it reapplies the immersive flags, tells the
 * application it resumed, and then either starts the location manager or asks for location
 * permission. The permission answer starts the location manager when granted, and each pause tells
 * the application it paused.
 */
package it.ikon.isonzoxr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the app's screens: immersive full screen, the Calligraphy default font through
 * ViewPump, and the device location, asked for and started on every resume.
 */
public class BaseActivity extends AppCompatActivity {

    /** The immersive system-UI flags the screens and their dialogs apply to their decor views. */
    public static int ui_flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Matches the request to its answer in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for every screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so the flags hold again whenever the screen comes back.
        getWindow().getDecorView().setSystemUiVisibility(ui_flags);

        ((IsonzoXRApplication) getApplication()).OnResume(this);
        // Only fine location is checked, while the request below asks for both fine and coarse.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ((IsonzoXRApplication) getApplication()).locationManager.startLocationManager();
        } else {
            // While permission stays denied, this request repeats on every resume.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the one for fine location, decides.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((IsonzoXRApplication) getApplication()).locationManager.startLocationManager();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the OnResume call made on every resume.
        super.onPause();
        ((IsonzoXRApplication) getApplication()).OnPause();
    }
}
