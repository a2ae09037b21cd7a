/*
 * Checks OfflineUtils against the routing graph and map tiles it reads. buildRouteForMapBox turns
 * a list of points into an OfflineRouteResponse whose route has the shape of a Mapbox directions
 * reply, with one leg per pair of consecutive points. It returns null when no route can be made.
 * getOfflineMapStyle exposes the style JSON, the attribution and the bounds. The fixed points are
 * POIs on that graph, so the expected distances, street names and instructions depend on its data.
 */
package it.ikon.isonzoxr.offlinemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.graphhopper.GraphHopper;
import com.mapbox.api.directions.v5.models.BannerInstructions;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Offline routing on the bundled graph, between the sample paths' POIs (stubs/data/VirtoursData.json). */
@RunWith(RobolectricTestRunner.class)
public class OfflineUtilsTest {

    /**
     * The SASAKI points are three POIs of one path in walking order. LEONARDO_START lies on a
     * separate network and is used for the no-route case.
     */
    private static final Point SASAKI_START = Point.fromLngLat(13.6081, 45.9562);
    private static final Point SASAKI_VILLA = Point.fromLngLat(13.6112, 45.9538);
    private static final Point SASAKI_BIVIO = Point.fromLngLat(13.6142, 45.9513);
    private static final Point LEONARDO_START = Point.fromLngLat(13.5001, 45.8895);

    @Test
    public void walkingRouteThroughPoisHasLegsStepsBannersAndVoice() {
        List<Point> pois = Arrays.asList(SASAKI_START, SASAKI_VILLA, SASAKI_BIVIO);
        // The boolean asks for voice instructions. The call with false further down yields steps
        // that have none.
        OfflineRouteResponse response = OfflineUtils.buildRouteForMapBox(pois, true);
        DirectionsRoute route = response.route;

        assertEquals("walking", route.routeOptions().profile());
        // routeOptions echoes the request points in order. Three points give three waypoints and
        // two legs.
        assertEquals(pois, route.routeOptions().coordinates());
        assertEquals(3, response.waypoints.size());
        assertEquals(2, route.legs().size());
        // The geometry is a polyline encoded with precision 6. Decoding it with precision 5 would
        // give coordinates ten times too large.
        List<Point> line = PolylineUtils.decode(route.geometry(), 6);
        assertEquals(13.6081, line.get(0).longitude(), 1e-5);
        // The first and last decoded longitudes are within 1e-5 degrees of the start and end POIs,
        // so the line begins and ends at them.
        assertEquals(13.6142, line.get(line.size() - 1).longitude(), 1e-5);

        double legs = 0;
        List<String> banners = new ArrayList<>();
        List<String> voices = new ArrayList<>();
        for (RouteLeg leg : route.legs()) { // each leg departs, and arrives on a zero-length step
            legs += leg.distance();
            List<LegStep> steps = leg.steps();
            assertEquals("depart", steps.get(0).maneuver().type());
            assertEquals("arrive", steps.get(steps.size() - 1).maneuver().type());
            assertEquals(0, steps.get(steps.size() - 1).distance(), 0);
            for (LegStep step : steps) {
                assertEquals("walking", step.mode());
                for (BannerInstructions banner : step.bannerInstructions()) {
                    banners.add(banner.primary().text() + "|" + banner.primary().type() + "|" + banner.primary().modifier());
                    // A banner shows up some distance before its maneuver, so its distance along
                    // the geometry can never exceed the length of its own step.
                    assertTrue(banner.distanceAlongGeometry() <= step.distance());
                }
                step.voiceInstructions().forEach(voice -> voices.add(voice.announcement()));
            }
        }
        // The leg distances must add up to the route distance within 1 m, so no leg is dropped or
        // counted twice.
        assertEquals(route.distance(), legs, 1);
        // The first leg, from the start POI to the villa, must be 430 m within 10 m. This pins the
        // result to the bundled graph.
        assertEquals(430, route.legs().get(0).distance(), 10);
        // GraphHopper's turn towards the villa: shown with 70% of the step left, spoken 15 m before it
        assertTrue(banners.toString(), banners.contains("turn right onto Sentiero del Tè|turn|right"));
        assertTrue(voices.toString(), voices.contains("turn right onto Sentiero del Tè"));

        // without voice directions, and the same POIs by bike
        for (LegStep step : OfflineUtils.buildRouteForMapBox(pois, false).route.legs().get(0).steps()) {
            // Without voice, each step's list is empty rather than null, so callers can iterate it
            // without a check.
            assertEquals(Collections.emptyList(), step.voiceInstructions());
        }
        // Only a non-null result is required here, so a route between these POIs must exist for
        // that variant as well.
        assertNotNull(OfflineUtils.buildRouteForMapBox(pois, true, true));
    }

    @Test
    public void aContinuationOnTheStreetGoesStraight() {
        // on the Isonzo's cycle path GraphHopper's second instruction continues on the same street
        List<Point> points = Arrays.asList(Point.fromLngLat(13.598, 45.9435), Point.fromLngLat(13.6035, 45.94075));
        List<LegStep> steps = OfflineUtils.buildRouteForMapBox(points, false).route.legs().get(0).steps();
        assertEquals("Ciclabile dell'Isonzo", steps.get(1).name());
        // Continuing on the same street is reported with the modifier straight, and the step keeps
        // the street's name.
        assertEquals("straight", steps.get(1).maneuver().modifier());
    }

    @Test
    public void noRouteGivesNull() {
        // the Gorizia and Leonardo networks are not joined
        assertNull(OfflineUtils.buildRouteForMapBox(Arrays.asList(SASAKI_START, LEONARDO_START), true));
        // One point and an empty list also give null instead of throwing, since there is no pair
        // of points to route between.
        assertNull(OfflineUtils.buildRouteForMapBox(Collections.singletonList(SASAKI_START), true));
        assertNull(OfflineUtils.buildRouteForMapBox(Collections.emptyList(), true));
    }

    @Test
    public void offlineStyleShowsTheExtractedTiles() {
        OfflineUtils style = OfflineUtils.getOfflineMapStyle();
        // the openmaptiles source points at the map.mbtiles extracted from the zip
        String json = style.getStyleJson().replace("\\/", "/");
        // The style JSON escapes forward slashes, so they are turned back into plain ones before
        // the mbtiles URL is searched for.
        assertTrue(json, json.contains("\"url\":\"mbtiles://") && json.contains("/OfflineMapAndRoutes-foot-bike/map.mbtiles\""));
        // its metadata: the attribution and bounds holding the sample POIs, [lon, lat] order swapped
        assertNotNull(style.getAttribString());
        LatLngBounds bounds = style.getOverlayBounds();
        for (Point poi : Arrays.asList(SASAKI_START, LEONARDO_START)) {
            // The comparisons are strict, so a POI lying exactly on an edge of the bounds would
            // fail.
            assertTrue(bounds.toString(), bounds.getLatSouth() < poi.latitude() && poi.latitude() < bounds.getLatNorth()
                    && bounds.getLonWest() < poi.longitude() && poi.longitude() < bounds.getLonEast());
        }
    }
}
