/*
 * Shows the tips layout inside BaseFragment's loading wrapper and switches straight to the content
 * view, because nothing is loaded.
 */
package com.selnenia.yoneighbor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.widget.BaseFragment;

public class TipsAlternateFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = withLoadingView(inflater, R.layout.fragment_tips);
        showContentView();
        return view;
    }
}
