package com.selnenia.yoneighbor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selnenia.yoneighbor.fragments.ImageFlipFragment;
import com.selnenia.yoneighbor.models.Image;

import java.util.ArrayList;

/**
 * The photo pager on the item screens: one ImageFlipFragment per image. Tapping a page opens the
 * full-screen gallery at that image. A null list gives no pages.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Image> images;

    public ImagePagerAdapter(FragmentManager fm, ArrayList<Image> images) {
        super(fm);
        this.images = images;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFlipFragment.newInstance(position, images);
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }
}
