/*
 * Fragment base offering the same loading-or-content switch as BaseActivity. withLoadingView
 * builds a ViewSwitcher with a LoadingView at index 0 and the inflated layout at index 1, stores
 * both views in fields, and returns the switcher for use as the fragment's view. The default
 * onCreateView returns only an empty FrameLayout, so showLoadingView and showContentView work only
 * in a subclass that built its view through withLoadingView. Errors appear as Snackbars, and the
 * resumed fragment class is logged.
 */
package com.selnenia.yoneighbor.widget;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.selnenia.yoneighbor.R;

public class BaseFragment extends Fragment {

    protected ViewSwitcher mViewSwitcher;

    protected LoadingView loadingView;

    protected View contentView;

    public View withLoadingView(LayoutInflater inflater, @LayoutRes int layoutResID) {
        mViewSwitcher = new ViewSwitcher(inflater.getContext());
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mViewSwitcher.setLayoutParams(rootParams);

        // The switcher is passed as parent only to resolve layout parameters. attachToRoot is
        // false, so the view is added explicitly below, after the loading view, which keeps the
        // index order.
        contentView = inflater.inflate(layoutResID, mViewSwitcher, false);
        loadingView = new LoadingView(inflater.getContext());
        FrameLayout.LayoutParams lvParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mViewSwitcher.addView(loadingView, lvParams);
        mViewSwitcher.addView(contentView);
        return mViewSwitcher;
    }

    /**
     * Same as the two-argument form, except that the loading view's background is set to the given
     * color resource, resolved through the inflater's context.
     */
    public View withLoadingView(LayoutInflater inflater, @LayoutRes int layoutResID, @ColorRes int color) {
        mViewSwitcher = new ViewSwitcher(inflater.getContext());
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mViewSwitcher.setLayoutParams(rootParams);

        contentView = inflater.inflate(layoutResID, mViewSwitcher, false);
        loadingView = new LoadingView(inflater.getContext());
        FrameLayout.LayoutParams lvParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        loadingView.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), color));
        mViewSwitcher.addView(loadingView, lvParams);
        mViewSwitcher.addView(contentView);
        return mViewSwitcher;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        FrameLayout layout = new FrameLayout(inflater.getContext());
        ViewGroup.LayoutParams rootParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(rootParams);
        return layout;
    }

    public void showLoadingView() {
        mViewSwitcher.setDisplayedChild(0);
    }

    public void showContentView() {
        mViewSwitcher.setDisplayedChild(1);
    }

    /**
     * Casts the host activity. It throws ClassCastException when the host is not a BaseActivity
     * and returns null while the fragment is detached.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }


    public void setError(View root, String message) {
        // getActivity() is null when the fragment is not attached; in that case no Snackbar is
        // shown and the color lookup is skipped.
        if (getActivity() != null) {
            Snackbar snackbar = Snackbar
                    .make(root, message, 5000);

            snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                snackbar.getView().setElevation(6);
            }

            snackbar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CurrentFragment", getClass().getName());
    }
}
