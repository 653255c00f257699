/*
 * Shows a set of photos as swipeable full pages with a dot indicator. newInstance stores the image
 * list in the arguments. onCreateView turns each image URL into its own DisplayPhotoFragment page,
 * attaches the pages to the pager, and opens at the position given in the arguments.
 */
package com.selnenia.yoneighbor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.PagerAdapter;
import com.selnenia.yoneighbor.models.Image;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.selnenia.yoneighbor.widget.MyViewPager;
import com.itsronald.widget.ViewPagerIndicator;

import java.util.ArrayList;

public class DisplayFragment extends BaseFragment {

    private MyViewPager viewPager;
    private PagerAdapter mPagerAdapter;
    private ViewPagerIndicator indicator;
    private ArrayList<Image> photos = new ArrayList<>();

    /**
     * Only the image list is stored here; when "POSITION" is absent, getInt returns 0 and the
     * pager opens at the first photo.
     */
    public static DisplayFragment newInstance(ArrayList<Image> myPhotos) {
        DisplayFragment displayFragment = new DisplayFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", myPhotos);
        displayFragment.setArguments(bundle);
        return displayFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the layout attributes on the layout's root are not applied.
        View view = inflater.inflate(R.layout.fragment_display, null, false);
        viewPager = (MyViewPager) view.findViewById(R.id.id_viewpager);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.viewpagerIndicator);
        indicator.setSelectedDotColor(ContextCompat.getColor(getActivity(),R.color.black));
        indicator.setUnselectedDotColor(ContextCompat.getColor(getActivity(),R.color.yellow));

        // The page fragments belong to this fragment, so they go with it.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        // A null or empty list adds no pages and leaves the pager blank.
        photos = getArguments().getParcelableArrayList("images");
        if (photos != null && !photos.isEmpty()) {
            for (int i = 0; i < photos.size(); i++) {
                // Each page holds only its photo's URL and loads the image itself.
                Fragment frag1 = DisplayPhotoFragment.newInstance(photos.get(i).getImageURL());
                mPagerAdapter.addFragment(frag1, "");
            }
        }
        viewPager.setAdapter(mPagerAdapter);
        // Opens at the photo that was tapped, which goToDisplayImage adds as "POSITION".
        viewPager.setCurrentItem(getArguments().getInt("POSITION"));
        return view;
    }
}
