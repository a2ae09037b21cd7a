/*
 * Drives the explore map page end to end under Robolectric. Setup starts the home screen, calls
 * its page's navigateToExplore bridge method by reflection, builds the ExplorationActivity from
 * the intent that call started and switches it to the map page. The helpers then read the
 * fragment's symbol manager and Mapbox map directly: symbol finds an annotation by the title in
 * its JSON data, tap centres the camera before clicking, press and apply work the dialogs, and
 * shownImage waits for the tip dialog's image. Each test checks the drawn symbols, the preview
 * panel, the filter dialogs and the intents they start against the same fifteen sample tips.
 */
package it.ikon.isonzoxr.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.PromoturismoTip;
import it.ikon.isonzoxr.ui.ExplorationActivity;
import it.ikon.isonzoxr.ui.HomeActivity;
import support.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MapBoxExploreFragmentTest {

    /**
     * The URI the osteria dialog's navigation button must start; it is compared as a string, so
     * any change in how the coordinates are formatted fails both directions checks.
     */
    private static final String OSTERIA_DIRECTIONS = "https://maps.google.com/maps?daddr=45.9518,13.609";
    /**
     * Both fields are rebuilt by openTheMap before every test, so no test sees another's filters
     * or selection.
     */
    private ExplorationActivity exploration;
    private MapBoxExploreFragment map;

    /** Starts the app, opens the exploration as the home page's bridge does and shows its map page. */
    @Before
    public void openTheMap() throws Exception {
        HomeActivity home = AndroidHost.startHome();
        // The page's WebView is the first child of webview_container, and its bridge object is
        // fetched from the Robolectric shadow under the name "AndroidInterface"; getDeclaredMethod
        // plus setAccessible let the test call the method whatever its visibility.
        WebView webView = (WebView) ((ViewGroup) home.findViewById(R.id.webview_container)).getChildAt(0);
        Object page = shadowOf(webView).getJavascriptInterface("AndroidInterface");
        Method navigateToExplore = page.getClass().getDeclaredMethod("navigateToExplore");
        navigateToExplore.setAccessible(true);
        navigateToExplore.invoke(page);
        // Idling the main looper runs whatever the bridge call posted, so the started intent
        // exists before getNextStartedActivity reads it.
        ShadowLooper.idleMainLooper();
        // setup takes the activity through create, start and resume, so its views and fragments
        // exist for the click below.
        exploration = Robolectric.buildActivity(ExplorationActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        exploration.findViewById(R.id.mapButton).performClick();
        // The idle lets the fragment transaction and the map's asynchronous callbacks finish, so
        // mapFragment, its map and its symbol manager are ready when read.
        ShadowLooper.idleMainLooper();
        // The cast throws ClassCastException if the map page is any other fragment type, failing
        // every test at setup.
        map = (MapBoxExploreFragment) exploration.mapFragment;
    }

    /**
     * Returns the symbol manager's live annotation array, so size and contents follow every later
     * filter apply.
     */
    private LongSparseArray<Symbol> symbols() {
        return map.symbolManager.getAnnotations();
    }

    /**
     * A linear search comparing the "title" member of each symbol's JSON data; null means no drawn
     * tip has that title, which the filter test uses to prove a tip was dropped. A symbol without
     * title data makes it throw.
     */
    private Symbol symbol(String title) {
        for (int i = 0; i < symbols().size(); i++) {
            if (symbols().valueAt(i).getData().getAsJsonObject().get("title").getAsString().equals(title)) return symbols().valueAt(i);
        }
        return null;
    }

    /** The icon the map's symbol layer shows for the tip. */
    private String shownIcon(Symbol symbol) {
        // The symbol is projected to screen pixels and the rendered features in a 2x2 pixel box
        // around it are queried; the one whose numeric "id" equals the symbol id gives the icon
        // actually drawn, which can differ from getIconImage while a tip is selected. Null if
        // nothing with that id is rendered there.
        PointF at = map.mapboxMap.getProjection().toScreenLocation(symbol.getLatLng());
        for (Feature feature : map.mapboxMap.queryRenderedFeatures(new RectF(at.x - 1, at.y - 1, at.x + 1, at.y + 1))) {
            if (feature.hasProperty("id") && feature.getNumberProperty("id").longValue() == symbol.getId()) return feature.getStringProperty("icon-image");
        }
        return null;
    }

    /** A tap on the tip, with the map zoomed in on it. */
    private void tap(Symbol symbol) {
        // Zoom 17 spreads neighbouring tips apart so the click lands on this one alone;
        // performMapClick is true only when a listener consumed the click, so the assert proves a
        // symbol was hit.
        map.mapboxMap.setCameraPosition(new CameraPosition.Builder().target(symbol.getLatLng()).zoom(17).build());
        assertTrue(map.mapboxMap.performMapClick(symbol.getLatLng()));
    }

    /** Presses a button of the map page and returns the dialog it shows, once shown. */
    private Dialog press(int button) {
        // requireView throws if the fragment has no view; the idle processes the dialog's show,
        // and getLatestDialog returns the last dialog ever shown, so a button that shows nothing
        // returns an older one.
        map.requireView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the apply button of a filter dialog and checks the number of tips it announced. */
    private void apply(Dialog dialog, int count) {
        Button button = dialog.findViewById(R.id.button);
        // The button label is view_n_poi formatted with the count, and after the click the drawn
        // symbols must number the same, tying the dialog's announcement to the map.
        assertEquals(exploration.getString(R.string.view_n_poi, count), button.getText().toString());
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(count, symbols().size());
    }

    /** Slides the distance seek bar to a radius and lets it go. */
    private static void slide(Dialog dialog, int km) {
        SeekBar seek = dialog.findViewById(R.id.distance_seek);
        seek.setProgress(km);
        // setProgress alone does not reach onStopTrackingTouch, so the listener is invoked by hand
        // to run the release of the finger.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The size of the image the tip dialog shows once Picasso has delivered it (it batches its
     * results for 200 ms); until then the 64x64 placeholder shows.
     */
    private static String shownImage(Dialog dialog) throws InterruptedException {
        ImageView image = dialog.findViewById(R.id.image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Polls at most 50 rounds, each advancing the main looper by 100 ms and sleeping 20 ms of
        // real time for background loading, until the bitmap is as wide as the ImageView; if
        // nothing arrives it returns the placeholder's size. Example: a 64x40 image scaled to a
        // 272 px view gives 272x170, since 272 × 40 / 64 = 170.
        for (int i = 0; i < 50 && shown.getWidth() != image.getWidth(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        }
        return shown.getWidth() + "x" + shown.getHeight();
    }

    @Test
    public void drawsEveryTipByAreaAndOpensTheTappedOne() throws Exception {
        // the five Promoturismo points, the five tour tips with an area and the five path tips,
        // all in the camera's frame
        assertEquals(15, symbols().size());
        // Every symbol's screen point must lie within the map view's bounds, proving the starting
        // camera frames all fifteen tips.
        for (int i = 0; i < symbols().size(); i++) {
            PointF at = map.mapboxMap.getProjection().toScreenLocation(symbols().valueAt(i).getLatLng());
            assertTrue(at.x >= 0 && at.y >= 0 && at.x <= map.mapView.getWidth() && at.y <= map.mapView.getHeight());
        }
        // Icons follow the tip's category: a bed for the lodging, animals for the tour tip, a
        // plain circle background for a path tip.
        assertEquals("icon_bed", symbol("Agriturismo della foce").getIconImage());
        assertEquals("icon_animals", symbol("Uccelli di greto").getIconImage());
        assertEquals("circle_poi_background_normal", symbol(exploration.getString(R.string.path5_name)).getIconImage());

        Symbol osteria = symbol("Osteria al Ponte");
        tap(osteria);
        View preview = map.requireView().findViewById(R.id.selected_tipLL);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals("Osteria al Ponte", ((TextView) preview.findViewById(R.id.title)).getText().toString());
        assertEquals(exploration.getString(R.string.enogastronomia), ((TextView) preview.findViewById(R.id.text)).getText().toString());
        // Selection swaps the rendered icon to its _active variant; closing the dialog below
        // brings back plain icon_food.
        assertEquals("icon_food_active", shownIcon(osteria));

        // its dialog (the image loads once shown): text, Promoturismo block, directions
        Dialog dialog = press(R.id.show_button);
        assertEquals("Osteria al Ponte", text(dialog, R.id.title));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.promoturismo_content).getVisibility());
        WebView text = (WebView) ((ViewGroup) dialog.findViewById(R.id.webview_container)).getChildAt(0);
        // The description is handed to the dialog's WebView with loadDataWithBaseURL, so the check
        // reads the last data loaded there.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("trota, frico"));
        // the point's 64x40 image from the stand-in, at the dialog's width
        assertEquals("272x170", shownImage(dialog));
        dialog.findViewById(R.id.navigation_button).performClick();
        assertEquals(OSTERIA_DIRECTIONS, shadowOf(exploration).getNextStartedActivity().getData().toString());
        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("icon_food", shownIcon(osteria));

        // the preview stays: opened again after the selection is gone, its tip still navigates
        press(R.id.show_button).findViewById(R.id.navigation_button).performClick();
        assertEquals(OSTERIA_DIRECTIONS, shadowOf(exploration).getNextStartedActivity().getData().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // a tour tip has no Promoturismo block; a tap off the tips hides the preview
        tap(symbol("Uccelli di greto"));
        dialog = press(R.id.show_button);
        assertEquals("Uccelli di greto", text(dialog, R.id.title));
        assertEquals(View.GONE, dialog.findViewById(R.id.promoturismo_content).getVisibility());
        // the tour tip's square image from the stand-in's tours folder
        assertEquals("272x272", shownImage(dialog));
        dialog.dismiss();
        // A click where no tip is drawn returns false, as nothing consumed it, and it hides the
        // preview panel.
        assertFalse(map.mapboxMap.performMapClick(new LatLng(45.99, 13.7)));
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void aPromoturismoPointMeasuresTheUsersDistanceFromItsCoords() {
        // as the Promoturismo service gives it: coords [latitude, longitude]
        PromoturismoTip osteria = new Gson().fromJson("{\"title\":\"Osteria al Ponte\",\"coords\":[45.9518,13.609]}", PromoturismoTip.class);
        Location user = new Location("");
        user.setLatitude(45.9518);
        user.setLongitude(13.619);
        float distance = osteria.distanceTo(user);
        assertEquals(user.distanceTo(osteria.getLocation()), distance, 0.01);
    }

    @Test
    public void distanceAndAreaFiltersNarrowTheTipsAroundTheUser() {
        // without a fix no tip is dropped for distance
        assertEquals(15, map.getFilteredTips(map.filterAreas, 5).size());

        AndroidHost.feedLocation(45.9518, 13.609);
        // recenter brings the camera back to the user
        map.mapboxMap.setCameraPosition(new CameraPosition.Builder().target(new LatLng(45.75, 13.49)).build());
        map.requireView().findViewById(R.id.center_button).performClick();
        // The camera is first moved elsewhere so the centre button has to bring the target back to
        // the fed latitude, within 1e-6.
        assertEquals(45.9518, map.mapboxMap.getCameraPosition().target.getLatitude(), 1e-6);

        // the seek bar starts at its end (no limit); 5 km keep three Promoturismo points, four
        // tour tips and three path tips
        Dialog dialog = press(R.id.distance_button);
        // Progress 50 is the bar's no-limit end, matching the unfiltered fifteen tips.
        assertEquals(50, ((SeekBar) dialog.findViewById(R.id.distance_seek)).getProgress());
        slide(dialog, 5);
        assertEquals("5km", text(dialog, R.id.distance_selected));
        // Five of the fifteen tips lie farther than 5 km, leaving 10.
        apply(dialog, 10);
        assertNull(symbol("Museo del fronte"));

        // an area chip toggled off drops its area's tips
        dialog = press(R.id.areas_button);
        RecyclerView chips = dialog.findViewById(R.id.recycler_view);
        assertEquals(9, chips.getAdapter().getItemCount());
        View food = chips.getChildAt(0);
        assertEquals(exploration.getString(R.string.enogastronomia), ((TextView) food.findViewById(R.id.category_name)).getText().toString());
        food.performClick();
        // An alpha of 0.3 marks a chip toggled off.
        assertEquals(0.3f, food.getAlpha(), 1e-6);
        // Two of the ten tips within 5 km belong to the first area, so 10 − 2 = 8 remain.
        apply(dialog, 8);
        assertNull(symbol("Osteria al Ponte"));

        // toggles left without the button change nothing; no limit brings the far tips back
        dialog = press(R.id.areas_button);
        ((RecyclerView) dialog.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // cancel leaves without applying, so the second toggle is discarded and the first area
        // stays off.
        dialog.cancel();
        dialog = press(R.id.distance_button);
        // The distance dialog reopens on the 5 km last applied.
        assertEquals(5, ((SeekBar) dialog.findViewById(R.id.distance_seek)).getProgress());
        slide(dialog, 50);
        // With no limit the far tips return but the first area is still off: 15 − 2 = 13.
        apply(dialog, 13);
    }
}
