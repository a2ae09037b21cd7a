/*
 * Drives the home screen: a bundled HTML page in a WebView renders the main interface and talks to
 * the activity through a JavaScript bridge, while native views form a per-path panel for
 * downloading content, reaching the starting point and starting or restarting an experience. On
 * first resume a TourManager sync runs; when it succeeds the intro and path lists are built,
 * shared on the application object, and a tips update follows before the loading overlay is
 * hidden. updateDownloadView recomputes the whole panel from the selected path, its download state
 * and the current location, and is called again after location fixes, blob checks, download events
 * and user actions. Native-to-page messages go through emitJavascriptEvent as DOM CustomEvents,
 * and results from the map and player screens are turned back into such events.
 */
package it.ikon.isonzoxr.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.ikon.isonzoxr.BaseActivity;
import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.Tip;
import it.ikon.isonzoxr.models.TourWrapper;
import it.ikon.isonzoxr.service.PromoturismoDataManager;
import it.ikon.isonzoxr.service.PromoturismoServiceCallback;
import it.ikon.isonzoxr.ui.CustomComponents.CheckView;
import it.ikon.isonzoxr.ui.CustomComponents.CustomDialog;
import it.ikon.isonzoxr.ui.CustomComponents.CustomRoundedButton;
import it.ikon.isonzoxr.utils.CustomWebChromeClient;
import it.ikon.isonzoxr.utils.Intro;
import it.ikon.isonzoxr.utils.TourManager;
import it.ikon.isonzoxr.utils.UnityUtilities;
import it.ikon.isonzoxr.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import world.juicy.virtours.sync.model.core.tour.Tour;

/**
 * Acts as the click handler for the panel buttons and as the blob download listener of each Path
 * built in createRoutes, so download callbacks from all paths arrive here.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, Path.TourBlobDownloadListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Null until a tour sync succeeds; createRoutes then fills it with one entry per path index
     * that could be built, and the same list object is stored on the application.
     */
    List<Path> paths;

    /**
     * Built alongside paths by createIntros and indexed by the same index the page passes to the
     * intro bridge methods.
     */
    List<Intro> intros;

    /**
     * Reused by the sync-failure retry dialog, which calls syncToursData on it again with its
     * listener already attached.
     */
    TourManager tourManager;

    /**
     * The whole download panel, shown by the page through showDownloadView and hidden through
     * hideDownloadView or after a completed navigation.
     */
    FrameLayout downloadView;
    FrameLayout downloadButtonContainer;
    LinearLayout expandedDownloadView;

    TextView mainTitle;
    TextView mainText;
    TextView downloadTitle;
    TextView downloadText;
    TextView isonzoTitle;

    TextView startingPoiTitle;

    TextView deleteTour;

    RelativeLayout downloadBg;
    RelativeLayout isonzoBg;
    RelativeLayout gotoStartingPoiBg;

    CustomRoundedButton restartButton;
    CustomRoundedButton startButton;
    CustomRoundedButton viewButton;

    CheckView downloadCheck;
    CheckView isonzoCheck;
    CheckView startingPoiCheck;

    ImageView rocket;

    CustomRoundedButton downloadButton;
    CustomRoundedButton isonzoButton;
    CustomRoundedButton gotoStartingPoiButton;

    /**
     * Created in code by initWebview rather than inflated from the layout, then added to the
     * webview_container view.
     */
    WebView webView;

    ProgressBar progressBar;
    FrameLayout progressView;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Written only by the location callback registered in onResume, so it stays null until the
     * first fix arrives and keeps its last value while the activity is paused.
     */
    Location lastKnownLocation;
    /**
     * Index of the starting tour nearest the user, recomputed by every updateDownloadView and
     * passed to the player when Start is pressed on a non-linear path; -1 before the first
     * computation.
     */
    int poiIndexToStartNavigation = -1;

    /**
     * The two request codes let onActivityResult tell a finished navigation session apart from a
     * return from the paths overview map.
     */
    private final int NAVIGATION_REQUEST_CODE = 1;
    private final int MAP_OVERVIEW_REQUEST_CODE = 2;

    /**
     * Integer average of points per achievement across all paths, sent to the page by
     * getAchievements.
     */
    private int totalAchievementPoints = 0;

    /**
     * Binds the native panel, builds the WebView and prepares analytics; data loading waits for
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        bindSubviews();

        initWebview();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // paths is only set after a successful sync, so base data loads once per activity instance;
        // a resume while that sync runs, or after it failed, starts no second one.
        if (paths == null && tourManager == null) {
            loadBaseData();
        }

        ((IsonzoXRApplication)getApplication()).locationManager.setOnLocationUpdated(location -> {
            // Each fix is kept for the proximity checks and the panel is recomputed against it.
            lastKnownLocation = location;
            updateDownloadView();
        });

        // Redraws at once so the panel reflects changes made while another screen was on top,
        // without waiting for a location fix.
        updateDownloadView();
    }

    /**
     * Clears the location callback so fixes received while the activity is not in front no longer
     * reach its fields or views.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((IsonzoXRApplication)getApplication()).locationManager.setOnLocationUpdated(null);
    }

    /**
     * The system back action is handed to the page as a back event instead of finishing the
     * activity; the page can still close the screen through closeApp.
     */
    @Override
    public void onBackPressed() {
        emitJavascriptEvent("back", "{}");
    }

    /**
     * Looks up every panel view once; the download button gets no click listener here because
     * updateDownloadView attaches it only once a size estimate is known.
     */
    private void bindSubviews() {
        downloadView = findViewById(R.id.download_view);
        downloadButtonContainer = findViewById(R.id.download_b_container);
        expandedDownloadView = findViewById(R.id.expanded_filter_view);
        findViewById(R.id.expand_filter).setOnClickListener(this);

        rocket = findViewById(R.id.rocket_iv);

        downloadCheck = findViewById(R.id.check_download);
        isonzoCheck = findViewById(R.id.check_isonzo);
        startingPoiCheck = findViewById(R.id.check_starting_poi);

        downloadButton = findViewById(R.id.download_button);
        isonzoButton = findViewById(R.id.isonzo_button);
        gotoStartingPoiButton = findViewById(R.id.starting_poi_button);

        startButton = findViewById(R.id.start_button);
        restartButton = findViewById(R.id.restart_button);
        viewButton = findViewById(R.id.view_button);

        mainTitle = findViewById(R.id.main_title_tv);
        mainText = findViewById(R.id.main_text_tv);
        downloadTitle = findViewById(R.id.download_title_tv);
        downloadText = findViewById(R.id.download_text_tv);
        isonzoTitle = findViewById(R.id.isonzo_title);
        startingPoiTitle = findViewById(R.id.stating_poi_title);

        deleteTour = findViewById(R.id.deleteTour);

        downloadBg = findViewById(R.id.filter_bg_path1);
        isonzoBg = findViewById(R.id.isonzo_bg);
        gotoStartingPoiBg = findViewById(R.id.stating_poi_bg);

        progressBar = findViewById(R.id.progress_bar);
        progressView = findViewById(R.id.progress_view);

        gotoStartingPoiButton.setOnClickListener(this);
        isonzoButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
        viewButton.setOnClickListener(this);

        deleteTour.setOnClickListener(this);
    }

    /**
     * Shows the overlay, replaces tourManager with a new instance and starts a sync whose result
     * goes to manageTourdataSync; deleteTour also calls it to rebuild everything after removing
     * content.
     */
    private void loadBaseData() {
        showLoading();

        tourManager = new TourManager(this);

        tourManager.setTourDataSyncListener(new TourManager.TourDataSyncListener() {
            @Override
            public void onTourDataSynced(boolean success) {
                manageTourdataSync(success);
            }
        });

        tourManager.syncToursData();
    }

    /**
     * On success builds intros and paths and then refreshes tips, hiding the overlay only once the
     * tips call reports back; on failure it shows a retry dialog that is not cancelable.
     */
    final void manageTourdataSync(boolean success) {
        if (success) {

            createIntros();

            createRoutes();

            PromoturismoDataManager.updatePromoturismoTips(this, false, new PromoturismoServiceCallback<List<Tip>>() {
                @Override
                public void onSuccess(List<Tip> result) {
                    // Views are only touched from the UI thread, so each tips callback posts its
                    // work there.
                    runOnUiThread(() ->
                        hideLoading()
                    );
                }

                @Override
                public void onFailure(Throwable t) {
                    runOnUiThread(() -> {
                        hideLoading();

                        CustomDialog customDialog = new CustomDialog(HomeActivity.this, R.string.error, R.string.error_updating_data, null);
                        customDialog.setPositiveButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retry reruns the whole success branch with the captured flag, so
                                // intros and paths are rebuilt before tips are requested again.
                                manageTourdataSync(success);
                                showLoading();

                                customDialog.dismiss();
                            }
                        });
                        customDialog.setCancelable(false);
                        customDialog.setDialogTint(R.color.exploration);
                        customDialog.setPositiveButtonText(getString(R.string.retry));
                        customDialog.show();
                    });
                }
            });
        }
        else {
            hideLoading();

            CustomDialog customDialog = new CustomDialog(this, R.string.error, R.string.error_updating_data, null);
            customDialog.setPositiveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry reuses the existing TourManager, whose listener routes the new result
                    // back into this method.
                    tourManager.syncToursData();
                    showLoading();

                    customDialog.dismiss();
                }
            });
            customDialog.setCancelable(false);
            customDialog.setDialogTint(R.color.exploration);
            customDialog.setPositiveButtonText(getString(R.string.retry));
            customDialog.show();
        }
    }

    /**
     * Creates one Intro per index below Utils.pathsSize; an index whose construction throws is
     * logged and skipped, so later entries shift down and the list can be shorter than pathsSize.
     */
    private void createIntros() {
        // The list is published on the application before it is filled, so the application holds
        // the same object that the loop fills.
        intros = new ArrayList<>();
        ((IsonzoXRApplication)getApplication()).intros = intros;

        for (int i=0; i < Utils.pathsSize; i++) {
            try {
                Intro intro = new Intro(this, i);
                intros.add(intro);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Builds the paths, attaches their listeners, starts their local data checks and then totals
     * the achievement points.
     */
    private void createRoutes() {
        paths = new ArrayList<>();
        ((IsonzoXRApplication)getApplication()).paths = paths;

        for (int i=0; i < Utils.pathsSize; i++) {
            try {
                Path path = new Path(this, i);
                paths.add(path);
                // Every blob check result triggers a full panel recompute; the flag it carries is
                // not read, since updateDownloadView asks the path itself.
                path.setTourBlobCheckListener(new Path.TourBlobCheckListener() {
                    @Override
                    public void OnBlobDataChecked(boolean updateToBeDownloaded) {
                        updateDownloadView();
                    }
                });

                path.setTourBlobDownloadListener(this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Checks start in a second pass, only after every path is in the list with its listeners
        // attached; each get sits in a try, so an index missing after a failed construction is
        // logged like any other error.
        for (int i=0; i < Utils.pathsSize; i++) {
            try {
                paths.get(i).checkDownloadedData();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        computeTotalAchievementPoints();
    }

    /**
     * Sums getTotalPoints over all paths and divides by Utils.achievementsSize with integer
     * division, dropping the remainder; totals of 100, 90 and 60 with an achievementsSize of 3
     * give 250 / 3 = 83.
     */
    public void computeTotalAchievementPoints() {
        int totalPoints = 0;
        for (Path path : paths) {
            totalPoints += path.getTotalPoints();
        }

        totalAchievementPoints = totalPoints / Utils.achievementsSize;
    }

    /**
     * Configures a JavaScript-enabled WebView for the bundled home page, exposes the bridge under
     * the name AndroidInterface and loads the page from the app assets.
     */
    private void initWebview() {
        webView = new WebView(this);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());

        webView.setWebChromeClient(new CustomWebChromeClient(this));

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowContentAccess(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        FrameLayout webviewContainer = findViewById(R.id.webview_container);
        webviewContainer.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The bridge is registered before loadUrl, so the page script finds
        // window.AndroidInterface from its first run.
        webView.addJavascriptInterface(new CustomJavascriptInterface(), "AndroidInterface");

        webView.loadUrl("file:///android_asset/home/index.html");
    }

    /**
     * Recomputes the panel from scratch for the application's selected path; it has no effect
     * until paths has been built and is non-empty, so calls from onResume or location fixes before
     * the first sync change nothing.
     */
    private void updateDownloadView() {
        if (paths != null && !paths.isEmpty()) {
            Path path = ((IsonzoXRApplication)getApplication()).getSelectedPath();

            // Grey marks an unfinished step and the path's light color a finished one, while the
            // path's main color tints the checks, buttons, rocket and progress bar.
            ColorStateList bgColor = ContextCompat.getColorStateList(this, R.color.background_light_grey);
            ColorStateList lineColor = ContextCompat.getColorStateList(this, path.getColorID());
            ColorStateList lightColor = ContextCompat.getColorStateList(this, path.getColorLightColorID());

            rocket.setBackgroundTintList(lineColor);

            downloadCheck.setTintColor(path.getColorID());
            isonzoCheck.setTintColor(path.getColorID());
            startingPoiCheck.setTintColor(path.getColorID());

            downloadButton.setTintColor(path.getColorID());
            isonzoButton.setTintColor(path.getColorID());
            gotoStartingPoiButton.setTintColor(path.getColorID());

            startButton.setTintColor(path.getColorID());
            restartButton.setTintColor(path.getColorID());
            viewButton.setTintColor(path.getColorID());

            progressBar.setBackgroundTintList(lineColor);

            boolean isDownloaded = path.isDownloaded();
            boolean isStarted = path.isStarted();

            // A downloaded path hides the download controls and shows the delete link instead;
            // progressView is hidden here and shown again below only while a download runs.
            downloadButtonContainer.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);

            downloadBg.setBackgroundTintList(isDownloaded ? lightColor : bgColor);
            downloadCheck.setEnabled(isDownloaded);
            downloadTitle.setText(isDownloaded ? R.string.download_content_title_downloaded : R.string.download_content_title);
            deleteTour.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
            downloadText.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
            downloadButton.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
            progressView.setVisibility(View.GONE);

            if (!isDownloaded) {
                // An estimated size of -1 means unknown and the button text gets ".." in place of
                // a size; for a size of 120 it gets "120 Mb".
                downloadButton.setText(getString(R.string.download_mb, path.getEstimatedSize() != -1 ? path.getEstimatedSize() + " Mb" : ".."));
                progressBar.setProgress(0);

                // The click listener is attached only once a size is known, and is removed again
                // while a download is running so a tap then does nothing.
                if (path.getEstimatedSize() != -1) {
                    downloadButton.setOnClickListener(this);
                }

                if (path.isDownloading()) {
                    downloadButton.setOnClickListener(null);
                    progressView.setVisibility(View.VISIBLE);
                    progressBar.setProgress(path.getPercentage());
                }

                // A failed download keeps the button visible but relabels it Retry; tapping it
                // goes through the same download branch of onClick.
                if (path.isFailed()) {
                    downloadButton.setText(R.string.retry);
                }
            }

            // Start readiness combines two sources: Utils.isPathStartable uses the location
            // manager's last known location, while the nearest-start and next-to-unlock checks use
            // the fix kept in lastKnownLocation.
            Location location = ((IsonzoXRApplication)getApplication()).locationManager.getLastKnownLocation();
            boolean isAtStartingPoi = Utils.isPathStartable(((IsonzoXRApplication)this.getApplication()).selectedPathIndex, location);
            boolean isUnlocked = path.isCompleted();

            // A starting point counts as close when within 100.0 of the fix, the same threshold
            // used for the next tour to unlock; either a close start or isPathStartable is enough
            // for Start.
            TourWrapper closestStartingPoi = path.getClosestStartingPoint(lastKnownLocation, 100.0);
            boolean isClosestToStartingPoi = closestStartingPoi != null || isAtStartingPoi;
            boolean isNextToUnlock = false;

            // Without a fix isNextToUnlock stays false, so the starting-point step shows as
            // unfinished with its navigation button visible.
            if (lastKnownLocation != null) {
                TourWrapper nextToUnlock = path.tourNextToUnlock();
                if (nextToUnlock != null) {
                    isNextToUnlock = nextToUnlock.distanceTo(lastKnownLocation) < 100.0;
                }
            }

            // Stored for the Start button so the player opens at the nearest starting tour; it is
            // overwritten on every recompute.
            poiIndexToStartNavigation = path.getTourIndex(closestStartingPoi);

            // The isonzo step is always hidden here and the starting-point step always shown.
            isonzoBg.setVisibility(View.GONE);
            gotoStartingPoiBg.setVisibility(View.VISIBLE);

            gotoStartingPoiBg.setBackgroundTintList(isNextToUnlock ? lightColor : bgColor);
            gotoStartingPoiButton.setVisibility(isNextToUnlock ? View.GONE : View.VISIBLE);
            startingPoiTitle.setText(getString(isNextToUnlock ? R.string.you_are_at_starting_poi_title : R.string.find_starting_poi_title));
            startingPoiCheck.setEnabled(isNextToUnlock);

            // A started non-linear GPS path shows View, Continue and Restart; a started non-linear
            // non-GPS path shows View and Start only; a linear path never shows View or Restart
            // and always reads Start.
            viewButton.setVisibility(isStarted && !path.isLinear() ? View.VISIBLE : View.GONE);
            viewButton.setEnabled(isDownloaded);
            startButton.setVisibility(isUnlocked ? View.GONE : View.VISIBLE);
            startButton.setText(isStarted && path.isGps() && !path.isLinear() ? R.string.continue_experience : R.string.start_experience);
            // Start needs all three: content downloaded, the user near a start, and the path not
            // yet completed; a completed path hides the button altogether.
            startButton.setEnabled(isDownloaded && isClosestToStartingPoi && !isUnlocked);
            restartButton.setVisibility(isStarted && path.isGps() && !path.isLinear() ? View.VISIBLE : View.GONE);
            restartButton.setEnabled(isDownloaded);

        }
    }

    /**
     * Dispatches panel clicks by view id; both navigation buttons lead to the same external maps
     * route.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteTour:
                deleteTour();
                break;
            case R.id.download_button:
                // Downloads only when free internal memory exceeds the path's estimated size as
                // compared here, otherwise shows the no-space dialog; the panel is recomputed
                // either way so a started download can show its progress view.
                if (Utils.getAvailableInternalMemorySize() > ((IsonzoXRApplication)getApplication()).getSelectedPath().getEstimatedSize()) {
                    paths.get(((IsonzoXRApplication) getApplication()).selectedPathIndex).download();
                }
                else  {
                    openFreeSpaceDialog();
                }
                updateDownloadView();
                break;
            case R.id.starting_poi_button:
            case R.id.isonzo_button:
                openNavigationToStartingPOI();
                break;
            case R.id.expand_filter:
                toggleExpandedView();
                break;
            case R.id.start_button:
                // Linear paths clear stored progress and start from scratch; other paths open the
                // player at the nearest starting tour found by the last panel update.
                Path path = ((IsonzoXRApplication)getApplication()).getSelectedPath();
                if (path.isLinear()) {
                    openMapAndPlayerActivityAndClearPath(false);
                }
                else {
                    openMapAndPlayerActivity(poiIndexToStartNavigation, true);
                }
                break;
            case R.id.restart_button:
                openMapAndPlayerActivityAndClearPath(true);
                break;
            case R.id.view_button:
                // View opens the map and player screen outside navigation mode, without a start
                // index and without waiting for a result.
                Intent intent = new Intent(this, MapAndPlayerActivity.class);
                intent.putExtra("IS_NAVIGATION", false);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the selected path's content, then reruns the full base-data load so paths and intros
     * are rebuilt; the immediate refresh still uses the current paths list until that sync
     * completes.
     */
    private void deleteTour() {
        ((IsonzoXRApplication)getApplication()).getSelectedPath().deletePath(this);
        loadBaseData();
        updateDownloadView();
    }

    /**
     * Information-only dialog: the negative button is hidden, it is not cancelable, and its
     * positive button gets no listener here.
     */
    private void openFreeSpaceDialog() {
        Path path = ((IsonzoXRApplication)getApplication()).getSelectedPath();

        CustomDialog customDialog = new CustomDialog(this, R.string.error_no_storage_space, R.string.error_no_storage_space_text, null);
        customDialog.getNegativeButton().setVisibility(View.GONE);
        customDialog.setCancelable(false);
        customDialog.setDialogTint(path.getColorID());
        customDialog.setPositiveButtonText(getString(R.string.error_no_storage_space_button));
        customDialog.show();
    }

    /**
     * Non-GPS paths open the player directly with IS_NAVIGATION false whatever isNavigation is;
     * GPS paths first show the headphones and traffic warning dialog, and only its Start button
     * launches the player.
     */
    private void openMapAndPlayerActivity(int poiIndexToStart, boolean isNavigation) {
        if (!((IsonzoXRApplication)getApplication()).getSelectedPath().isGps()) {
            Intent intent = new Intent(this, MapAndPlayerActivity.class);
            intent.putExtra("IS_NAVIGATION", false);
            intent.putExtra("PARAMETER_POI_START_INDEX", poiIndexToStart);
            startActivity(intent);
            return;
        }

        runOnUiThread(() -> {
            Dialog dialog = new Dialog(this);

            dialog.setContentView(R.layout.dialog_headphones_ar);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

            TextView title = (TextView) dialog.findViewById(R.id.title);
            ImageView image = (ImageView) dialog.findViewById(R.id.image);
            Button button = (Button) dialog.findViewById(R.id.button);
            dialog.findViewById(R.id.warning).setVisibility(View.VISIBLE);

            Path path = ((IsonzoXRApplication)getApplication()).getSelectedPath();

            title.setText(R.string.use_headphones);
            title.setTextColor(ContextCompat.getColor(this, path.getColorID()));
            // The warning is appended after a line break inside a red font tag, and Html.fromHtml
            // turns the whole string into styled text.
            String dialogText = getResources().getString(R.string.headphones_description) + "<br><font color=\"#d7192b\"> " + getResources().getString(R.string.headphones_traffic_warning) + "</font>";
            ((TextView)dialog.findViewById(R.id.text)).setText(Html.fromHtml(dialogText, Html.FROM_HTML_MODE_LEGACY));
            image.setImageResource(R.drawable.icon_headphones);
            button.setBackgroundTintList(ContextCompat.getColorStateList(this, path.getColorID()));
            button.setText(R.string.start);
            button.setOnClickListener(v -> {
                Intent intent = new Intent(this, MapAndPlayerActivity.class);
                intent.putExtra("IS_NAVIGATION", isNavigation);
                intent.putExtra("PARAMETER_POI_START_INDEX", poiIndexToStart);
                // Only navigation launches ask for a result, which onActivityResult reads under
                // NAVIGATION_REQUEST_CODE.
                if (isNavigation) {
                    startActivityForResult(intent, NAVIGATION_REQUEST_CODE);
                }
                else {
                    startActivity(intent);
                }
                dialog.dismiss();
            });

            // The window is non-focusable while shown and focusable again afterwards, with
            // ui_flags copied onto its decor view, so showing the dialog does not bring back the
            // system bars; the full-width attributes are applied after show.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().getDecorView().setSystemUiVisibility(ui_flags);
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        });
    }

    /**
     * Restart asks for confirmation before clearing the path; the linear start passes false and
     * clears without asking.
     */
    private void openMapAndPlayerActivityAndClearPath(boolean isRestart) {

        Path path = ((IsonzoXRApplication)getApplication()).getSelectedPath();

        if (isRestart) {
            CustomDialog customDialog = new CustomDialog(this, R.string.restart_dialog_title, R.string.restart_dialog_text);
            customDialog.setPositiveButtonOnClickListener(v -> {
                restart(path);
                customDialog.dismiss();
            });
            customDialog.setDialogTint(path.getColorID());
            customDialog.setButtonText(getString(R.string.restart));
            Button positiveButton = customDialog.getPositiveButton();
            positiveButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_restart, 0);
            // Right padding of 25 dp converted to pixels with the screen density, so a density of
            // 2.0 gives 50 px.
            positiveButton.setPadding(0, 0, (int)(25 * getResources().getDisplayMetrics().density), 0);
            customDialog.show();
        } else {
            restart(path);
        }
    }

    /**
     * Clears stored progress, redraws the panel, and opens navigation from tour index 0 only if
     * the path is startable at the location manager's last location; otherwise the user stays on
     * the home screen with the progress cleared.
     */
    private void restart(Path path) {
        IsonzoXRApplication.getStorageData().clearPath(path);
        updateDownloadView();

        Location location = ((IsonzoXRApplication)getApplication()).locationManager.getLastKnownLocation();
        if (Utils.isPathStartable(((IsonzoXRApplication)HomeActivity.this.getApplication()).selectedPathIndex, location)) {
            openMapAndPlayerActivity(0, true);
        }
    }

    /**
     * Routes the user in the Google Maps app: linear paths to the tour closest to the last fix,
     * path index 0 to a fixed destination, and other paths to the next tour to unlock.
     */
    private void openNavigationToStartingPOI() {
        try {
            Path path = paths.get(((IsonzoXRApplication)getApplication()).selectedPathIndex);

            // Unlock state is normalized before tourNextToUnlock is read, so the chosen
            // destination reflects it.
            path.NormalizeUnlocks();

            TourWrapper nextToUnlock = path.tourNextToUnlock();

            Uri gmmIntentUri;

            if (path.isLinear()) {
                TourWrapper closestTour = path.getClosestTour(lastKnownLocation);
                gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + closestTour.getLocation().getLatitude() + "," + closestTour.getLocation().getLongitude());
            }
            else {
                if (((IsonzoXRApplication) getApplication()).selectedPathIndex == 0) {
                    gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=45.9555532,13.6019698");
                }
                else {
                    gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + nextToUnlock.getLocation().getLatitude() + "," + nextToUnlock.getLocation().getLongitude());
                }
            }

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }
        catch (Exception e) {
            // Any failure, such as a null tour or no Maps app to handle the package-restricted
            // intent, is only logged and no navigation starts.
            Log.e("Error", ">>>>>>>>>>>>>>>>>>>> HomeActivity.openNavigationToStartingPOI" + e.getMessage());
        }
    }

    /**
     * Only the modes b, d and r pass through as dirflg; anything else becomes d, so "x" yields
     * dirflg=d, and a null mode makes the string switch throw, which the catch logs.
     */
    private void openNavigationToIsonzo(String mode) {
        try {

            switch (mode) {
                case "b":
                case "d":
                case "r":
                    break;
                default:
                    mode = "d";
            }

            Uri gmmIntentUri = Uri.parse("https://www.google.com/maps?daddr=45.9608163,13.4741064&dirflg=" + mode);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }
        catch (Exception e) {
            Log.e("Error", ">>>>>>>>>>>>>>>>>>>> HomeActivity.openNavigationToIsonzo" + e.getMessage());
        }
    }

    /**
     * Opens directions between two fixed coordinate pairs, given as saddr and daddr, in the Google
     * Maps app; a failure is only logged.
     */
    private void openNavigationToAirport() {
        try {
            Uri gmmIntentUri = Uri.parse("https://maps.google.com/maps?daddr=45.9608163,13.4741064&saddr=45.8214306,13.4873474");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }
        catch (Exception e) {
            Log.e("Error", ">>>>>>>>>>>>>>>>>>>> HomeActivity.openNavigationToAirport" + e.getMessage());
        }
    }

    /**
     * Ignored once the activity is finishing; a failure from any path shows an error dialog tinted
     * for the selected path, and any exception from these steps is swallowed.
     */
    @Override
    public void onBlobDownloadFinished(boolean success) {

        try {
            if (this.isFinishing()) {
                return;
            }

            if (!success) {
                CustomDialog customDialog = new CustomDialog(this, R.string.error, R.string.error_during_download, null);
                customDialog.setDialogTint(paths.get(((IsonzoXRApplication)getApplication()).selectedPathIndex).getColorID());
                customDialog.show();
            }

            updateDownloadView();
        } catch (Exception e) {
        }
    }

    /**
     * The percentage argument is not used: the bar shows the selected path's own percentage, and
     * only while that path reports it is downloading.
     */
    @Override
    public void onBlobDownloadUpdate(int updatePercentage) {
        if (this.isFinishing()) {
            return;
        }

        Path path = paths.get(((IsonzoXRApplication)getApplication()).selectedPathIndex);

        if (path.isDownloading()) {
            progressBar.setProgress(path.getPercentage());
        }
    }

    private void toggleExpandedView() {
        int visibility = expandedDownloadView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        expandedDownloadView.setVisibility(visibility);
    }

    /**
     * A completed navigation session hides the panel and sends on_resume_event in GAMIFICATION
     * mode with the last selected path; a return from the overview sends DETAIL with the returned
     * index, e.g. {"mode":"DETAIL", "index":2}, while -1 sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == NAVIGATION_REQUEST_CODE) {
                if (data.getBooleanExtra("COMPLETED_KEY_EXTRA", false)) {
                    expandedDownloadView.setVisibility(View.GONE);
                    downloadView.setVisibility(View.GONE);
                    emitJavascriptEvent("on_resume_event", "{\"mode\":\"GAMIFICATION\"" + ", \"index\":" + IsonzoXRApplication.getStorageData().getLastSelectedPath() + "}");
                }
            }
            else if (requestCode == MAP_OVERVIEW_REQUEST_CODE){
                int selectedPathIndex = data.getIntExtra("SELECTED_PATH_KEY_EXTRA", -1);
                if (selectedPathIndex != -1) {
                    emitJavascriptEvent("on_resume_event", "{\"mode\":\"DETAIL\"" + ", \"index\":" + selectedPathIndex + "}");
                }
            }
        }
    }

    /**
     * Toggles the full-screen loading indicator, a different view from the download progressView.
     */
    final void showLoading() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    final void hideLoading() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    /**
     * Shows the intro dialog on the UI thread because it is reached from a bridge call; the
     * headphones layout is reused with the warning hidden, and Start opens UnityActivity for the
     * intro's tour.
     */
    private void startIntro(int index) {
        runOnUiThread(() -> {
            Intro intro = intros.get(index);

            Dialog dialog = new Dialog(this);

            dialog.setContentView(R.layout.dialog_headphones_ar);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

            TextView title = (TextView) dialog.findViewById(R.id.title);
            ImageView image = (ImageView) dialog.findViewById(R.id.image);
            Button button = (Button) dialog.findViewById(R.id.button);
            dialog.findViewById(R.id.warning).setVisibility(View.GONE);

            Path path = ((IsonzoXRApplication)getApplication()).getSelectedPath();

            title.setTextColor(ContextCompat.getColor(this, path.getColorID()));
            title.setText(R.string.start_pv);
            ((TextView)dialog.findViewById(R.id.text)).setText(R.string.pv_description);
            image.setImageResource(R.drawable.icon_popup_video);
            button.setBackgroundTintList(ContextCompat.getColorStateList(this, path.getColorID()));
            button.setText(R.string.start);
            // The dialog is dismissed before the player activity is launched.
            button.setOnClickListener(v -> {
                dialog.dismiss();
                openUnityPlayer(intro.getTour());
            });
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().getDecorView().setSystemUiVisibility(ui_flags);
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        });
    }


    /**
     * Writes the player preferences for the tour, brings an existing UnityActivity forward instead
     * of stacking a new one, and records a SELECT_CONTENT analytics event named by the tour.
     */
    private void openUnityPlayer(Tour tour) {
        UnityUtilities.WriteUnityPrefs(this, tour.getId(), null, false, tour.getId(), true, false);
        Intent intent = new Intent(this, UnityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // Logs an app event.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Unity-Intro 2D");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tour.getName());

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Builds a script that dispatches a CustomEvent with data as its detail, e.g. back with {}
     * gives window.dispatchEvent(new CustomEvent("back", { "detail":{} })); data goes in raw, so
     * it must already be valid JavaScript, and posting to the WebView runs the call on the UI
     * thread for bridge callers too.
     */
    private void emitJavascriptEvent(String name, String data) {
        webView.post(() -> {
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(\"" + name + "\"" + ", { \"detail\":" + data + " }));", null);
        });
    }

    /**
     * The page calls these methods on a WebView background thread, so those that touch views or
     * start activities for results post to the UI thread; replies go back as events through
     * emitJavascriptEvent.
     */
    class CustomJavascriptInterface {

        @JavascriptInterface
        public void openPathsOverview(int selectedPath) {
            HomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplication(), MapBoxMapOverviewActivity.class);
                    intent.putExtra("SELECTED_PATH_KEY_EXTRA", selectedPath);
                    startActivityForResult(intent, MAP_OVERVIEW_REQUEST_CODE);
                }
            });
        }

        /**
         * Updates the application's selected index only when it is below paths.size(), but stores
         * the value as the last selected path in either case before showing the refreshed panel.
         */
        @JavascriptInterface
        public void showDownloadView(int selectedPath) {
            // Update the selected path
            if (selectedPath < paths.size()) {
                ((IsonzoXRApplication) getApplication()).selectedPathIndex = selectedPath;
            }
            IsonzoXRApplication.getStorageData().setLastSelectedPath(selectedPath);
            HomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDownloadView();
                    downloadView.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void getLastSelectedPath() {
            emitJavascriptEvent("get_last_selected_path_event", IsonzoXRApplication.getStorageData().getLastSelectedPath() + "");
        }

        @JavascriptInterface
        public void hideDownloadView() {
            HomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    expandedDownloadView.setVisibility(View.GONE);
                    downloadView.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void getAchievements() {
            // The reply detail combines the computed average with the stored achievements JSON
            // under the keys total and achievements.
            emitJavascriptEvent("get_achievements_event", "{\"total\": " + totalAchievementPoints + ", \"achievements\": " + IsonzoXRApplication.getStorageData().getAchievementsJson() + "}");
        }

        /**
         * Replies with one object per path in list order; completed is true only at exactly 100,
         * so 40 gives { "completed": false, "percentage":40 }, and a JSON error stops the loop and
         * sends the entries built so far.
         */
        @JavascriptInterface
        public void getCompletionPercentages() {

            JSONArray jsonArray = new JSONArray();

            try {
                for (int i=0; i < paths.size(); i++){
                    Path path = paths.get(i);
                    int percentage = path.getUnlockPercentage();
                    jsonArray.put(new JSONObject("{ \"completed\": " + (percentage == 100 ? "true" : "false") + ", \"percentage\":" +  path.getUnlockPercentage() + " }"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            emitJavascriptEvent("get_completion_percentages_event", jsonArray.toString());
        }

        @JavascriptInterface
        public void getSelectedPathIndex() {
            emitJavascriptEvent("get_selected_path_index_event", "{ \"index\" : " + ((IsonzoXRApplication)getApplication()).selectedPathIndex + "}");
        }

        @JavascriptInterface
        public void navigateToExplore() {
            Intent intent = new Intent(HomeActivity.this, ExplorationActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openMaps(String mode) {
            openNavigationToIsonzo(mode);
        }

        @JavascriptInterface
        public void openAirportMaps() {
            openNavigationToAirport();
        }

        @JavascriptInterface
        public void openUrl(String url) {
            // The URL is decoded before parsing, so the page can pass it percent-encoded.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(url)));
            startActivity(intent);
        }

        /**
         * The reply callback is registered before the check starts, and its event carries the
         * requested index.
         */
        @JavascriptInterface
        public void checkIntroData(int index) {
            Intro intro = intros.get(index);
            intro.setOnIntroDataChecked((boolean updateNeeded) -> {
                emitJavascriptEvent("check_intro_data_event", "{ \"index\" : " + index + ", \"updateNeeded\" : " + (updateNeeded ? "true" : "false") + "}");
            });
            intro.checkIntroData();
        }

        /**
         * Progress and completion are forwarded to the page as separate events tagged with the
         * intro index.
         */
        @JavascriptInterface
        public void downloadIntroData(int index) {
            Intro intro = intros.get(index);
            intro.setOnIntroDownloadUpdate(new Intro.OnIntroDownloadUpdate() {
                @Override
                public void OnIntroDownloadUpdate(int percentage) {
                    emitJavascriptEvent("intro_download_update_event", "{ \"index\" : " + index + ", \"percentage\" : " + percentage + "}");
                }

                @Override
                public void OnIntroDownloadCompleted(boolean success) {
                    emitJavascriptEvent("intro_download_completed_event", "{ \"index\" : " + index + ", \"success\" : " + (success ? "true" : "false") + "}");
                }
            });
            intro.downloadIntro();
        }

        @JavascriptInterface
        public void playIntro(int index) {
            startIntro(index);
        }

        /**
         * Ends this activity on the page's request; with back handled by the page, this is how the
         * page leaves the home screen.
         */
        @JavascriptInterface
        public void closeApp() {
            finish();
        }

    }

    /**
     * Returns the fix kept from the location callback, null before the first one.
     */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }
}
