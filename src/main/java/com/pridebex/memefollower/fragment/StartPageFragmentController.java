package com.pridebex.memefollower.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter of the start page: it shows the fragments that the activity hands it, in their
 * order.
 */
public class StartPageFragmentController extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public StartPageFragmentController(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * After a re-creation the manager hands back the fragments it restored, not the list's new
     * ones; the list takes the shown fragment, so the activity reads the tabs the user filled.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
