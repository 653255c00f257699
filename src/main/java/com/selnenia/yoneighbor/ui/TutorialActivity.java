/*
 * Hosts a three-page swipeable tutorial and tints the status bar to match the visible page. Each
 * tutorial fragment is built with the ORIGIN extra from the launching intent and added in order to
 * a PagerAdapter. A page-change listener then sets the color for the selected position on Lollipop
 * and later.
 */
package com.selnenia.yoneighbor.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.adapters.PagerAdapter;
import com.selnenia.yoneighbor.fragments.FirstTutorialFragment;
import com.selnenia.yoneighbor.fragments.SecondTutorialFragment;
import com.selnenia.yoneighbor.fragments.ThirdTutorialFragment;
import com.selnenia.yoneighbor.interfaces.TutorialInterface;
import com.itsronald.widget.ViewPagerIndicator;

public class TutorialActivity extends AppCompatActivity {
    private PagerAdapter mPagerAdapter;
    public ViewPager mViewPager;
    private String origin;
    private ViewPagerIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Null when the launcher sent no ORIGIN extra; the value is passed unchanged to all three
        // fragments.
        origin = getIntent().getStringExtra("ORIGIN");
        mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

        Fragment frag1 = FirstTutorialFragment.newInstance(origin);
        Fragment frag2 = SecondTutorialFragment.newInstance(origin);
        Fragment frag3 = ThirdTutorialFragment.newInstance(origin);

        // Insertion order fixes page order: first, second, third.
        mPagerAdapter.addFragment(frag1, TutorialInterface.FIRST_TUTORIAL_FRAGMENT);
        mPagerAdapter.addFragment(frag2, TutorialInterface.SECOND_TUTORIAL_FRAGMENT);
        mPagerAdapter.addFragment(frag3, TutorialInterface.THIRD_TUTORIAL_FRAGMENT);

        mViewPager.setAdapter(mPagerAdapter);

        // setStatusBarColor exists only from API 21, hence the version check; older devices keep
        // the default bar. The first page's color is set here because onPageSelected is not called
        // for the page shown initially.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = TutorialActivity.this.getWindow();

            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // update the color
            window.setStatusBarColor(ContextCompat.getColor(TutorialActivity.this, R.color.first_tutorial_color));
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Scroll progress and scroll-state changes are not needed; only the settled page
            // selection changes the color.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Colors line up with pages only if the TutorialInterface position constants equal
                // the indices at which the fragments were added; any other position leaves the
                // color unchanged.
                switch (position) {
                    case TutorialInterface.FIRST_POSITION:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = TutorialActivity.this.getWindow();
                            // The flag is added again each time; without it the window does not
                            // draw the status bar background, and the new color would not show.
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(ContextCompat.getColor(TutorialActivity.this, R.color.first_tutorial_color));
                        }
                        break;
                    case TutorialInterface.SECOND_POSITION:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = TutorialActivity.this.getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(ContextCompat.getColor(TutorialActivity.this, R.color.second_tutorial_color));
                        }
                        break;
                    case TutorialInterface.THIRD_POSITION:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = TutorialActivity.this.getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(ContextCompat.getColor(TutorialActivity.this, R.color.third_tutorial_color));
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
