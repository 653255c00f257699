package com.selnenia.yoneighbor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over fragments added in order with addFragment (the title it takes is not shown).
 *
 * Each fragment gets its own item id (and so its own tag in the fragment manager) instead of its
 * position. A pager rebuilt over the same fragment manager with new fragments then shows the new
 * fragments and not those of the last pager.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private static long nextItemId = 0;

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Long> itemIds = new ArrayList<>();

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        itemIds.add(newItemId());
        notifyDataSetChanged();
    }

    private static synchronized long newItemId() {
        return nextItemId++;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return itemIds.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
