package com.pridebex.memefollower.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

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

    @Override
    public int getCount() {
        return fragments.size();
    }
}
