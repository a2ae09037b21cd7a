/*
 * Hosts the audio tour player: a local HTML page in a WebView, backed by a bound AudioService, for
 * the path currently selected in the application. The page calls the Java methods in
 * CustomJavascriptInterface, and Java answers by dispatching CustomEvents back into the page
 * through emitJavascriptEvent. Audio tours play through the service binder, whose play, pause and
 * completion callbacks update shared state such as isPlaying and lastPlayingTourWrapper. Other
 * tour types open a dialog that hands off to UnityActivity. Completing or opening tours and tips
 * writes completion flags and achievement points to the application's storage data.
 */
package it.ikon.isonzoxr.ui.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import it.ikon.isonzoxr.BaseActivity;
import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.Achievement;
import it.ikon.isonzoxr.models.AudioTourWrapper;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.Tip;
import it.ikon.isonzoxr.models.TourWrapper;
import it.ikon.isonzoxr.ui.CustomComponents.CustomDialog;
import it.ikon.isonzoxr.ui.MapAndPlayerActivity;
import it.ikon.isonzoxr.ui.UnityActivity;
import it.ikon.isonzoxr.utils.AudioService;
import it.ikon.isonzoxr.utils.AudioServiceBinder;
import it.ikon.isonzoxr.utils.CustomWebChromeClient;
import it.ikon.isonzoxr.utils.UnityUtilities;

import java.io.File;
import java.util.List;

/**
 * The owning activity must be a MapAndPlayerActivity: nearly every callback casts getActivity() to
 * it without a check.
 */
public class AudioPlayerFragment extends Fragment {
    public static final int QR_REQUEST_CODE = 1;
    /**
     * Read by the progress thread in startUpdatingProgress, which loops only while this is true,
     * so it must stay volatile for that thread to see the change the service callbacks make.
     */
    public volatile boolean isPlaying = false;
    /**
     * Gates every call to emitJavascriptEvent; enableJavascriptEvents toggles it, and on re-enable
     * it resends the resume and current play state.
     */
    private boolean canSendJavascriptEvents = true;
    private WebView webView;
    private FrameLayout webviewContainer;
    /**
     * The audio tour most recently started by playTour; the completion listener, the progress
     * thread, pause and seek all act on this instance.
     */
    private AudioTourWrapper lastPlayingTourWrapper;
    /**
     * Stays null until onServiceConnected runs, so methods that run before the asynchronous bind
     * completes must check it.
     */
    public AudioServiceBinder audioServiceBinder = null;

    /**
     * The service connection is the point where the player becomes usable: it stores the binder,
     * wires its callbacks, starts the ambient track and may autoplay the first audio stop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioServiceBinder = ((AudioServiceBinder) service);
            // The ambient master multiplier is only ever full (1.0) or silent (0), depending on
            // the stored ambient-audio setting.
            audioServiceBinder.volumeAudioAmbientMasterMultiplier = IsonzoXRApplication.getStorageData().isAmbientAudioOn() ? 1.0f : 0;
            audioServiceBinder.UpdateAmbientAudioVolume();

            audioServiceBinder.setOnAudioStatusChanged(new AudioServiceBinder.OnAudioStatusChanged() {
                @Override
                public void onPlay() {
                    // onPlay mutes the map callouts and starts a fresh polling thread each time.
                    // That thread ends as soon as onPause sets isPlaying back to false.
                    AudioPlayerFragment.this.isPlaying = true;

                    // Disattivare la callout della mappa
                    MapAndPlayerActivity activity = (MapAndPlayerActivity) AudioPlayerFragment.this.getActivity();
                    activity.setMuteMap(true);

                    AudioPlayerFragment.this.startUpdatingProgress();
                }

                @Override
                public void onPause() {
                    AudioPlayerFragment.this.isPlaying = false;

                    // Attivare la callout della mappa
                    MapAndPlayerActivity activity = (MapAndPlayerActivity) AudioPlayerFragment.this.getActivity();
                    activity.setMuteMap(false);
                }
            });
            // On completion the tour is reset to the beginning, marked completed and rewarded
            // once, and the page is told through audio_ended_event.
            audioServiceBinder.setOnAudioCompletedListener(() -> {
                if (lastPlayingTourWrapper != null) {
                    // This flag is read before completeTour runs, so the new-tips voice message
                    // below plays only the first time this tour finishes.
                    boolean completed = lastPlayingTourWrapper.isCompleted();
                    Log.d("AudioProgress", "!!!!Audio ended!!!!");

                    emitJavascriptEvent("audio_ended_event", "\"" + lastPlayingTourWrapper.getId() + "\"");

                    // Resetting progress and last position makes the next playTour start at 0 ms
                    // instead of resuming at the end.
                    lastPlayingTourWrapper.setProgress(0f);
                    lastPlayingTourWrapper.setLastMs(0);
                    IsonzoXRApplication.getStorageData().completeTour(lastPlayingTourWrapper.getId());

                    // Points are granted only when the achievement for this tour id is not yet
                    // unlocked. Replaying a finished tour adds nothing.
                    if (!IsonzoXRApplication.getStorageData().isAchievementUnlocked(lastPlayingTourWrapper.getId())) {
                        IsonzoXRApplication.getStorageData().unlockAchievement(lastPlayingTourWrapper.getId());
                        for (Achievement achievement : lastPlayingTourWrapper.getAchievements()) {
                            IsonzoXRApplication.getStorageData().addAchievementPoints(achievement.getId(), achievement.getPoints());
                        }
                    }
                    ((MapAndPlayerActivity) getActivity()).setEcoPointsSummaryLabel();

                    // The voice prompt is used only when the map fragment is the MapBox navigation
                    // view; otherwise the player is shown silently.
                    if (!completed && lastPlayingTourWrapper.getTips().size() > 0) {
                        getActivity().runOnUiThread(() -> {
                            MapAndPlayerActivity activity = (MapAndPlayerActivity) getActivity();
                            activity.ShowPlayer();
                            if (activity.mapFragment != null && activity.mapFragment instanceof MapBoxNavigationViewFragment) {
                                ((MapBoxNavigationViewFragment) activity.mapFragment).ReadMessageWithVoice(getContext().getResources().getString(R.string.audio_message_new_tips), false);
                            }
                        });
                    }
                    // The ambient track fades back in once the narration has ended.
                    audioServiceBinder.AmbientAudioFadeIn();
                }
            });
            // ambientAudioTour is set by loadTours; it stays null when the path has no START tour.
            audioServiceBinder.AmbientAudioStart(ambientAudioTour);
            Path dataPath = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
            // On non-GPS paths the tour at index 1 starts automatically with resetTime true,
            // unless it is already completed. The path must therefore hold at least two tours.
            if (!dataPath.isGps()) {
                // Check stato completamento del secondo POI
                TourWrapper secondPoi = dataPath.getTours().get(1);
                if (!secondPoi.isCompleted()) {
                    audioServiceBinder.pauseAudio();
                    playTour(secondPoi, true);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * The most recent VR or AR/PV chooser dialog; playTour dismisses it before starting anything
     * new.
     */
    private Dialog lastDialog = null;

    private boolean isBound = false;
    private WebView tipWebview;
    /**
     * A TIP or PV tour handed over by playScannedTour. It waits here until resumed() acts on it.
     */
    private TourWrapper scannedTour = null;
    /**
     * When true, resumed() opens the scanned tour's first tip instead of playing it.
     */
    private boolean showTip = false;
    /**
     * The path's START audio tour, used as the ambient background track.
     */
    private AudioTourWrapper ambientAudioTour = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts here, before any view exists. onServiceConnected may therefore arrive
        // before or after onActivityCreated, and both places start the ambient audio.
        initAudioService();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, null);
        webviewContainer = view.findViewById(R.id.webview_container);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadTours runs before the WebView is built, so tip and audio data are loaded before the
        // page can request the tour list.
        loadTours();
        initWebview();

        // If the service is already bound, the ambient track restarts here, but only in navigation
        // mode. Otherwise onServiceConnected starts it.
        if (audioServiceBinder != null) {
            // Avviare l'audio ambiente solo durante la navigazione
            if (((MapAndPlayerActivity) getContext()).isNavigation) {
                audioServiceBinder.AmbientAudioStart(ambientAudioTour);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only TIP and PV payloads are kept; other types are ignored. Nothing plays here: the stored
     * tour is acted on in resumed().
     */
    public void playScannedTour(TourWrapper scannedTour) {
        if (scannedTour.getPayload() == TourWrapper.TourType.TIP ||
                scannedTour.getPayload() == TourWrapper.TourType.PV) {

            this.scannedTour = scannedTour;
            showTip = scannedTour.getPayload() == TourWrapper.TourType.TIP;
        }
    }

    /**
     * For a PV scan without a pending tip, the tour plays and scannedTour is kept. The openAr
     * start button then sets showTip, so the next resume opens the tip and clears both fields.
     */
    public void resumed() {
        if (scannedTour != null) {
            if (scannedTour.getPayload() == TourWrapper.TourType.PV && scannedTour != null && !showTip) {
                playTour(scannedTour, true);
            }
            if (showTip && (scannedTour.getPayload() == TourWrapper.TourType.PV ||
                    scannedTour.getPayload() == TourWrapper.TourType.TIP)) {

                // Only the first tip of the scanned tour is shown; a tour with no tips would fail
                // on get(0).
                openTip(scannedTour.getTips().get(0));
                scannedTour = null;
                showTip = false;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ambient track stops with the view, while the bound service itself stays alive.
        if (audioServiceBinder != null) {
            audioServiceBinder.AmbientAudioStop();
        }
    }

    /**
     * The player page is loaded from the app's assets. JavaScript is enabled so it can call
     * AndroidInterface, and autoplay is allowed without a user gesture.
     */
    private void initWebview() {
        webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new CustomWebChromeClient(getActivity()));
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
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webviewContainer.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Page calls into CustomJavascriptInterface go out through this name; all replies come
        // back as DOM CustomEvents from emitJavascriptEvent.
        webView.addJavascriptInterface(new CustomJavascriptInterface(), "AndroidInterface");
        webView.loadUrl("file:///android_asset/player/index.html");
    }

    /**
     * Loads tip and audio data for every tour of the selected path and records the START tour as
     * ambientAudioTour.
     */
    private void loadTours() {
        IsonzoXRApplication dataApp = (IsonzoXRApplication) getActivity().getApplication();
        Path path = dataApp.paths.get(dataApp.selectedPathIndex);
        List<TourWrapper> tours = path.getTours();

        try {
            for (TourWrapper tour : tours) {
                for (Tip tip : tour.getTips()) {
                    tip.loadTipData();
                }

                // Either condition leads to the cast, so a tour with payload AUDIO must be an
                // AudioTourWrapper. A START tour is only picked up here if it is an
                // AudioTourWrapper.
                if (tour.getPayload() == TourWrapper.TourType.AUDIO || tour instanceof AudioTourWrapper) {
                    ((AudioTourWrapper) tour).loadAudioData();
                    if (tour.getPayload() == TourWrapper.TourType.START) {
                        ambientAudioTour = ((AudioTourWrapper) tour);
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure while loading shows a dialog that cannot be dismissed; its button
            // finishes the activity.
            CustomDialog customDialog = new CustomDialog(getActivity(), R.string.error, R.string.error_redirect_home, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
            customDialog.setCancelable(false);
            customDialog.show();
        }
    }

    private void openTip(Tip tip) {
        // Add achievements
        if (!IsonzoXRApplication.getStorageData().isTipUnlocked(tip.getId())) {
            for (Achievement achievement : tip.getAchievements()) {
                IsonzoXRApplication.getStorageData().addAchievementPoints(achievement.getId(), achievement.getPoints());
            }
            IsonzoXRApplication.getStorageData().unlockTip(tip.getId());
            ((MapAndPlayerActivity) getActivity()).setEcoPointsSummaryLabel();
        }

        // This runs on the UI thread because openTip is also reached from JavaScript interface
        // calls, which arrive off the main thread.
        getActivity().runOnUiThread(() -> {
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.tip_layout);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            dialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            TextView title = dialog.findViewById(R.id.title);
            title.setText(Html.fromHtml(tip.getTitle(), Html.FROM_HTML_MODE_COMPACT));
            // The title takes the selected path's colour, as the VR and AR dialogs do.
            title.setTextColor(ContextCompat.getColor(getActivity(), ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath().getColorID()));

            FrameLayout webviewContainer = dialog.findViewById(R.id.webview_container);
            tipWebview = new WebView(getActivity());
            // Every link tapped inside the tip text opens in an external viewer through
            // ACTION_VIEW. Returning true keeps the embedded WebView on the tip.
            tipWebview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(i);
                    return true;
                }
            });
            tipWebview.setWebChromeClient(new CustomWebChromeClient(getActivity()));
            WebSettings webSettings = tipWebview.getSettings();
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
            tipWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The tip text is HTML rendered from a string, with no base URL.
            tipWebview.loadDataWithBaseURL(null, tip.getText(), "text/html", "utf-8", null);
            webviewContainer.addView(tipWebview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            ImageView imageView = dialog.findViewById(R.id.image);

            // The image is loaded only once the dialog is shown, when imageView has a measured
            // width. resize(width, 0) lets Picasso keep the aspect ratio for the height.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Picasso.get()
                            .load(new File(tip.getImagePath()))
                            .placeholder(R.drawable.placeholder)
                            .resize(imageView.getWidth(), 0)
                            .centerCrop()
                            .into(imageView);
                }
            });

            // The window is made non-focusable before show() and focusable again after it, so the
            // dialog takes the activity's immersive system UI flags without bringing back the
            // system bars. The same sequence is used in all three dialogs.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().getDecorView().setSystemUiVisibility(BaseActivity.ui_flags);
            dialog.show();
            // The full-screen size is applied after show(), once the window exists.
            dialog.getWindow().setAttributes(layoutParams);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        });
    }

    /**
     * Offers two buttons that launch the same tour in Unity, one without and one with cardboard
     * mode.
     */
    private void openVR360(TourWrapper tour) {
        getActivity().runOnUiThread(() -> {
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.dialog_vr_cardboard_layout);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

            TextView title = dialog.findViewById(R.id.title);
            Button vrButton = dialog.findViewById(R.id.vrB);
            Button cardboardButton = dialog.findViewById(R.id.cardboardB);

            Path dataPath = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
            title.setTextColor(ContextCompat.getColor(getActivity(), dataPath.getColorID()));
            vrButton.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), dataPath.getColorID()));
            cardboardButton.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), dataPath.getColorID()));

            vrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    openUnityPlayer(tour, false);
                }
            });

            cardboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    openUnityPlayer(tour, true);
                }
            });

            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().getDecorView().setSystemUiVisibility(BaseActivity.ui_flags);
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Kept so that a later playTour dismisses this chooser.
            lastDialog = dialog;
        });
    }

    /**
     * Builds one dialog for two cases: isAr true shows the scan-the-panel text and icon, false
     * shows the pop-up video text.
     */
    private void openAr(TourWrapper tour, boolean isAr) {
        getActivity().runOnUiThread(() -> {
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.dialog_headphones_ar);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

            TextView title = dialog.findViewById(R.id.title);
            ImageView imageView = dialog.findViewById(R.id.image);
            Button startButton = dialog.findViewById(R.id.button);

            Path dataPath = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
            title.setTextColor(ContextCompat.getColor(getActivity(), dataPath.getColorID()));

            if (isAr) {
                title.setText(R.string.shot_the_panel);
                TextView text = dialog.findViewById(R.id.text);
                text.setText(R.string.ar_description);
                imageView.setImageResource(R.drawable.icon_scan_panel);
            } else {
                title.setText(R.string.start_pv);
                TextView text = dialog.findViewById(R.id.text);
                text.setText(R.string.pv_description);
                imageView.setImageResource(R.drawable.icon_popup_video);
            }

            startButton.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), dataPath.getColorID()));
            startButton.setText(R.string.start);

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    openUnityPlayer(tour, false);
                    // Flags that the scanned tour's tip should open when the fragment is next
                    // resumed after Unity returns.
                    showTip = scannedTour != null;
                }
            });

            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().getDecorView().setSystemUiVisibility(BaseActivity.ui_flags);
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            lastDialog = dialog;
        });
    }

    /**
     * Marks non-audio tours completed, saves and pauses the current audio state, stops navigation
     * if allowed, logs analytics and starts UnityActivity with the prefs it reads.
     */
    private void openUnityPlayer(TourWrapper tour, boolean useCardboard) {
        String tourId = tour.getId();
        // PV counts as AR here; isPV then separates pure PV from AR.
        boolean isAr = tour.getPayload() == TourWrapper.TourType.AR || tour.getPayload() == TourWrapper.TourType.PV;
        boolean isPV = tour.getPayload() == TourWrapper.TourType.PV;

        // An AR tour whose point is more than 50 metres from the last known location, or when no
        // location is known, opens as PV instead. For example, a distance of 120 m gives isPV true
        // unless the demo location is active.
        if (isAr && !isPV) {
            try {
                Location userLocation = ((IsonzoXRApplication) getActivity().getApplication()).locationManager.getLastKnownLocation();

                // Controllo distanza dai Tour AR
                if (userLocation == null || tour.getLocation().distanceTo(userLocation) > 50) {
                    // Lontano dal punto AR: apertura in modalità PV, tranne con posizione demo
                    isPV |= !IsonzoXRApplication.isDemoLocation;
                }
            } catch (Exception ex) {
                // A failure in the location lookup is only logged, and the tour opens in the mode
                // already chosen.
                Log.e("Error", ex.getMessage());
            }
        }

        // Tutti i tour tranne audio (quindi Video360, VR, AR e PV) impostati come già completati
        // l'audio non può diventare completato come condizione iniziale
        if (tour.getPayload() != TourWrapper.TourType.AUDIO) {
            // Se non è già completato, lo metto nello storage delle rotte come completato
            if (!tour.isCompleted()) {
                IsonzoXRApplication.getStorageData().completeTour(tour.getId());

                // Gestione achievements
                if (!IsonzoXRApplication.getStorageData().isAchievementUnlocked(tourId)) {
                    IsonzoXRApplication.getStorageData().unlockAchievement(tour.getId());
                    for (Achievement achievement : tour.getAchievements()) {
                        IsonzoXRApplication.getStorageData().addAchievementPoints(achievement.getId(), achievement.getPoints());
                    }
                }
            }
        }

        // The states saved here let the activity restore narration and ambient audio when Unity
        // returns.
        MapAndPlayerActivity activity = (MapAndPlayerActivity) AudioPlayerFragment.this.getActivity();
        if (activity != null) {
            activity.isUnityPlaying = true;

            if (activity.playerFragment != null) {
                activity.playAudioOnResume = isPlaying;
                activity.playAmbientOnResume = audioServiceBinder.AmbientAudioIsActive();

                // Pausing triggers the onPause callback, which resets isPlaying and unmutes the
                // map.
                audioServiceBinder.pauseAudio();
                audioServiceBinder.AmbientAudioFadeOut();
            }

            if (activity.mapFragment != null && activity.mapFragment instanceof MapBoxNavigationViewFragment) {
                if (((MapBoxNavigationViewFragment) activity.mapFragment).allowPauseReStartNavigation) {
                    ((MapBoxNavigationViewFragment) activity.mapFragment).stopNavigation();
                }
            }
        }

        Bundle bundle = new Bundle();
        // trim() removes the trailing space when cardboard is off, so the value reads "Unity-VR
        // cardboard" or "Unity-AR".
        bundle.putString("content_type", String.format("Unity-%s %s", tour.getPayload().toString(), (useCardboard ? "cardboard" : "")).trim());
        bundle.putString("item_category", String.format("%s", ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath().getName()));
        bundle.putString("item_id", String.format("%s/%s", ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath().getName(), tour.getName()));
        ((MapAndPlayerActivity) getActivity()).mFirebaseAnalytics.logEvent("select_content", bundle);

        // The tour id goes into the second argument for non-AR tours and into the fifth for AR and
        // PV tours; the other slot gets null.
        UnityUtilities.WriteUnityPrefs(getContext(), isAr ? null : tourId, null, useCardboard, isAr ? tourId : null, isPV, false);
        Intent intent = new Intent(getActivity(), UnityActivity.class);
        // REORDER_TO_FRONT reuses an existing UnityActivity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);
    }

    /**
     * data is inserted verbatim as a JavaScript literal, so callers wrap strings in escaped quotes
     * or pass JSON. Posting to the WebView runs the script on the UI thread, which the progress
     * thread depends on.
     */
    public void emitJavascriptEvent(String name, String data) {
        if (canSendJavascriptEvents) {
            webView.post(() -> webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(\"" + name + "\", { \"detail\":" + data + " }));", null));
        }
    }

    /**
     * On re-enable the page gets activity_resumed_event and, if audio is playing, a fresh
     * play_event so it can resync.
     */
    public void enableJavascriptEvents(boolean isEnable) {
        canSendJavascriptEvents = isEnable;
        if (canSendJavascriptEvents) {
            emitJavascriptEvent("activity_resumed_event", "\"\"");
            if (isPlaying) {
                emitJavascriptEvent("play_event", "\"" + lastPlayingTourWrapper.getId() + "\"");
            }
        }
    }

    /**
     * Any open chooser dialog is dismissed first. Audio tours then play through the binder, and
     * VR, AR and PV tours open their dialog.
     */
    public void playTour(TourWrapper tour, boolean resetTime) {
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }

        // Only AudioTourWrapper instances with payload AUDIO play in-app.
        if (tour instanceof AudioTourWrapper && tour.getPayload() == TourWrapper.TourType.AUDIO) {
            if (isPlaying) {
                // The current track is stopped before the file is swapped.
                audioServiceBinder.stopAudio();
            }
            lastPlayingTourWrapper = ((AudioTourWrapper) tour);

            audioServiceBinder.setAudioFileUri(Uri.parse(lastPlayingTourWrapper.getFilePath()));
            audioServiceBinder.setStreamAudio(true);
            if (audioServiceBinder.getContext() == null) {
                audioServiceBinder.setContext(getActivity());
            }

            // Playback starts at 0 when a reset is requested, when the saved progress is 100 or
            // more, or when it is 0. For example, progress 40 with lastMs 75000 and resetTime
            // false resumes at 75000 ms.
            if (resetTime || lastPlayingTourWrapper.getProgress() >= 100f || lastPlayingTourWrapper.getProgress() == 0) {
                lastPlayingTourWrapper.setProgress(0f);
                audioServiceBinder.startAudio(0);
            } else {
                audioServiceBinder.startAudio(lastPlayingTourWrapper.getLastMs());
            }

            emitJavascriptEvent("play_event", "\"" + tour.getId() + "\"");
        } else {
            if (isPlaying) {
                audioServiceBinder.stopAudio();
            }

            MapAndPlayerActivity activity = (MapAndPlayerActivity) AudioPlayerFragment.this.getActivity();
            // The dialogs open only while the activity is in the foreground. A background call
            // still stops any playing audio and then does nothing else.
            if (activity.isForeground) {
                if (tour.getPayload() == TourWrapper.TourType.VR) {
                    openVR360(tour);
                } else if (tour.getPayload() == TourWrapper.TourType.AR) {
                    openAr(tour, true);
                } else if (tour.getPayload() == TourWrapper.TourType.PV) {
                    openAr(tour, false);
                }
            }
        }

        ((MapAndPlayerActivity) getActivity()).setEcoPointsSummaryLabel();
    }

    private void initAudioService() {
        bindAudioService();
    }

    /**
     * Polls the binder every 500 ms and pushes progress_event only when the value changed. The
     * lastMs saved alongside it is what playTour later resumes from.
     */
    private void startUpdatingProgress() {
        new Thread(() -> {
            while (isPlaying) {
                try {
                    if (audioServiceBinder != null) {
                        float progress = audioServiceBinder.getAudioProgress();

                        if (lastPlayingTourWrapper != null && progress != lastPlayingTourWrapper.getProgress()) {
                            Log.d("AudioProgress", "" + progress);
                            lastPlayingTourWrapper.setProgress(progress);
                            lastPlayingTourWrapper.setLastMs(audioServiceBinder.getCurrentAudioPosition());
                            emitJavascriptEvent("progress_event", "{ \"id\": \"" + lastPlayingTourWrapper.getId() + "\", \"progress\": " + progress + "}");
                        }
                    }

                    // Exceptions, including interruption of the sleep, are swallowed and the loop
                    // keeps going while isPlaying holds.
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Binds through the application context, so the binding is not tied to the activity's
     * lifetime; the binder arrives later in onServiceConnected.
     */
    private void bindAudioService() {
        if (audioServiceBinder == null) {
            Intent serviceIntent = new Intent(getActivity(), AudioService.class);
            isBound = IsonzoXRApplication.getAppContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Audio is stopped and the service unbound only when a bind succeeded and the binder has
     * arrived.
     */
    public void unBoundAudioService() {
        if (isBound && serviceConnection != null && audioServiceBinder != null) {
            audioServiceBinder.stopAudio();
            IsonzoXRApplication.getAppContext().unbindService(serviceConnection);
        }
    }

    /**
     * Methods here are invoked by the page's JavaScript on a background thread, not the UI thread,
     * which is why UI work is posted with runOnUiThread. Results return as CustomEvents.
     */
    class CustomJavascriptInterface {
        /**
         * The first seek always goes through playTour, which binds the tour and resumes it at the
         * requested position.
         */
        private boolean firstSeek = true;

        @JavascriptInterface
        public void isNavigation() {
            Path path = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
            String isNavigation = "true";
            // Reports false only for GPS paths while the activity is not in navigation mode; every
            // other case is true.
            if (!((MapAndPlayerActivity) getActivity()).isNavigation && path.isGps()) {
                isNavigation = "false";
            }

            emitJavascriptEvent("is_navigation_event", isNavigation);
        }

        @JavascriptInterface
        public void getPathColor() {
            Path path = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
            String hexColor = AudioPlayerFragment.this.getResources().getString(path.getColorID());
            // This moves the leading alpha pair of an Android colour string to the end. For
            // example, "#FF336699" becomes "#336699FF", the #RRGGBBAA order the page expects.
            hexColor = "#" + hexColor.substring(3) + hexColor.substring(1, 3);

            emitJavascriptEvent("get_path_color_event", "{ \"color\": \"" + hexColor + "\", \"index\": " + ((IsonzoXRApplication) getActivity().getApplication()).selectedPathIndex + "}");
        }

        @JavascriptInterface
        public void getToursList() {
            Path path = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();

            // The path supplies the list as JSON text, which emitJavascriptEvent passes on
            // unquoted.
            String tours = path.getToursJson();
            emitJavascriptEvent("get_tours_list_event", tours);
        }

        @JavascriptInterface
        public void play(String tourId) {
            Path path = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
            // resetTime is false, so a partly played tour resumes at its saved position.
            playTour(path.getTour(tourId), false);
        }

        @JavascriptInterface
        public void pause(boolean resetAmbient) {
            // Audio is paused but not stopped, so a later seek or play can continue it;
            // resetAmbient also fades out the ambient track.
            audioServiceBinder.pauseAudio();
            emitJavascriptEvent("pause_event", "\"" + lastPlayingTourWrapper.getId() + "\"");
            if (resetAmbient) {
                audioServiceBinder.AmbientAudioFadeOut();
            }
        }

        @JavascriptInterface
        public void seek(int ms, String tourId) {
            // La prima volta che avvio l'audio la webview segna 0 quindi devo forzare 50%
            Log.d("AudioSeek", ms + "");

            // A seek on a different tour, or the very first seek, forces progress to 50 with
            // lastMs = ms. With that setting, playTour's resume branch starts at ms rather than at
            // 0.
            if (firstSeek || !lastPlayingTourWrapper.getId().equals(tourId)) {
                firstSeek = false;
                TourWrapper tourWrapper = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath().getTour(tourId);
                ((AudioTourWrapper) tourWrapper).setLastMs(ms);
                ((AudioTourWrapper) tourWrapper).setProgress(50f);

                playTour(tourWrapper, false);
            } else {
                // For the same tour, playback restarts at the new position and the page is told it
                // is playing.
                audioServiceBinder.startAudio(ms);
                emitJavascriptEvent("play_event", "\"" + lastPlayingTourWrapper.getId() + "\"");
            }
        }

        @JavascriptInterface
        public void showTip(String tourId, String tipId) {
            Path path = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
            TourWrapper tour = path.getTour(tourId);
            for (Tip tip : tour.getTips()) {
                if (tip.getId().equals(tipId)) {
                    openTip(tip);
                    break;
                }
            }
        }

        /**
         * Pauses audio and navigation in the same way as openUnityPlayer, then opens Unity for QR
         * scanning with no tour selected.
         */
        @JavascriptInterface
        public void scanQR() {
            MapAndPlayerActivity activity = (MapAndPlayerActivity) AudioPlayerFragment.this.getActivity();
            if (activity != null) {
                activity.isUnityPlaying = true;

                if (activity.playerFragment != null) {
                    activity.playAudioOnResume = isPlaying;
                    activity.playAmbientOnResume = audioServiceBinder.AmbientAudioIsActive();

                    audioServiceBinder.pauseAudio();
                    audioServiceBinder.AmbientAudioFadeOut();
                }

                if (activity.mapFragment != null && activity.mapFragment instanceof MapBoxNavigationViewFragment) {
                    if (((MapBoxNavigationViewFragment) activity.mapFragment).allowPauseReStartNavigation) {
                        ((MapBoxNavigationViewFragment) activity.mapFragment).stopNavigation();
                    }
                }
            }

            UnityUtilities.WriteUnityPrefs(getContext(), "", null, false, "", false, false);
            Intent intent = new Intent(getActivity(), UnityActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

        @JavascriptInterface
        public void manualUnlock(String tourId) {
            Path path = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
            // Locked state changes only on non-linear paths. The map then recalculates unlocks,
            // refreshes POI icons and rebuilds the multi-waypoint route on the UI thread.
            if (!path.isLinear()) {
                // Cambiamo lo stato a non locked solo se non è un tour lineare
                IsonzoXRApplication.getStorageData().unlockTour(tourId);

                MapAndPlayerActivity activity = (MapAndPlayerActivity) getActivity();
                if (activity.mapFragment != null && activity.mapFragment instanceof MapBoxNavigationViewFragment) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ricalcolo lo stato dei tour
                            ((MapBoxNavigationViewFragment) activity.mapFragment).NormalizeUnlocks();
                            // Update delle icone
                            ((MapBoxNavigationViewFragment) activity.mapFragment).UpdatePoiIcons();
                            // Aggiorno la rotta con i waypoints
                            ((MapBoxNavigationViewFragment) activity.mapFragment).CreateRouteMultiWaypoints(true, true, true, null);
                        }
                    });
                }
            }

            // Tutti manualmente passano come completati
            IsonzoXRApplication.getStorageData().manualUnlockTour(tourId);
        }

        @JavascriptInterface
        public void switchToMapTab() {
            getActivity().runOnUiThread(() -> {
                ((MapAndPlayerActivity) getActivity()).ShowMap();
            });
        }
    }
}
