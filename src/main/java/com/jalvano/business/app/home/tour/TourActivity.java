/*
 * Shows seven tour slides in a ViewPager and moves through them on request. For Arabic, slides are
 * added from 7 down to 1 and the pager starts at the last position, so slide 1 still shows first
 * and moving forward goes to lower positions. Otherwise slides run from 1 to 7 starting at
 * position 0. Left/right presses, the Skip jump and the Skip button's visibility all follow this
 * order by language. Get Start saves the don't-show choice in the session and finishes the
 * activity.
 */
package com.jalvano.business.app.home.tour;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.MyPagerAdapter;
import com.jalvano.business.common.P;

public class TourActivity extends MyBaseActivity implements TourFragment.OnTourFragmentListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private MyPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        adapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        boolean fromProfile = getIntent().getBooleanExtra(P.from_profile, false);

        // Arabic shows the slides in reverse order, starting from the last page
        if (App.getInstance().isLangArabic()) {
            // After this loop, position 0 holds slide 7 and position 6 holds slide 1.
            for (int i = 7; i > 0; i--) {
                adapter.add(TourFragment.newInstance(i, fromProfile, this));
            }
            adapter.notifyDataSetChanged();
            // The count is 7, so this selects position 6, which is slide 1.
            viewPager.setCurrentItem(adapter.getCount() - 1);
        }
        else {
            for (int i = 1; i <= 7; i++) {
                adapter.add(TourFragment.newInstance(i, fromProfile, this));
            }
            adapter.notifyDataSetChanged();
        }
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onGetStartPressed(boolean dontShowAgain) {
        // The flag is the state of the checkbox on the last slide, passed by the fragment.
        App.session.addBool(P.dont_show_tour, dontShowAgain);
        finish();
    }

    @Override
    public void onLeftRightPressed(boolean isLeft) {
        Log.e("LEFT_RIGHT", "LEFT = " + isLeft);
        if (App.getInstance().isLangArabic()) {
            // In Arabic, right moves to a lower position (the next slide) and left moves to a
            // higher one. Each move is checked to stay within 0 and count - 1.
            if (!isLeft) {
                if (viewPager.getCurrentItem() > 0) viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
            else {
                if (viewPager.getCurrentItem() < adapter.getCount() - 1) viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
        else {
            if (isLeft) {
                if (viewPager.getCurrentItem() > 0) viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
            else {
                if (viewPager.getCurrentItem() < adapter.getCount() - 1) viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // Skip is hidden on slide 7's position: 0 in Arabic, 6 otherwise.
        if (App.getInstance().isLangArabic()) findViewById(R.id.btnSkip).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        else findViewById(R.id.btnSkip).setVisibility(position == 6 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    public void onSkipPressed(View view) {
        // Skip jumps straight to slide 7's position, which in turn hides the Skip button through
        // onPageSelected.
        if (App.getInstance().isLangArabic()) viewPager.setCurrentItem(0);
        else viewPager.setCurrentItem(6);
    }
}
