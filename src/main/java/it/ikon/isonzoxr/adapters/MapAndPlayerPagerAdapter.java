/*
 * Supplies a two-page pager whose first page is a map and whose second is the audio player. The
 * constructor fixes which map page 0 shows: a custom SVG map when GPS is off, and with GPS on
 * either a navigation view or a plain Mapbox map, depending on the navigation flag. The user's
 * start coordinates go only to the navigation fragment. Only the page on screen is resumed.
 */
package it.ikon.isonzoxr.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import it.ikon.isonzoxr.ui.MapBoxMapOverviewActivity;
import it.ikon.isonzoxr.ui.fragments.AudioPlayerFragment;
import it.ikon.isonzoxr.ui.fragments.MapBoxMapFragment;
import it.ikon.isonzoxr.ui.fragments.MapBoxNavigationViewFragment;
import it.ikon.isonzoxr.ui.fragments.SvgMapFragment;

public class MapAndPlayerPagerAdapter extends FragmentPagerAdapter {

    private MapBoxMapOverviewActivity mapBoxMapOverviewActivity;
    private MapBoxNavigationViewFragment mapBoxNavigationF;
    private MapBoxMapFragment mapBoxMapFragment;
    private AudioPlayerFragment audioPlayerF;
    private double userStartLatitude, userStartLongitude;

    private boolean isNavigating = false;
    private boolean isGps = false;

    public MapAndPlayerPagerAdapter(FragmentManager fm, boolean navigation, boolean isGps, double usrLat, double usrLon) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.isNavigating = navigation;
        this.isGps = isGps;
        this.userStartLatitude = usrLat;
        this.userStartLongitude = usrLon;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Example: with isGps=true and navigation=false, page 0 is the cached MapBoxMapFragment.
        // With isGps=false, the navigation flag is ignored.
        if (position == 0) {
            // Custom tour map when GPS is not used
            if (!isGps) {
                // A new SVG map fragment is built on each call. The other fragments are created
                // once and reused.
                fragment = new SvgMapFragment();
            } else {
                // GPS needed map
                if (isNavigating) {
                    if (mapBoxNavigationF == null) {
                        mapBoxNavigationF = new MapBoxNavigationViewFragment(userStartLatitude, userStartLongitude);
                    }
                    fragment = mapBoxNavigationF;
                } else {
                    if (mapBoxMapFragment == null) {
                        mapBoxMapFragment = new MapBoxMapFragment();
                    }
                    fragment = mapBoxMapFragment;
                }
            }
        } else {
            // Every position other than 0 returns the same cached audio player.
            if (audioPlayerF == null) {
                audioPlayerF = new AudioPlayerFragment();
            }
            fragment = audioPlayerF;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

}
