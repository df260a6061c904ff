package com.belnemex.officialapp.schooldiscovery.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per fragment of the list, titled by the title at the same index. getItem hands back the
 * very fragment that was given, so a caller may cast it and talk to it.
 */
public class NewsPagerAdatper extends FragmentPagerAdapter {

    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private String[] mTitles = new String[0];

    public NewsPagerAdatper(FragmentManager fm, Context context) {
        super(fm);
    }

    public void setFragmentList(List<Fragment> fragments, String[] titles) {
        mFragments = fragments;
        mTitles = titles;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }
}
