/*
 * Runs a tour screen whose pager holds a map page and an audio player page, switched only by the
 * bottom buttons. ShowMap selects page 0 and ShowPlayer selects page 1. The Path selected on the
 * application object sets the theme, colours and title, and decides whether navigation mode and
 * the GPS distance panel are used. The map and player fragments are captured in onAttachFragment
 * and call back into the public methods here for route progress, waypoints, track completion and
 * dialogs. The lifecycle callbacks keep the player's JavaScript events, navigation speech muting
 * and resumed audio in step with whether the screen is in the foreground.
 */
package it.ikon.isonzoxr.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

import it.ikon.isonzoxr.BaseActivity;
import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.adapters.MapAndPlayerPagerAdapter;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.TourWrapper;
import it.ikon.isonzoxr.ui.CustomComponents.CustomDialog;
import it.ikon.isonzoxr.ui.fragments.AudioPlayerFragment;
import it.ikon.isonzoxr.ui.fragments.MapBoxNavigationViewFragment;
import it.ikon.isonzoxr.ui.fragments.SvgMapFragment;
import it.ikon.isonzoxr.utils.CustomViewPager;
import it.ikon.isonzoxr.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Acts as the click listener for the back, map and player buttons; the audio toggles use their own
 * lambdas.
 */
public class MapAndPlayerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Boolean intent extra that is honoured only when the selected path is a GPS path.
     */
    public static final String PARAMETER_IS_NAVIGATION = "IS_NAVIGATION";

    public static final String PARAMETER_IS_EXPLORATION = "IS_EXPLORATION";

    /**
     * Int intent extra copied into poiStartIndex; -1 when the extra is absent.
     */
    public static final String PARAMETER_POI_START_INDEX = "PARAMETER_POI_START_INDEX";

    /**
     * Put as true in the RESULT_OK intent when the user confirms the completed-track dialog.
     */
    public static final String COMPLETED_KEY_EXTRA = "COMPLETED_KEY_EXTRA";

    /**
     * These defaults are replaced in onCreate by the path's colours; setTintColor uses tintColor
     * for the active button and darkTintColor for the others.
     */
    private int tintColor = R.color.path1;
    private int darkTintColor = R.color.path1_dark;

    /**
     * Set true in onResume and false in onPause.
     */
    public boolean isForeground = true;
    /**
     * While true, UpdateMutingState mutes navigation speech; onResume clears it, rebuilds the
     * route and resumes any audio flagged below.
     */
    public boolean isUnityPlaying = false;

    public FirebaseAnalytics mFirebaseAnalytics;

    public boolean isNavigation;
    public int poiStartIndex;

    private TextView activityTitle;
    private TextView trackProgressValueEcoPoints;
    private TextView trackProgressValueDistance;

    private ImageButton backButton;
    private ImageButton mapButton;
    private TextView mapButtonTV;
    private ImageButton playerButton;
    private TextView playerButtonTV;
    LinearLayout ambientButton;
    LinearLayout navigatorVoiceButton;

    private CustomViewPager viewPager;
    private MapAndPlayerPagerAdapter pageAdapter;

    /**
     * Holds whichever map fragment attached last, either the Mapbox navigation fragment or the SVG
     * one, so callers check its type before casting.
     */
    public Fragment mapFragment;
    public AudioPlayerFragment playerFragment;
    public boolean isMutingDirections = false;
    /**
     * Read only in onResume while isUnityPlaying is true, and cleared once used.
     */
    public boolean playAudioOnResume = false;
    public boolean playAmbientOnResume = false;

    private Path selectedPath;

    /**
     * Track length in metres, shown by UpdatePathProgress when there is no route progress.
     */
    public double fullTrackLength = 0;
    /**
     * Metres added to Mapbox's remaining distance; reset to 0 when progress is null.
     */
    public double remainingDistanceOffset = 0;
    /**
     * Set when audio should come back after the off-route dialog closes; hideOffRouteDialog
     * consumes them and stamps the close time in epoch milliseconds.
     */
    boolean dialogOffRouteSavedAudio = false;
    boolean dialogOffRouteSavedAmbient = false;
    long dialogOffRouteLastTime = 0;

    public double distanceTravelled = 0;

    private Handler dialogOffRouteDelayedShowHandler = new Handler();
    /**
     * Cleared by onOffRouteDelayedShow when the delayed show runs.
     */
    private boolean dialogOffRouteDelayedShowPending = false;
    /**
     * Reset to 0 and -1 by a non-user hide of the off-route dialog; a first-requested time of -1
     * means no request is recorded.
     */
    public int dialogOffRouteSequenceCounter = 0;
    public long dialogOffRouteFirstRequestedTime = -1;
    /**
     * Visible only when IsonzoXRApplication.isDemoReroute is set and the screen is navigating.
     */
    public TextView offRouteDebug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The path is read before super.onCreate so that its theme can be applied first;
        // navigation also needs a GPS path, so a non-GPS path never navigates even if the extra is
        // true.
        selectedPath = ((IsonzoXRApplication)getApplication()).getSelectedPath();
        isNavigation = selectedPath.isGps() && getIntent().getBooleanExtra(PARAMETER_IS_NAVIGATION, false);
        poiStartIndex = getIntent().getIntExtra(PARAMETER_POI_START_INDEX, -1);

        // Set theme before setContentView
        setTheme(selectedPath.getThemeID());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_and_player);

        backButton = findViewById(R.id.backButton);
        playerButton = findViewById(R.id.playerButton);
        mapButton = findViewById(R.id.mapButton);
        viewPager = findViewById(R.id.viewPager);
        playerButtonTV = findViewById(R.id.playerButtonTV);
        mapButtonTV = findViewById(R.id.mapButtonTV);
        trackProgressValueDistance = findViewById(R.id.trackProgressValueDistance);
        trackProgressValueEcoPoints = findViewById(R.id.trackProgressValueEcoPoints);
        activityTitle = findViewById(R.id.navigationBarTitle);
        offRouteDebug = findViewById(R.id.offRouteDebug);
        navigatorVoiceButton = findViewById(R.id.navigator_voice_button);
        ambientButton= findViewById(R.id.ambient_button);

        activityTitle.setText(Utils.pathName(this, ((IsonzoXRApplication)getApplication()).selectedPathIndex));

        backButton.setOnClickListener(this);
        playerButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);

        tintColor = selectedPath.getColorID();
        darkTintColor = selectedPath.getColorDarkColorID();
        // The map button starts as the active tab; non-GPS paths switch to the player at the end
        // of onCreate.
        setTintColor(mapButton);

        // Get user's last known location, if any
        Location location = ((IsonzoXRApplication) getApplication()).locationManager.getLastKnownLocation();
        // With no last known location, 0,0 is passed to the pager adapter.
        double userLatitude = 0;
        double userLongitude = 0;
        if (location != null) {
            userLatitude = location.getLatitude();
            userLongitude = location.getLongitude();
        }

        // The distance panel and its separator appear only for GPS paths.
        findViewById(R.id.distanceView).setVisibility(selectedPath.isGps() ? View.VISIBLE : View.GONE);
        findViewById(R.id.separator).setVisibility(selectedPath.isGps() ? View.VISIBLE : View.GONE);

        pageAdapter = new MapAndPlayerPagerAdapter(getSupportFragmentManager(), isNavigation, selectedPath.isGps(), userLatitude, userLongitude);
        // Swiping is off, so pages change only through ShowMap and ShowPlayer.
        viewPager.setPagingEnabled(false);
        viewPager.setAdapter(pageAdapter);

        offRouteDebug.setVisibility(IsonzoXRApplication.isDemoReroute&&isNavigation?View.VISIBLE:View.GONE);

        // Logs a SELECT_CONTENT analytics event carrying the path name.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle logEventBundle = new Bundle();
        logEventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Percorso");
        logEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, selectedPath.getName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logEventBundle);

        // The full path colour marks an audio toggle as on and the light colour marks it as off;
        // the voice button starts with the light tint.
        ambientButton.setBackgroundTintList(ContextCompat.getColorStateList(this, selectedPath.getColorID()));
        navigatorVoiceButton.setBackgroundTintList(ContextCompat.getColorStateList(this, selectedPath.getColorLightColorID()));

        // Flips the ambient multiplier: any positive value becomes 0 and 0 becomes 1, so 0.5 goes
        // to 0 and then to 1. Taps do nothing until the player fragment and its audio binder
        // exist, and the choice is not saved to storage here.
        ambientButton.setOnClickListener(v -> {
            if (playerFragment == null) return;
            if (playerFragment.audioServiceBinder == null) return;
            playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier = playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier > 0 ? 0 : 1;
            playerFragment.audioServiceBinder.UpdateAmbientAudioVolume();
            ambientButton.setBackgroundTintList(ContextCompat.getColorStateList(this, playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier > 0 ? selectedPath.getColorID() : selectedPath.getColorLightColorID()));
            Toast.makeText(this, getString(playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier > 0 ? R.string.ambient_audio_enabled : R.string.ambient_audio_disabled), Toast.LENGTH_SHORT).show();
        });

        // Assumes the map fragment is the navigation fragment and flips its mute flag without
        // saving it.
        navigatorVoiceButton.setOnClickListener(v -> {
            MapBoxNavigationViewFragment fragment = (MapBoxNavigationViewFragment) mapFragment;
            fragment.isMapMuted = !fragment.isMapMuted;
            navigatorVoiceButton.setBackgroundTintList(ContextCompat.getColorStateList(this, !fragment.isMapMuted ? selectedPath.getColorID() : selectedPath.getColorLightColorID()));
            Toast.makeText(this, getString(fragment.isMapMuted ? R.string.navigator_voice_disabled : R.string.navigator_voice_enabled), Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.ambientAudioIcon).setBackground(getDrawable(R.drawable.icon_ambient_on));


        findViewById(R.id.ambientAudioBtn).setOnClickListener(view -> {
            openAudioDialog();
        });

        // Paths without GPS open on the player page.
        if (!selectedPath.isGps())
            ShowPlayer();
    }

    /**
     * Builds the audio dialog on the UI thread; its two toggles save their new state to storage
     * data and then redraw through updateAudioDialog.
     */
    private void openAudioDialog() {
        runOnUiThread(() -> {
            Dialog d = new Dialog(this);
            d.setContentView(R.layout.dialog_audio);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(d.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;

            TextView title = d.findViewById(R.id.title);
            Button button = d.findViewById(R.id.button);

            d.findViewById(R.id.ambientContainer).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // The toggle only changes when the audio binder exists, but the dialog is
                   // redrawn either way.
                   if (playerFragment != null && playerFragment.audioServiceBinder != null) {
                       playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier =

                               playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier > 0 ? 0 : 1;

                       boolean newState = (playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier > 0);

                       IsonzoXRApplication.getStorageData().setAmbientAudioOn(newState);

                       playerFragment.audioServiceBinder.UpdateAmbientAudioVolume();
                   }
                   updateAudioDialog(d);
               }
           });

           d.findViewById(R.id.mapAudioContainer).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // Map audio can be toggled only while navigating; storage keeps "map audio on",
                   // which is the inverse of isMapMuted.
                   if (!isNavigation) return;
                   ((MapBoxNavigationViewFragment) mapFragment).isMapMuted = !((MapBoxNavigationViewFragment) mapFragment).isMapMuted;
                   IsonzoXRApplication.getStorageData().setMapAudioOn(!((MapBoxNavigationViewFragment) mapFragment).isMapMuted);
                   updateAudioDialog(d);
               }
           });


            // This local shadows the field but comes from the same application call.
            Path selectedPath = ((IsonzoXRApplication)getApplication()).getSelectedPath();

            title.setTextColor(ContextCompat.getColor(this, selectedPath.getColorID()));

            button.setBackgroundTintList(ContextCompat.getColorStateList(this, selectedPath.getColorID()));
            button.setOnClickListener(v -> {
               d.dismiss();
            });

            updateAudioDialog(d);

            // Keeping the window not focusable while it is shown stops it from bringing back the
            // system bars hidden by the decor flags; focus is restored after show.
            d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // hide system ui
            d.getWindow().getDecorView().setSystemUiVisibility(ui_flags);

            d.show();

            // The full-width layout and the transparent background are applied after show.
            d.getWindow().setAttributes(lp);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        });
    }

    /**
     * Redraws both toggles from the current state: the path colour with the "off" marker hidden
     * means on, and the disabled grey with the marker shown means off.
     */
    final void updateAudioDialog(Dialog d) {
        FrameLayout ambientRounded = d.findViewById(R.id.ambientRounded);
        FrameLayout mapAudioRounded = d.findViewById(R.id.mapAudioRounded);

        // The ambient multiplier is read from playerFragment.audioServiceBinder; until the audio
        // service is bound, the stored ambient choice it will start from is shown.
        if (playerFragment != null && playerFragment.audioServiceBinder != null ? playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier > 0 : IsonzoXRApplication.getStorageData().isAmbientAudioOn()) {
            ambientRounded.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(selectedPath.getColorID())));
            d.findViewById(R.id.ambientOff).setVisibility(View.INVISIBLE);
        } else {
            ambientRounded.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.audio_rounded_disabled)));
            d.findViewById(R.id.ambientOff).setVisibility(View.VISIBLE);
        }

        // Without navigation the map toggle is always grey, and its "off" marker keeps its layout
        // visibility.
        if (!isNavigation) mapAudioRounded.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.audio_rounded_disabled)));
        else if (!((MapBoxNavigationViewFragment) mapFragment).isMapMuted) {
            mapAudioRounded.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(selectedPath.getColorID())));
            d.findViewById(R.id.mapAudioOff).setVisibility(View.INVISIBLE);
        } else { 
            mapAudioRounded.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.audio_rounded_disabled)));
            d.findViewById(R.id.mapAudioOff).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart(); 

        setEcoPointsSummaryLabel();

        if (IsonzoXRApplication.isNetworkAvailable) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isForeground = true;

        // Back from Unity, the route is rebuilt from scratch and any audio paused for it is
        // resumed.
        if (isUnityPlaying) {
            isUnityPlaying = false;

            if (mapFragment != null && mapFragment instanceof MapBoxNavigationViewFragment)
                ((MapBoxNavigationViewFragment) mapFragment).CreateRouteMultiWaypoints(
                        true,
                        true,
                        true,
                        null
                );

            if (playAudioOnResume) {
                playAudioOnResume = false;
                playerFragment.audioServiceBinder.resumeAudio();
            }

            if (playAmbientOnResume) {
                playAmbientOnResume = false;
                playerFragment.audioServiceBinder.AmbientAudioFadeIn();
            }
        }

        // Runs after isUnityPlaying is cleared, so speech is unmuted unless the user muted
        // directions.
        UpdateMutingState();



        // The player receives JavaScript events only while the activity is resumed; onPause turns
        // them off again.
        if (playerFragment != null) {
            playerFragment.enableJavascriptEvents(true);
            playerFragment.resumed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isForeground = false;
        UpdateMutingState();

        if (playerFragment != null) {
            playerFragment.enableJavascriptEvents(false);
        }
    }

    /**
     * Gives every tab the dark tint and then gives the passed button the light tint, so exactly
     * one tab looks selected.
     */
    private void setTintColor(ImageButton v) {
        mapButton.setColorFilter(ContextCompat.getColor(this, darkTintColor));
        playerButton.setColorFilter(ContextCompat.getColor(this, darkTintColor));
        v.setColorFilter(ContextCompat.getColor(this, tintColor));
    }

    @Override
    public void onClick(View v) {
        // Also called directly by onWaypointClickedEvent with playerButton to reuse the tab
        // switch.
        int id = v.getId();

        switch (id) {
            case R.id.mapButton:
                ShowMap();
                break;
            case R.id.playerButton:
                ShowPlayer();
                break;
            case R.id.backButton:
                showExitConfirmDialog();
                break;
        }
    }

    /**
     * The only place the fragment fields are set; it runs as the pager adds its fragments.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof MapBoxNavigationViewFragment) {
            mapFragment = fragment;
        } else if (fragment instanceof SvgMapFragment) {
            mapFragment = fragment;
        } else if (fragment instanceof AudioPlayerFragment) {
            playerFragment = (AudioPlayerFragment) fragment;
        }
    }

    /**
     * Does nothing unless the SVG map is the map fragment.
     */
    public void svgMapUnlockPoi( String poiName) {
        if (mapFragment instanceof SvgMapFragment)
            ((SvgMapFragment) mapFragment).mapUnlockPoi(poiName);
    }

    /**
     * The distances are in metres and are shown in km, rounded up to two decimals. For example,
     * 1234 m gives "1.24 km" and 500 m gives "0.50 km". With no route progress, the full track
     * length is shown and the offset is reset to 0.
     */
    public void UpdatePathProgress(Location location, @Nullable RouteProgress routeProgress) {
        DecimalFormat df = new DecimalFormat("##0.00");
        df.setRoundingMode(RoundingMode.UP);

        if (routeProgress == null){
            remainingDistanceOffset = 0;
            trackProgressValueDistance.setText(df.format(fullTrackLength / 1000) + " km");
            return;
        }

        // The offset is added before the conversion: 800 m remaining plus an offset of 450 gives
        // 1250 m, shown as "1.25 km".
        double distanceRemaining = routeProgress.distanceRemaining() + remainingDistanceOffset;

        trackProgressValueDistance.setText(df.format(distanceRemaining / 1000) + " km");
    }

    /**
     * Shows at most one decimal, rounded up, and drops a trailing zero: 12345 m shows "12.4 km"
     * and 5000 m shows "5 km".
     */
    public void setTotalDistance(double total) {
        DecimalFormat df = new DecimalFormat("###.#");
        df.setRoundingMode(RoundingMode.UP);
        trackProgressValueDistance.setText(df.format(total / 1000) + " km");
    }

    /**
     * Posted to the UI thread so it can be called from any thread; any exception leaves the
     * "earned >> total" label unchanged. onStart calls it on each start.
     */
    public void setEcoPointsSummaryLabel() {
        runOnUiThread(() -> {
            try {
                trackProgressValueEcoPoints.setText(selectedPath.getEarnedPoints() + " >> " + selectedPath.getTotalPoints());
            }
            catch(Exception ex) {

            }
        });
    }

    public void onWaypointReachedEvent(Location location, @Nullable RouteProgress routeProgress, String poiID) {
        // The POI id is wrapped in quotes so the JavaScript side receives it as a string literal:
        // abc becomes "abc". The tour for that POI is then played.
        playerFragment.emitJavascriptEvent("tour_unlocked_event", "\"" + poiID + "\"");

        Path selectedPath = ((IsonzoXRApplication) getApplication()).getSelectedPath();
        TourWrapper tour = selectedPath.getTour(poiID);

        playerFragment.playTour(tour, true);
    }

    public void ShowMap() {
        setTintColor(mapButton);

        playerButtonTV.setTextColor(getResources().getColor(R.color.map_and_player_title_off));
        mapButtonTV.setTextColor(getResources().getColor(R.color.text_white));

        viewPager.setCurrentItem(0);
    }

    public void ShowPlayer() {
        setTintColor(playerButton);

        playerButtonTV.setTextColor(getResources().getColor(R.color.text_white));
        mapButtonTV.setTextColor(getResources().getColor(R.color.map_and_player_title_off));

        viewPager.setCurrentItem(1);
    }

    /**
     * Null or still-locked tours are ignored; otherwise the tour plays and the player tab is
     * shown.
     */
    public void onWaypointClickedEvent(TourWrapper tour) {
        if (tour == null || !tour.isUnlocked()) return;

        playerFragment.playTour(tour, true);
        playerFragment.emitJavascriptEvent("tour_show_event", "\"" + tour.getId() + "\"");

        onClick(playerButton);
    }


    /**
     * For a completed track, confirming returns RESULT_OK with the completed extra and closes the
     * screen. Otherwise the map tab is disabled and a non-cancelable dialog with no positive
     * listener is shown.
     */
    public void onTrackCompletedEvent(boolean completed) {
        CustomDialog ad;

        if (completed) {
            ad = new CustomDialog(MapAndPlayerActivity.this, R.string.path_completed, R.string.path_completed_text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapAndPlayerActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra(COMPLETED_KEY_EXTRA, true) );
                    MapAndPlayerActivity.this.finish();
                }
            }, null);
            ad.setCancelable(true);
        } else {
            mapButton.setEnabled(false);
            ad = new CustomDialog(MapAndPlayerActivity.this, R.string.path_completed, R.string.path_completed_text, null);
            ad.setCancelable(false);
        }
        ad.setDialogTint(selectedPath.getColorID());
        ad.setPositiveButtonText(getString(R.string.path_completed_button));
        ad.show();
    }

    /**
     * Back goes through the same exit confirmation as the back button.
     */
    @Override
    public void onBackPressed() {
        showExitConfirmDialog();
    }

    @Override
    public void onDestroy() {
        // Navigation is stopped and the audio service unbound before the activity is torn down.
        if (mapFragment != null && mapFragment instanceof MapBoxNavigationViewFragment)
            ((MapBoxNavigationViewFragment) mapFragment).stopNavigation();

        if (playerFragment != null)
            playerFragment.unBoundAudioService();
        super.onDestroy();
    }


    /**
     * Non-null while the off-route dialog is open; hideOffRouteDialog sets it back to null.
     */
    CustomDialog dialogOffRoute = null;

    public void showOffRouteDialog(boolean isDeviationDialog) {
    }

    /**
     * Accepting a reroute rebuilds the route and hides the dialog as a non-user action, which
     * resets the request counter and time.
     */
    private void onOffRouteYesClicked(View view) {
        ((MapBoxNavigationViewFragment) mapFragment).CreateRouteMultiWaypoints(
                true,
                true,
                true,
                null);
        hideOffRouteDialog(false);
    }

    /**
     * Close and cancel count as user actions, so the recorded off-route request survives.
     */
    private void onOffRouteCloseClicked(View view) {
        hideOffRouteDialog(true);
    }

    private void onOffRouteCancelClicked(View view) {
        hideOffRouteDialog(true);
    }

    /**
     * Skips the show when no off-route request is recorded, or when the navigation fragment's last
     * off-route event was not a custom one.
     */
    private void onOffRouteDelayedShow() {
        dialogOffRouteDelayedShowPending = false;
        if (dialogOffRouteSequenceCounter == 0 && dialogOffRouteFirstRequestedTime < 0) return;
        if (mapFragment != null && mapFragment instanceof MapBoxNavigationViewFragment)
            if (!((MapBoxNavigationViewFragment)mapFragment).lastOffRouteCustom) return;
        showOffRouteDialog(true);
    }

    /**
     * Only a non-user hide clears the request tracking; with no dialog open nothing else happens.
     */
    public void hideOffRouteDialog(boolean userAction) {
        if (!userAction) {
            dialogOffRouteFirstRequestedTime = -1;
            dialogOffRouteSequenceCounter = 0;
        }

        boolean hasDialog = (dialogOffRoute != null);
        if (!hasDialog) return;

        dialogOffRoute.cancel();
        dialogOffRoute = null;
        dialogOffRouteLastTime = new Date().getTime();

        // Each saved flag is cleared only when the player fragment exists, so its audio can still
        // be restored on a later hide.
        if (dialogOffRouteSavedAudio) {
            if (playerFragment != null) {
                dialogOffRouteSavedAudio = false;
                playerFragment.audioServiceBinder.resumeAudio();
            }
        }

        if (dialogOffRouteSavedAmbient) {
            if (playerFragment != null) {
                dialogOffRouteSavedAmbient = false;
                playerFragment.audioServiceBinder.AmbientAudioFadeIn();
            }
        }
    }


    CustomDialog dialogOutOfCollio = null;

    /**
     * The positive button closes the screen; the negative button has no listener.
     */
    public void showOutOfCollioDialog() {

        dialogOutOfCollio = new CustomDialog(this, R.string.warning, R.string.navigation_outofcollio, view->{
            finish();
        }, null);
        dialogOutOfCollio.setCancelable(true);
        dialogOutOfCollio.setDialogTint(selectedPath.getColorID());
        dialogOutOfCollio.setPositiveButtonText(getString(R.string.exit));
        dialogOutOfCollio.setNegativeButtonText(getString(R.string.undo));

        dialogOutOfCollio.show();
    }

    CustomDialog dialogErr = null;
    /**
     * The positive button closes the screen; the negative button only closes this dialog.
     */
    public void showNetworkErrorDialog() {
        dialogErr = new CustomDialog(this, R.string.warning, R.string.navigation_network_error, view->{
            finish();
        }, view->{
            dialogErr.cancel();
        });
        dialogErr.setCancelable(true);
        dialogErr.setDialogTint(selectedPath.getColorID());
        dialogErr.setPositiveButtonText(getString(R.string.exit));
        dialogErr.setNegativeButtonText(getString(R.string.undo));

        dialogErr.show();
    }

    /**
     * Leaves at once when not navigating and nothing is playing; otherwise asks first and stops
     * navigation before finishing.
     */
    private void showExitConfirmDialog() {
        if (!isNavigation && playerFragment.isPlaying == false) {
            finish();
        } else {
            int message = isNavigation ? R.string.stop_navigation_dialog : R.string.stop_player_dialog;

            CustomDialog ad = new CustomDialog(MapAndPlayerActivity.this, R.string.warning, message, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mapFragment != null && mapFragment instanceof MapBoxNavigationViewFragment)
                        ((MapBoxNavigationViewFragment) mapFragment).stopNavigation();
                    MapAndPlayerActivity.this.finish();
                }
            }, null);
            ad.setCancelable(true);
            ad.setDialogTint(selectedPath.getColorID());
            ad.setPositiveButtonText(getString(R.string.exit));
            ad.setNegativeButtonText(getString(R.string.undo));
            ad.show();
        }
    }

    /**
     * Stores the user's choice and applies it to the navigation fragment straight away.
     */
    public void setMuteMap(boolean isMutingDirections) {
        this.isMutingDirections = isMutingDirections;
        UpdateMutingState();
    }

    /**
     * Speech is muted when the user chose to mute or Unity is playing; the second argument is
     * false only while Unity plays.
     */
    public void UpdateMutingState() {
        if (mapFragment != null && mapFragment instanceof MapBoxNavigationViewFragment)
            ((MapBoxNavigationViewFragment) mapFragment).OnSpeechMutedState(isMutingDirections || isUnityPlaying, !isUnityPlaying);
    }


    // background location permission

    public void showBackgroundPermissionDialog() {

        // Android 10 gets its own explanation text, and every other version gets the Android 11
        // text.
        int message = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ?
                        R.string.dialog_bg_permission_text_android_10 :
                        R.string.dialog_bg_permission_text_android_11;

        CustomDialog ad = new CustomDialog(MapAndPlayerActivity.this, R.string.dialog_bg_permission_title, message, null);
        ad.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of this request comes back to onRequestPermissionsResult with request
                // code 2.
                int bgLocationRequestCode = 2;
                String bgLocationPermission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                requestPermissions( new String[]{ bgLocationPermission }, bgLocationRequestCode );
                ad.dismiss();
            }
        });
        // Not cancelable, so the dialog closes only after the permission request is made.
        ad.setCancelable(false);
        ad.setDialogTint(selectedPath.getColorID());
        ad.setPositiveButtonText(getString(R.string.dialog_bg_permission_button));
        ad.show();
    }
}
