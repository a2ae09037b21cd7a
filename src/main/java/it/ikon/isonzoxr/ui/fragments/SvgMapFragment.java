/*
 * Shows the selected path as a bundled HTML page in a WebView and connects it to native code
 * through a JavaScript bridge. onCreate takes the selected path from the application and marks its
 * first tour as unlocked in storage. onActivityCreated builds the WebView inside the container
 * that onCreateView inflated, and onDestroyView removes and destroys it. The page calls
 * getUnlocked to receive the names of unlocked tours, and showContent to play a tour on the host's
 * player. Events go back to the page through emitJavascriptEvent as window CustomEvents.
 */
package it.ikon.isonzoxr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.TourWrapper;
import it.ikon.isonzoxr.ui.MapAndPlayerActivity;
import it.ikon.isonzoxr.utils.CustomWebChromeClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SvgMapFragment extends Fragment {
    private WebView webView;
    private FrameLayout webviewContainer;
    private boolean canSendJavascriptEvents = true;

    private Path path;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_svg_map, null);
        webviewContainer = v.findViewById(R.id.webview_container);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is read once here, so a later change of selection does not reach this fragment.
        // The next call needs the path to have at least one tour.
        this.path = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
        IsonzoXRApplication.getStorageData()
                .unlockTour(path.getTours().get(0).getId());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so webviewContainer is already set when initWebview adds
        // the WebView to it.
        initWebview();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is detached from its container before destroy is called on it.
        webviewContainer.removeView(webView);
        webView.destroy();
    }

    private void initWebview(){
        webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new CustomWebChromeClient(getActivity()));

        WebSettings webSettings = webView.getSettings();
        // File access and JavaScript are enabled so the page under android_asset can load its
        // local files and run its scripts.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Media on the page may start playing without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webviewContainer.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The page reaches the bridge as AndroidInterface. Only its methods marked
        // @JavascriptInterface can be called, and they run on a bridge thread.
        webView.addJavascriptInterface(new CustomJavascriptInterface(), "AndroidInterface");
        webView.loadUrl("file:///android_asset/svgMap/index.html");
    }

    // JS EVENTS
    public void mapUnlockPoi(String poiName){
        // passare la scritta "mappa" ad esempio per sbloccare la poi mappa
        String poiArray = "[\"" + poiName +"\"]";
        // For the name mappa the payload is the one-element array ["mappa"], the same shape that
        // getUnlocked sends.
        emitJavascriptEvent("unlocked_event", poiArray);
    }

    public void emitJavascriptEvent(String eventName, String payload){
        if(canSendJavascriptEvents){
            // The script is posted to the WebView's thread, because evaluateJavascript must run
            // there and getUnlocked calls this from the bridge thread.
            webView.post(() -> {
                // The payload is inserted as raw script text. For example, unlocked_event with
                // ["a"] becomes window.dispatchEvent(new CustomEvent("unlocked_event", {
                // "detail":["a"] })). The script's result is ignored.
                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(\"" + eventName + "\", { " + "\"detail\":" + payload + " }));", null);
            });
        }
    }

    class CustomJavascriptInterface {
        @JavascriptInterface
        public void getUnlocked(){
            ArrayList<String> poiNames = new ArrayList<>();
            path.getTours().forEach(tour -> {
                // START and AUDIO tours are skipped, so the page only hears about the other,
                // unlocked tours.
                if(tour.getPayload() == TourWrapper.TourType.START || tour.getPayload() == TourWrapper.TourType.AUDIO)
                    return;
                if(tour.isUnlocked()){
                    poiNames.add(tour.getName());
                }
            });
            // If building the JSON array fails, namesList stays null and the page receives detail
            // set to null.
            String namesList = null;
            try {
                namesList = new JSONArray(poiNames.toArray()).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            emitJavascriptEvent("unlocked_event", namesList);
        }

        @JavascriptInterface
        public void showContent(String poiName){
            // Requires the host to be a MapAndPlayerActivity with playerFragment set. This is
            // called on the bridge thread, so the player is driven from the main thread.
            TourWrapper tour = path.getTourFromName(poiName);

            getActivity().runOnUiThread(() -> {
                ((MapAndPlayerActivity) getActivity()).playerFragment.playScannedTour(tour);
                ((MapAndPlayerActivity) getActivity()).playerFragment.resumed();
            });
        }
    }
}
