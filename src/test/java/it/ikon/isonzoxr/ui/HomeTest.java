/*
 * Exercises HomeActivity through the JavaScript bridge its WebView exposes as AndroidInterface,
 * while ShadowPageWebView records the events the activity sends back to the page. Each test calls
 * startHome, then calls bridge methods or clicks native views. It idles the main looper so posted
 * UI work runs, and runs the started services through AndroidHost so syncs and downloads complete
 * within the test. pointBackendAt changes the backend in both the system properties and the
 * ClientData singleton, so a test can make a step fail and then recover against the working
 * backend. The dialog helpers read the most recent dialog, so each check must directly follow the
 * action that showed it.
 */
package it.ikon.isonzoxr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.Tip;
import it.ikon.isonzoxr.service.PromoturismoDataManager;
import support.AndroidHost;
import support.ShadowPageWebView;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.unityplugin.config.UrlConfiguration;
import world.juicy.virtours.unityplugin.service.ClientData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class HomeTest {

    /**
     * A backend address that the tests expect sync, tip and download requests to fail against, as
     * the error dialogs asserted below show.
     */
    private static final String DEAD_BACKEND = "http://127.0.0.1:9";

    /**
     * Cast so the tests can read paths, intros and the selected path directly from the
     * application.
     */
    private final IsonzoXRApplication app = (IsonzoXRApplication) RuntimeEnvironment.getApplication();
    private HomeActivity home;
    private HomeActivity.CustomJavascriptInterface page;

    private void startHome() throws Exception {
        home = AndroidHost.startHome();
        WebView webView = (WebView) ((ViewGroup) home.findViewById(R.id.webview_container)).getChildAt(0);
        // The bridge is fetched from the shadow by the name it was registered under. Its methods
        // stand in for the calls the page's script would make.
        page = (HomeActivity.CustomJavascriptInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    private static void pointBackendAt(String base) {
        // The plug-in base URL and the Promoturismo URL, which gets /AppXR/ appended, are set
        // together. ClientData is then given a configuration created from the PROD profile after
        // the properties change.
        System.setProperty(UrlConfiguration.BASE_URL_PROPERTY, base);
        System.setProperty("promoturismo.base_url", base + "/AppXR/");
        ClientData.getInstance(RuntimeEnvironment.getApplication()).setUrlConfiguration(UrlConfiguration.createConfiguration("PROD"));
    }

    private static Dialog shownDialog() {
        // Idles the looper first, so that a dialog posted by the last action is shown. Only the
        // latest dialog is checked, so an older one still open is not seen.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Returns the detail of the most recent page event of that name. It fails with the event name
     * as the message when no such event was sent.
     */
    private Object lastDetail(String event) throws Exception {
        List<Object> details = ShadowPageWebView.details(event);
        assertFalse(event, details.isEmpty());
        return details.get(details.size() - 1);
    }

    private String openedUri() {
        // Consumes the next started intent, so each call checks exactly one opened link.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().toString();
    }

    /**
     * Opens the native download panel for a path index, presses download and runs the download
     * service to its end.
     */
    private void downloadPath(int index) throws Exception {
        page.showDownloadView(index);
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.download_button).performClick();
        AndroidHost.runStartedServices();
    }

    @Test
    public void syncFailureOffersARetryThenCachedDataIsReused() throws Exception {
        // Against the dead backend the start-up sync fails, paths stays null and the retry dialog
        // appears.
        pointBackendAt(DEAD_BACKEND);
        startHome();
        assertNull(app.paths);
        Dialog retry = shownDialog();
        assertEquals(home.getString(R.string.error_updating_data), text(retry, R.id.message));

        // a backend that refuses the data token (as the stand-in does when the device clock is off)
        HttpServer refusing = AndroidHost.refusingBackend();
        try {
            pointBackendAt("http://127.0.0.1:" + refusing.getAddress().getPort());
            retry.findViewById(R.id.positive_button).performClick();
            AndroidHost.runStartedServices();
        } finally {
            // The server is stopped in finally, so it is released even if the retry step throws.
            refusing.stop(0);
        }
        assertNull(app.paths);
        retry = shownDialog();
        assertEquals(home.getString(R.string.error_updating_data), text(retry, R.id.message));

        pointBackendAt(AndroidHost.backendUrl());
        retry.findViewById(R.id.positive_button).performClick();
        AndroidHost.runStartedServices();
        // The sync result can take several looper turns to arrive, so the loop idles up to 100
        // times until paths is set.
        for (int i = 0; i < 100 && app.paths == null; i++) ShadowLooper.idleMainLooper();
        // The sample data has five paths and five intros, and both lists must be filled by the
        // same sync.
        assertEquals(5, app.paths.size());
        assertEquals(5, app.intros.size());

        // Within 24 h a new start reuses the synced file: no sync service is started.
        startHome();
        // peek leaves the service queue untouched. Null means this start began no service at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(5, app.paths.size());
    }

    @Test
    public void promoturismoTipsAreFetchedThenServedFromTheCache() throws Exception {
        startHome();
        List<Tip> tips = PromoturismoDataManager.getTips();
        long promo = tips.stream().filter(tip -> tip instanceof it.ikon.isonzoxr.models.PromoturismoTip).count();
        // The number of Promoturismo tips must equal the number of entries in the JSON file the
        // backend serves, and other tips must be present besides them.
        assertEquals(new JSONArray(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/promoturismo.json")))).length(), promo);
        assertTrue(tips.size() > promo);

        // Later in the same day, with the server gone, the cached points are used.
        AndroidHost.reset();
        pointBackendAt(DEAD_BACKEND);
        Activity activity = home;
        // A one-element array lets the anonymous callback hand back its list. Reading it right
        // after the call requires the callback to run before updatePromoturismoTips returns.
        final List<?>[] result = new List<?>[1];
        PromoturismoDataManager.updatePromoturismoTips(activity, false, new it.ikon.isonzoxr.service.PromoturismoServiceCallback<List<Tip>>() {
            @Override public void onSuccess(List<Tip> loaded) { result[0] = loaded; }
            // A failure is ignored, which leaves result[0] null, so the assertion below then
            // throws.
            @Override public void onFailure(Throwable t) { }
        });
        assertEquals(promo, result[0].stream().filter(tip -> tip instanceof it.ikon.isonzoxr.models.PromoturismoTip).count());
    }

    @Test
    public void downloadPanelDownloadsAndDeletesAPathsContent() throws Exception {
        startHome();
        page.showDownloadView(1);
        ShadowLooper.idleMainLooper();
        Path sasaki = app.getSelectedPath();
        Button download = home.findViewById(R.id.download_button);
        // The label formats the path's estimated size plus " Mb" into download_mb.
        assertEquals(home.getString(R.string.download_mb, sasaki.getEstimatedSize() + " Mb"), download.getText().toString());

        // No room on the device: the free-space dialog, and nothing is downloaded.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        // With 100 blocks and none available, the click must stop at the storage check and start
        // no download.
        download.performClick();
        assertEquals(home.getString(R.string.error_no_storage_space_text), text(shownDialog(), R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(sasaki.isDownloading());

        // The server gone: the error dialog, and the button offers a retry.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        pointBackendAt(DEAD_BACKEND);
        download.performClick();
        // isDownloading turns true when the button is clicked, before the service has run, and the
        // progress view shows at the same moment.
        assertTrue(sasaki.isDownloading());
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.progress_view).getVisibility());
        AndroidHost.runStartedServices();
        assertEquals(home.getString(R.string.error_during_download), text(shownDialog(), R.id.message));
        assertTrue(sasaki.isFailed());
        // After a failure the path is marked failed and the same button offers a retry, which the
        // next click uses.
        assertEquals(home.getString(R.string.retry), download.getText().toString());

        pointBackendAt(AndroidHost.backendUrl());
        download.performClick();
        AndroidHost.runStartedServices();
        assertTrue(sasaki.isDownloaded());
        assertTrue(home.findViewById(R.id.check_download).isEnabled());
        // Downloaded files go under the group_0 data root, in a folder per tour id.
        File pano = new File(new FileUtils(app, "group_0").getDataRootDirectory(), "tours/sasaki-belvedere/sasaki-belvedere_pano.png");
        assertTrue(pano.exists());

        home.findViewById(R.id.deleteTour).performClick();
        AndroidHost.runStartedServices();
        assertFalse(pano.exists());
        // Deleting removes the panorama but keeps the thumbnail in the same folder.
        assertTrue(new File(pano.getParentFile(), "sasaki-belvedere_thumb.png").exists());
        assertFalse(app.getSelectedPath().isDownloaded());
    }

    @Test
    public void mapsAndLinksOpenInTheirApps() throws Exception {
        startHome();
        page.openMaps("b");
        // openMaps passes b on as dirflg=b but turns walk into dirflg=d, as the two URIs show.
        // Both point at the same destination.
        assertEquals("https://www.google.com/maps?daddr=45.9608163,13.4741064&dirflg=b", openedUri());
        page.openMaps("walk");
        assertEquals("https://www.google.com/maps?daddr=45.9608163,13.4741064&dirflg=d", openedUri());
        page.openAirportMaps();
        assertEquals("https://maps.google.com/maps?daddr=45.9608163,13.4741064&saddr=45.8214306,13.4873474", openedUri());
        // openUrl receives a percent-encoded URL and opens it decoded.
        page.openUrl("https%3A%2F%2Fwww.turismofvg.it%2F%3Fp%3D1");
        assertEquals("https://www.turismofvg.it/?p=1", openedUri());

        // The starting point of a GPS path: its next POI to unlock.
        page.showDownloadView(1);
        ShadowLooper.idleMainLooper();
        // For the selected GPS path this button targets the coordinates of its first POI through
        // the maps app package.
        home.findViewById(R.id.starting_poi_button).performClick();
        Intent directions = shadowOf(home).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        assertEquals("http://maps.google.com/maps?daddr=45.9562,13.6081", directions.getData().toString());
    }

    @Test
    public void aGpsPathStartsAfterTheHeadphonesDialogAndReportsItsCompletion() throws Exception {
        startHome();
        downloadPath(1);
        Button start = home.findViewById(R.id.start_button);
        // Start stays disabled until a location fix arrives. Feeding the first POI's coordinates
        // enables it.
        assertFalse(start.isEnabled());
        AndroidHost.feedLocation(45.95620, 13.60810);
        assertTrue(start.isEnabled());
        assertEquals(home.getString(R.string.start_experience), start.getText().toString());

        start.performClick();
        Dialog headphones = shownDialog();
        assertEquals(home.getString(R.string.use_headphones), text(headphones, R.id.title));
        // No activity starts before the headphones dialog has been confirmed.
        assertNull(shadowOf(home).peekNextStartedActivity());
        headphones.findViewById(R.id.button).performClick();
        // Navigation is started for a result, so its completion can be delivered back with
        // receiveResult.
        Intent navigation = shadowOf(home).getNextStartedActivityForResult().intent;
        assertTrue(navigation.getBooleanExtra("IS_NAVIGATION", false));
        assertEquals(0, navigation.getIntExtra("PARAMETER_POI_START_INDEX", -1));

        // Back from a completed path: the page switches to the achievements.
        shadowOf(home).receiveResult(navigation, Activity.RESULT_OK, new Intent().putExtra("COMPLETED_KEY_EXTRA", true));
        // A result with COMPLETED_KEY_EXTRA true makes the page switch to GAMIFICATION mode and
        // hides the download panel.
        ShadowLooper.idleMainLooper();
        assertEquals("GAMIFICATION", ((JSONObject) lastDetail("on_resume_event")).getString("mode"));
        assertEquals(android.view.View.GONE, home.findViewById(R.id.download_view).getVisibility());

        // Once started, a circular path continues, restarts or is viewed.
        IsonzoXRApplication.getStorageData().unlockTour("sasaki-start");
        page.showDownloadView(1);
        ShadowLooper.idleMainLooper();
        // Once a POI of the path is unlocked, the start button reads continue_experience.
        assertEquals(home.getString(R.string.continue_experience), start.getText().toString());
        home.findViewById(R.id.view_button).performClick();
        // The default of true makes a missing extra fail, so view_button must open the screen with
        // IS_NAVIGATION false.
        assertFalse(shadowOf(home).getNextStartedActivity().getBooleanExtra("IS_NAVIGATION", true));
        home.findViewById(R.id.restart_button).performClick();
        // Restart asks for confirmation first. Confirming clears the unlocked POI, then the
        // headphones dialog comes up again before navigation starts at index 0.
        shownDialog().findViewById(R.id.positive_button).performClick();
        assertFalse(IsonzoXRApplication.getStorageData().isTourUnlocked("sasaki-start"));
        shownDialog().findViewById(R.id.button).performClick();
        assertEquals(0, shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("PARAMETER_POI_START_INDEX", -1));
    }

    @Test
    public void pathsOverviewChoiceComesBackToThePage() throws Exception {
        startHome();
        page.openPathsOverview(1);
        ShadowLooper.idleMainLooper();
        Intent overview = shadowOf(home).getNextStartedActivityForResult().intent;
        // The chosen path index, 3, must reach the page in a DETAIL resume event.
        shadowOf(home).receiveResult(overview, Activity.RESULT_OK, new Intent().putExtra("SELECTED_PATH_KEY_EXTRA", 3));
        ShadowLooper.idleMainLooper();
        JSONObject resumed = (JSONObject) lastDetail("on_resume_event");
        assertEquals("DETAIL", resumed.getString("mode"));
        assertEquals(3, resumed.getInt("index"));

        int events = ShadowPageWebView.details("on_resume_event").size();
        // A result without SELECTED_PATH_KEY_EXTRA sends the page no resume event, so the count
        // stays the same before and after.
        shadowOf(home).receiveResult(overview, Activity.RESULT_OK, new Intent());
        assertEquals(events, ShadowPageWebView.details("on_resume_event").size());
    }

    @Test
    public void introsAreCheckedDownloadedAndPlayed() throws Exception {
        startHome();
        page.checkIntroData(2);
        ShadowLooper.idleMainLooper();
        // Before any download, the check for intro 2 reports that an update is needed. After
        // downloading it reports none.
        assertTrue(((JSONObject) lastDetail("check_intro_data_event")).getBoolean("updateNeeded"));

        page.downloadIntroData(2);
        AndroidHost.runStartedServices();
        // Progress events must have reached the page during the download, before the completion
        // event.
        assertFalse(ShadowPageWebView.details("intro_download_update_event").isEmpty());
        JSONObject completed = (JSONObject) lastDetail("intro_download_completed_event");
        assertEquals(2, completed.getInt("index"));
        assertTrue(completed.getBoolean("success"));
        page.checkIntroData(2);
        ShadowLooper.idleMainLooper();
        assertFalse(((JSONObject) lastDetail("check_intro_data_event")).getBoolean("updateNeeded"));

        page.playIntro(2);
        Dialog prompt = shownDialog();
        assertEquals(home.getString(R.string.start_pv), text(prompt, R.id.title));
        prompt.findViewById(R.id.button).performClick();
        Intent unity = shadowOf(home).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), unity.getComponent().getClassName());
        // Playing the intro writes its tour id into the package's v2 player prefs file, which is
        // where UnityActivity reads it.
        assertEquals("intro-03", app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).getString("tourId", null));
    }

    @Test
    public void pageDataBackAndClose() throws Exception {
        startHome();
        page.showDownloadView(4);
        page.getLastSelectedPath();
        page.getSelectedPathIndex();
        page.getCompletionPercentages();
        page.getAchievements();
        ShadowLooper.idleMainLooper();
        // The last selected path comes back as a bare number, while the selected index comes
        // wrapped in an object.
        assertEquals(4, lastDetail("get_last_selected_path_event"));
        assertEquals(4, ((JSONObject) lastDetail("get_selected_path_index_event")).getInt("index"));
        JSONArray completion = (JSONArray) lastDetail("get_completion_percentages_event");
        // The completion array has one entry per path, so five. On a fresh start the first path is
        // not completed.
        assertEquals(5, completion.length());
        assertFalse(completion.getJSONObject(0).getBoolean("completed"));
        JSONObject achievements = (JSONObject) lastDetail("get_achievements_event");
        assertTrue(achievements.getInt("total") > 0);
        // A positive total with no achievements earned, since nothing has been completed yet.
        assertEquals(0, achievements.getJSONArray("achievements").length());

        // Back is forwarded to the page as one back event and does not finish the activity. Only
        // closeApp from the page finishes it.
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowPageWebView.details("back").size());
        assertFalse(home.isFinishing());
        page.closeApp();
        assertTrue(home.isFinishing());
    }
}
