/*
 * Drawer panel where the user picks one sort filter, either proximity with a maximum distance or
 * one of the tabs, and applies it. selectedFilter and maxDistance hold the choice. Tab callbacks
 * and taps on proximity decide which one is highlighted: proximity shows the distance row, and a
 * tab hides it. Apply hands both values to the FilterSettingsListener and closes the drawer
 * through FiltersDrawerListener. onAttach casts the host context to both interfaces, so the host
 * must implement them.
 */
package com.selnenia.yoneighbor.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.interfaces.FilterSettingsListener;
import com.selnenia.yoneighbor.interfaces.FiltersDrawerListener;

import java.util.ArrayList;

public class FiltersDrawerFragment extends Fragment implements View.OnClickListener {

    private FiltersDrawerListener drawerListener;
    private FilterSettingsListener settingsListener;
    private TabLayout tabLayout;
    private TextView tvProximity;
    private View proximityLine;

    private LinearLayout llDistance;
    private Button btnApply, btnCancel;
    private int selectedFilter;
    /**
     * Filter codes sent through applyFilters. Tabs map to them in reverse order: tab 0 gives PRICE
     * (3), tab 1 RATING (2) and tab 2 RECENT (1).
     */
    private static final int PROXIMITY = 0;
    private static final int RECENT = 1;
    private static final int RATING = 2;
    private static final int PRICE = 3;
    private TextView tv2km, tv5km, tv10km, tv20km, tv50km, tv50plus;
    /**
     * Distance labels in on-screen order; selectDistance uses their index, from 0 for 2 km to 5
     * for 50+.
     */
    ArrayList<TextView> lstDistanceValues;
    /**
     * An empty string stands for no limit, the 50+ choice. It is also the starting value, matching
     * selectDistance(5) in onCreateView.
     */
    private String maxDistance = "";

    public static FiltersDrawerFragment newInstance() {
        return new FiltersDrawerFragment();
    }

    /**
     * onAttach overwrites this listener with the host context and onDetach clears it, so a
     * listener set before attach does not last.
     */
    public void setFilterSettingsListener(FilterSettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement both interfaces.
        drawerListener = (FiltersDrawerListener) context;
        settingsListener = (FilterSettingsListener) context;
    }

    @Override
    public void onDetach() {
        drawerListener = null;
        settingsListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filters_drawer, container, false);
        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout);
        // Selecting a tab, or reselecting it, makes the tab filter active and proximity inactive.
        // Reselect is needed because tapping the already selected tab after choosing proximity
        // fires only the reselect callback.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabSelection(true);
                proximitySelected(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tabSelection(true);
                proximitySelected(false);
            }
        });
        tvProximity = (TextView) v.findViewById(R.id.tvProximity);
        proximityLine = v.findViewById(R.id.proximitySelection);

        llDistance = (LinearLayout) v.findViewById(R.id.llDistanceValues);

        tvProximity.setOnClickListener(this);
        btnApply = (Button) v.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(this);
        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        tv2km = (TextView) v.findViewById(R.id.tvDistance2km);
        tv5km = (TextView) v.findViewById(R.id.tvDistance5km);
        tv10km = (TextView) v.findViewById(R.id.tvDistance10km);
        tv20km = (TextView) v.findViewById(R.id.tvDistance20km);
        tv50km = (TextView) v.findViewById(R.id.tvDistance50km);
        tv50plus = (TextView) v.findViewById(R.id.tvDistance50plus);

        tv2km.setOnClickListener(this);
        tv5km.setOnClickListener(this);
        tv10km.setOnClickListener(this);
        tv20km.setOnClickListener(this);
        tv50km.setOnClickListener(this);
        tv50plus.setOnClickListener(this);

        lstDistanceValues = new ArrayList<>();
        lstDistanceValues.add(tv2km);
        lstDistanceValues.add(tv5km);
        lstDistanceValues.add(tv10km);
        lstDistanceValues.add(tv20km);
        lstDistanceValues.add(tv50km);
        lstDistanceValues.add(tv50plus);

        // Starting state: proximitySelected sets PROXIMITY and shows the distance row,
        // tabSelection(false) hides the tab indicator without changing the filter, and 50+ is
        // shown in bold.
        proximitySelected(true);
        tabSelection(false);
        selectDistance(5);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * With true, maps the selected tab position to a filter, shows a yellow indicator and hides
     * the distance row; INVISIBLE keeps the row's space. A position outside 0 to 2 leaves
     * selectedFilter unchanged. With false, it only makes the indicator transparent.
     */
    private void tabSelection(boolean isSelected) {
        if (isSelected) {
            switch (tabLayout.getSelectedTabPosition()) {
                case 0: //Price
                    selectedFilter = PRICE;
                    break;
                case 1: //Rating
                    selectedFilter = RATING;
                    break;
                case 2: //Recent
                    selectedFilter = RECENT;
                    break;
            }
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.yellow));
            llDistance.setVisibility(View.INVISIBLE);
            setTabTextStyle();
        } else {
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            setTabTextStyle();
        }
    }

    private void setTabTextStyle() {
    }

    /**
     * On, draws a 2 dp yellow underline, shows the distance row and sets PROXIMITY; off, draws a 1
     * dp line in filter_color. The params are set back at the end so the height change takes
     * effect.
     */
    private void proximitySelected(boolean isSelected) {
        ViewGroup.LayoutParams params = proximityLine.getLayoutParams();
        if (isSelected) {
            selectedFilter = PROXIMITY;
            params.height = convertDpToPx(2);
            proximityLine.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.yellow));
            llDistance.setVisibility(View.VISIBLE);
        } else {
            params.height = convertDpToPx(1);
            proximityLine.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.filter_color));
        }
        proximityLine.setLayoutParams(params);
    }

    /**
     * Bolds the label at the given index and sets all the others to normal; for example,
     * selectDistance(1) bolds only the 5 km label.
     */
    private void selectDistance(int itemPosition) {
        lstDistanceValues.get(itemPosition).setTypeface(null, Typeface.BOLD);
        int i = 0;
        for (TextView tv : lstDistanceValues) {
            if (i != itemPosition) {
                tv.setTypeface(null, Typeface.NORMAL);
            }
            i++;
        }
    }

    /**
     * Each distance tap pairs a list index with the value sent; for example, tvDistance10km bolds
     * index 2 and sets "10". A distance tap does not make proximity active, and the value is sent
     * with whichever filter is selected.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvProximity:
                proximitySelected(true);
                tabSelection(false);
                break;
            case R.id.btnCancel:
                if (drawerListener != null) {
                    drawerListener.closeDrawer();
                }
                break;
            case R.id.btnApply:
                applyFilters();
                break;
            case R.id.tvDistance10km:
                selectDistance(2);
                maxDistance = "10";
                break;
            case R.id.tvDistance20km:
                selectDistance(3);
                maxDistance = "20";
                break;
            case R.id.tvDistance2km:
                selectDistance(0);
                maxDistance = "2";
                break;
            case R.id.tvDistance50km:
                selectDistance(4);
                maxDistance = "50";
                break;
            case R.id.tvDistance50plus:
                selectDistance(5);
                maxDistance = "";
                break;
            case R.id.tvDistance5km:
                selectDistance(1);
                maxDistance = "5";
                break;
        }
    }

    /**
     * Sends the current filter and distance, then closes the drawer; both listener calls are
     * skipped once onDetach has cleared the listeners.
     */
    private void applyFilters() {
        if (settingsListener != null) {
            settingsListener.applyFilters(selectedFilter, maxDistance);
        }
        if (drawerListener != null) {
            drawerListener.closeDrawer();
        }
    }

    /**
     * Scales by the screen's horizontal dpi (xdpi) over 160 rather than by its logical density, so
     * 2 dp at an xdpi of 320 gives 2 × 2 = 4 px, rounded to an int.
     */
    private int convertDpToPx(int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
