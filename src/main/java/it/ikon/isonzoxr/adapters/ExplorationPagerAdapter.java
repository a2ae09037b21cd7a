/*
 * Supplies a two-page pager: page 1 is an AR fragment, and every other position gives a map
 * exploration fragment. Only the page on screen is resumed.
 */
package it.ikon.isonzoxr.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import it.ikon.isonzoxr.ui.fragments.ArPlusFragment;
import it.ikon.isonzoxr.ui.fragments.MapBoxExploreFragment;

public class ExplorationPagerAdapter extends FragmentPagerAdapter {

    private MapBoxExploreFragment mapBoxExploreFragment;
    private ArPlusFragment arFragment;
    private double userStartLatitude;
    private double userStartLongitude;

    public ExplorationPagerAdapter(FragmentManager fm) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                if  (arFragment == null) {
                    arFragment = new ArPlusFragment();
                }
                fragment = arFragment;

                break;
            default:
                // Position 0 gets a new fragment on each call, and the field is replaced each
                // time. FragmentPagerAdapter calls getItem only when its FragmentManager has no
                // fragment for that page. The AR fragment on page 1 is cached and reused.
                mapBoxExploreFragment = new MapBoxExploreFragment();
                fragment = mapBoxExploreFragment;
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }


}
