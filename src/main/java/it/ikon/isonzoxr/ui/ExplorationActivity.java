/*
 * Hosts the exploration screen: a view pager whose page 0 is selected by ShowMap and page 1 by
 * ShowARPlus, switched by two buttons whose icon and label colors mark the active one. It logs a
 * select-content analytics event on creation and opens on page 1. On each resume it reads a
 * latitude and longitude that may be stored in Unity's shared preferences, removes them, and hands
 * them to the Google Maps app for navigation. Fragments attached to the activity are kept in
 * public fields, and isForeground is true from resume until pause.
 */
package it.ikon.isonzoxr.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.ikon.isonzoxr.BaseActivity;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.adapters.ExplorationPagerAdapter;
import it.ikon.isonzoxr.models.TourWrapper;
import it.ikon.isonzoxr.ui.fragments.ArPlusFragment;
import it.ikon.isonzoxr.ui.fragments.MapBoxExploreFragment;
import it.ikon.isonzoxr.utils.CustomViewPager;
import it.ikon.isonzoxr.utils.UnityUtilities;

public class ExplorationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Color resource ids, resolved to color values each time a tint is applied.
     */
    private int tintColor = R.color.exploration;
    private int darkTintColor = R.color.exploration_dark;

    private CustomViewPager viewPager;
    private ExplorationPagerAdapter pageAdapter;

    private ImageButton backButton;
    private ImageButton playerButton;
    private ImageButton mapButton;

    private TextView playerButtonTV;
    private TextView mapButtonTV;

    public Fragment mapFragment;
    public ArPlusFragment arFragment;

    public FirebaseAnalytics mFirebaseAnalytics;

    private final static String PREFS_LATITUDE = "latitude";
    private final static String PREFS_LONGITUDE = "longitude";

    public boolean isForeground = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the inflated views take this theme.
        setTheme(R.style.ExplorationTheme);
        setContentView(R.layout.activity_exploration);

        backButton = findViewById(R.id.backButton);
        playerButton = findViewById(R.id.playerButton);
        mapButton = findViewById(R.id.mapButton);
        viewPager = findViewById(R.id.viewPager);

        playerButtonTV = findViewById(R.id.playerButtonTV);
        mapButtonTV = findViewById(R.id.mapButtonTV);

        backButton.setOnClickListener(this);
        playerButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);

        // This map highlight is replaced by ShowARPlus at the end of onCreate.
        setTintColor(mapButton);

        pageAdapter = new ExplorationPagerAdapter( getSupportFragmentManager());
        viewPager.setPagingEnabled(false);

        viewPager.setAdapter(pageAdapter);

        //GOOGLE ANALYTICS
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The logged content type is always this map label, even though the activity opens on page
        // 1.
        String path = "Exploration-Map";
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, path);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        // Opens on page 1 and gives the player button the active colors.
        ShowARPlus();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SharedPreferences unitySharedPreferences = UnityUtilities.getUnitySharedPreferences(this);
        // getFloat returns a float widened to double; the -1 default widens exactly to -1.0, so
        // the comparison below tells missing keys apart, and a stored value of exactly -1 reads as
        // missing.
        double latitude = unitySharedPreferences.getFloat(PREFS_LATITUDE, -1);
        double longitude = unitySharedPreferences.getFloat(PREFS_LONGITUDE, -1);
        if(latitude != -1 && longitude != -1) {
            // Both keys are removed before navigating so the same location is not opened again on
            // the next resume.
            SharedPreferences.Editor prefEditor = unitySharedPreferences.edit();
            prefEditor.remove(PREFS_LATITUDE);
            prefEditor.remove(PREFS_LONGITUDE);
            prefEditor.apply();
            navigateToLocation(latitude, longitude);
        }

        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    private void setTintColor(ImageButton view)
    {
        // Gives both buttons the dark tint, then the given button the bright one, so exactly one
        // looks active.
        mapButton.setColorFilter(ContextCompat.getColor(this,darkTintColor));
        playerButton.setColorFilter(ContextCompat.getColor(this,darkTintColor));
        view.setColorFilter(ContextCompat.getColor(this, tintColor));
    }

    @Override
    public void onClick(View v)
    {
        // Views with any other id are ignored.
        switch (v.getId())
        {
            case R.id.backButton:
                showExitConfirmDialog();
                break;
            case R.id.playerButton:
                ShowARPlus();
                break;
            case R.id.mapButton:
                ShowMap();
                break;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof MapBoxExploreFragment)
        {
            mapFragment = fragment;
        }
        else if(fragment instanceof ArPlusFragment)
        {
            arFragment = (ArPlusFragment) fragment;
        }

    }

    public  void ShowMap()
    {
        setTintColor(mapButton);
        playerButtonTV.setTextColor(getResources().getColor(R.color.map_and_player_title_off));
        mapButtonTV.setTextColor(getResources().getColor(R.color.text_white));
        viewPager.setCurrentItem(0);
    }

    public  void ShowARPlus()
    {
        setTintColor(playerButton);
        playerButtonTV.setTextColor(getResources().getColor(R.color.text_white));
        mapButtonTV.setTextColor(getResources().getColor(R.color.map_and_player_title_off));
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onBackPressed()
    {
        showExitConfirmDialog();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Finishes the activity straight away; no dialog is shown.
     */
    private void showExitConfirmDialog()
    {
        finish();
    }

    public void onWaypointClickedEvent(TourWrapper wp)
    {
        // A null or locked waypoint does nothing; an unlocked one switches to page 1 through the
        // same path as a tap on the player button.
        if(wp != null && wp.isUnlocked())
        {
            onClick(playerButton);
        }
    }

    public void navigateToLocation(double latitude, double longitude)
    {
        try {
            // Coordinates are joined with their default double text; for latitude 46.0 and
            // longitude 13.5 the query becomes daddr=46.0,13.5.
            String uri = "https://maps.google.com/maps?daddr=" + latitude+","+longitude;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // Limits the intent to the Google Maps app; if it cannot be started, the exception is
            // caught below and only logged.
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        } catch (Exception ex) {
            Log.e("Error", ">>>>>>>>>>>>>>>>>>>> ExternalActivity.openNavigation"+ ex.getMessage());
        }
    }
}
