/*
 * Activity base that by default wraps each content layout in a ViewSwitcher, with a LoadingView as
 * child 0 and the inflated layout as child 1, so subclasses can flip between a loading state and
 * their content. The overridden setContentView(int) routes into the three-argument builder with
 * wrapping on; the two-argument form with wrap false bypasses it. The class also caches the
 * toolbar as the support action bar, switches the locale, shows error Snackbars and logs the
 * resumed class.
 */
package com.selnenia.yoneighbor.widget;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.selnenia.yoneighbor.R;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    protected LoadingView loadingView;

    protected View contentView;

    private ViewSwitcher mViewSwitcher;
    private Toolbar mActionBarToolbar;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        setContentView(layoutResID, R.layout.toolbar_default, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds a vertical LinearLayout root that fills the window. With wrap set, the layout goes
     * behind the loading view in a new switcher; without it, the layout is added directly and no
     * switcher is created.
     */
    public void setContentView(@LayoutRes int layoutResID, int toolbarId, boolean wrap) {
        LinearLayout root = new LinearLayout(this);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootParams);
        root.setOrientation(LinearLayout.VERTICAL);

        contentView = getLayoutInflater().inflate(layoutResID, mViewSwitcher, false);
        if (wrap) {
            mViewSwitcher = new ViewSwitcher(this);
            LinearLayout.LayoutParams vsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mViewSwitcher.setLayoutParams(vsParams);

            loadingView = new LoadingView(this);
            FrameLayout.LayoutParams lvParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // child 0 is the loading view, child 1 the content
            mViewSwitcher.addView(loadingView, lvParams);
            mViewSwitcher.addView(contentView);
            root.addView(mViewSwitcher);
        } else {
            root.addView(contentView);
        }

        // This is the View overload, which is not overridden here, so installing the root does not
        // recurse into this builder.
        setContentView(root);
    }

    /**
     * With wrap true, the call goes through the overridden setContentView(int) and gets the
     * loading switcher. With false, it uses the platform's plain inflation and no switcher is
     * built.
     */
    public void setContentView(@LayoutRes int layoutResID, boolean wrap) {
        if (wrap) {
            setContentView(layoutResID);
        } else {
            super.setContentView(layoutResID);
        }
    }

    public Toolbar getActionBarToolbar() {
        return getActionBarToolbar(R.id.toolbar_default);
    }

    /**
     * Caches the first toolbar found and makes it the support action bar once. Later calls return
     * the cached toolbar whatever resId they pass, and a failed lookup is retried on the next
     * call.
     */
    public Toolbar getActionBarToolbar(int resId) {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(resId);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    /**
     * Requires an earlier wrapped setContentView; without one, mViewSwitcher is null.
     */
    public void showLoadingView() {
        mViewSwitcher.setDisplayedChild(0);
    }

    public void showContentView() {
        mViewSwitcher.setDisplayedChild(1);
    }

    protected BaseActivity getActivity() {
        return this;
    }

    /**
     * Sets the JVM default locale and applies a Configuration holding only that locale to this
     * activity's resources, so later resource lookups use the given language code.
     */
    public void setLanguage(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }


    public void setError(View root, String message) {
        if (getActivity() != null) {
            Snackbar snackbar = Snackbar
                    .make(root, message, Snackbar.LENGTH_LONG);

            snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            // View.setElevation exists only from API 21, so the call is guarded by a version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                snackbar.getView().setElevation(6);
            }

            snackbar.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("CurrentActivity", getClass().getName());
    }
}
