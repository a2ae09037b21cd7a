/*
 * Opens the path map as the home screen does through MapAndPlayerLauncher and inspects the
 * MapBoxMapFragment on the ViewPager's first page. The test checks that the full-path route source
 * and layer are in the style, that each symbol's icon is registered and follows the POI's locked
 * or unlocked state, that a fed fix moves the location and camera, and that real touch events on a
 * locked and an unlocked POI behave differently. MapAndPlayerLauncher.close runs after every test.
 */
package it.ikon.isonzoxr.ui.fragments;

import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.ui.MapAndPlayerActivity;
import it.ikon.isonzoxr.ui.MapAndPlayerLauncher;
import support.AndroidHost;
import support.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class MapBoxMapFragmentTest {

    @After
    public void close() {
        MapAndPlayerLauncher.close();
    }

    @Test
    public void pathMapDrawsRouteIconsAndLocationAndPlaysATappedUnlockedPoi() throws Exception {
        // Path 1 is opened at the given fix with the start and villa tours passed in, which is why
        // the villa draws as unlocked and the belvedere as locked below.
        MapAndPlayerLauncher.home(1, 45.9562, 13.6081, "sasaki-start", "sasaki-villa");
        MapAndPlayerActivity activity = MapAndPlayerLauncher.press(R.id.view_button);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // fetches the fragment at position 0.
        MapBoxMapFragment map = (MapBoxMapFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        assertEquals(0, pager.getCurrentItem());

        GeoJsonSource route = (GeoJsonSource) map.mapboxMap.getStyle().getSource("route-layer-fullpath");
        assertFalse(route.getFeatureCollection().features().isEmpty());
        // The layer named route-source-fullpath must draw from the source named
        // route-layer-fullpath; the names stand as the fragment registers them.
        assertEquals("route-layer-fullpath", map.mapboxMap.getStyle().getLayer("route-source-fullpath").getSourceId());

        List<String> icons = new ArrayList<>();
        // Each symbol's icon must already be added to the style, or it would not render; the list
        // records tourId:icon in annotation order.
        for (int i = 0; i < map.symbolManager.getAnnotations().size(); i++) {
            Symbol symbol = map.symbolManager.getAnnotations().valueAt(i);
            assertNotNull(map.mapboxMap.getStyle().getImage(symbol.getIconImage()));
            icons.add(symbol.getData().getAsJsonObject().get("tourId").getAsString() + ":" + symbol.getIconImage());
        }
        // unlocked: grey icon on a ring; locked: white icon on a filled circle; the loop closes
        // on the start; the waypoint (sasaki-bivio) gets no symbol
        assertEquals(List.of("sasaki-start:start", "sasaki-villa:audio_gray", "sasaki-villa:circle_waypoint",
                "sasaki-belvedere:vr_white", "sasaki-belvedere:circle_waypoint_filled", "sasaki-start:start"), icons);

        AndroidHost.feedLocation(45.9540, 13.6100);
        assertEquals(45.9540, map.mapboxMap.getLocationComponent().getLastKnownLocation().getLatitude(), 1e-9);
        // The fix moves the camera target exactly onto the user, not just the location puck.
        assertEquals(new LatLng(45.9540, 13.6100), map.mapboxMap.getCameraPosition().target);

        // zoomed in, a tap on the locked belvedere does nothing; on the villa it plays
        map.mapboxMap.setCameraPosition(new CameraPosition.Builder().zoom(16).build());
        tap(map, new LatLng(45.9487, 13.617));
        // last returns the most recent value logged for the event name; null means the locked POI
        // logged no show event.
        assertNull(last("tour_show_event"));
        tap(map, new LatLng(45.9538, 13.6112));
        assertEquals("sasaki-villa", last("play_event"));
        assertEquals("sasaki-villa", last("tour_show_event"));
        assertTrue(activity.playerFragment.isPlaying);
        // Playing switches the pager to the player page at index 1.
        assertEquals(1, pager.getCurrentItem());
    }

    /** A finger tap on the map view where the position is drawn. */
    private static void tap(MapBoxMapFragment map, LatLng position) {
        PointF at = map.mapboxMap.getProjection().toScreenLocation(position);
        // A down at time 0 and an up 10 ms later at the same pixel form a tap through the map
        // view's own gesture handling, unlike performMapClick; the idle lets the resulting
        // callbacks run.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at.x, at.y, 0));
        ShadowLooper.idleMainLooper();
    }
}
