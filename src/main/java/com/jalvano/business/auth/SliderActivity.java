/*
 * Shows four intro slides in a ViewPager that advances by itself every 8 seconds, with sign-up and
 * login actions. In Arabic the pages are added in reverse, so the dot indicator maps page index
 * back to slide number and the auto-advance moves toward lower indices. A Handler message with
 * code 0 drives the timer: onCreate, onPageSelected and onResume post it, the last two after
 * clearing it, and onStop clears it. onPageScrolled passes the scroll offset to the neighbouring
 * SlideFragments so they slide and fade.
 */
package com.jalvano.business.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.MyPagerAdapter;
import com.jalvano.business.common.P;

public class SliderActivity extends MyBaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private MyPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);

        pager = findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        // Arabic shows the slides in reverse order
        if (App.getInstance().isLangArabic()) {
            adapter.add(SlideFragment.newInstance(3));
            adapter.add(SlideFragment.newInstance(2));
            adapter.add(SlideFragment.newInstance(1));
            adapter.add(SlideFragment.newInstance(0));
        } else {
            adapter.add(SlideFragment.newInstance(0));
            adapter.add(SlideFragment.newInstance(1));
            adapter.add(SlideFragment.newInstance(2));
            adapter.add(SlideFragment.newInstance(3));
        }
        pager.setAdapter(adapter);
        // ViewPager clamps an index past the end to the last page, so 4 opens index 3, which holds
        // slide 0 in the reversed order.
        if (App.getInstance().isLangArabic())
            pager.setCurrentItem(4);


        handler.sendEmptyMessageDelayed(0, 8000);
    }

    /**
     * When an account is being added, this screen closes after opening sign-up; otherwise it stays
     * underneath.
     */
    public void onSignUp(View view) {
        openActivity(new Intent(this, SignUpActivity.class)
                .putExtra(P.from_add_account, getIntent().getBooleanExtra(P.from_add_account, false)));
        if(getIntent().getBooleanExtra(P.from_add_account, false))finish();
    }

    public void onLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class)
                .putExtra(P.from_add_account, getIntent().getBooleanExtra(P.from_add_account, false)));
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        if(getIntent().getBooleanExtra(P.from_add_account, false))finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int pixels) {
        if (position == 0) {
            ((SlideFragment) adapter.getItem(position)).update(positionOffset, pager.getWidth());
            ((SlideFragment) adapter.getItem(position + 1)).update(1 - positionOffset, pager.getWidth());
        } else if (position == adapter.getCount() - 1) {
            ((SlideFragment) adapter.getItem(position)).update(positionOffset, pager.getWidth());
            ((SlideFragment) adapter.getItem(position - 1)).update(1 - positionOffset, pager.getWidth());
        } else {
            ((SlideFragment) adapter.getItem(position)).update(positionOffset, pager.getWidth());
            ((SlideFragment) adapter.getItem(position + 1)).update(1 - positionOffset, pager.getWidth());
            ((SlideFragment) adapter.getItem(position - 1)).update(1 - positionOffset, pager.getWidth());
        }

    }

    @Override
    public void onPageSelected(int position) {
        // Converts the page index back to a slide number for the dots: in Arabic, page 0 holds
        // slide 3, so 3 - 0 lights dot3.
        if (App.getInstance().isLangArabic())
            position = 3 - position;
        findViewById(R.id.dot0).setBackgroundResource(position == 0 ? R.drawable.slide_dot_selected : R.drawable.slide_dot);
        findViewById(R.id.dot1).setBackgroundResource(position == 1 ? R.drawable.slide_dot_selected : R.drawable.slide_dot);
        findViewById(R.id.dot2).setBackgroundResource(position == 2 ? R.drawable.slide_dot_selected : R.drawable.slide_dot);
        findViewById(R.id.dot3).setBackgroundResource(position == 3 ? R.drawable.slide_dot_selected : R.drawable.slide_dot);
        // Restarting the timer on every page change, manual or automatic, gives each page a full 8
        // seconds.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 8000);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Every message triggers one swipe; code 0 is the only one posted or removed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            swipe();
        }
    };

    /**
     * Moves one slide forward in reading order and wraps around. In English it goes from the last
     * index back to 0; in Arabic it goes from index 0 to 4, which the pager clamps to index 3, the
     * page holding slide 0.
     */
    private void swipe() {
        if (App.getInstance().isLangArabic()) {
            if (pager.getCurrentItem() == 0) {
                pager.setCurrentItem(4);
            } else {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        } else {
            if (pager.getCurrentItem() == adapter.getCount() - 1) {
                pager.setCurrentItem(0);
            } else {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the auto-advance that onStop removed, with a full 8 s for the page shown.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 8000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the auto-advance while the screen is hidden.
        handler.removeMessages(0);
    }
}
