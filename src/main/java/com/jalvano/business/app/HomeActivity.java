/*
 * Main screen: a three-page ViewPager with received payments, home and sent payments, with three
 * dots marking the current page. Each page reloads when it is selected. Page order is mirrored
 * when the session language is Arabic, so every mapping from position to page checks that flag. On
 * create it also shows a rating prompt, opens an invoice detail screen when started from an
 * invoice notification, and opens the tour unless the session says not to. Back must be pressed
 * twice within 700 ms to leave.
 */
package com.jalvano.business.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.adoisstudio.helper.H;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.home.BillsFragment;
import com.jalvano.business.app.home.HomeFragment;
import com.jalvano.business.app.home.ReceivedPaymentFragment;
import com.jalvano.business.app.home.SentPaymentFragment;
import com.jalvano.business.app.home.bills.InvoiceDetailActivity;
import com.jalvano.business.app.home.tour.TourActivity;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.MyPagerAdapter;
import com.jalvano.business.common.P;

public class HomeActivity extends MyBaseActivity implements ViewPager.OnPageChangeListener, HomeFragment.OnHomeFragmentInteractionListener, SentPaymentFragment.OnSentPaymentListener, ReceivedPaymentFragment.OnRecPaymentListener, BillsFragment.OnBillListListener {
    private ViewPager pager;
    private View dot0, dot1, dot2;
    private HomeFragment homeFragment;
    private ReceivedPaymentFragment receivedFragment;
    private SentPaymentFragment sentFragment;
    /**
     * Time of the last Back press in milliseconds; 0 at start, so the first press only shows the
     * hint.
     */
    private long lastPressed = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        dot0 = findViewById(R.id.dot0);
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);

        pager = findViewById(R.id.pager);
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());

        // Kept in fields so onPageSelected, onResume and the pager jumps can reach each page
        // directly.
        homeFragment = HomeFragment.newInstance();
        receivedFragment = ReceivedPaymentFragment.newInstance(this);
        sentFragment = SentPaymentFragment.newInstance(this);

        // Three pages with home in the middle: received | home | sent, mirrored in Arabic.
        if (App.getInstance().isLangArabic()) {
            adapter.add(sentFragment);
            adapter.add(homeFragment);
            adapter.add(receivedFragment);
        } else {
            adapter.add(receivedFragment);
            adapter.add(homeFragment);
            adapter.add(sentFragment);
        }

        pager.setAdapter(adapter);
        // Index 1 is home in both orders, so the pager always opens on home.
        pager.setCurrentItem(1);
        pager.addOnPageChangeListener(this);

        // Threshold 3 and session 15 are handed to the rating library; submitted feedback only
        // triggers a toast.
        new RatingDialog.Builder(this)
                .threshold(3)
                .session(15)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        H.showMessage(getApplicationContext(), "welcome to rating");
                    }
                }).build().show();

        // Checked before the tour, so an invoice opened from a notification is started ahead of
        // any tour screen.
        openInvoiceFromNotification();

        if (!App.session.getBool(P.dont_show_tour)) {
            startActivity(new Intent(this, TourActivity.class));
        }
    }

    private void openInvoiceFromNotification() {
        H.log(this, "========== Home ============");
        H.log(this, "Action", getIntent().getStringExtra(P.action));
        H.log(this, "Action ID", getIntent().getStringExtra(P.id));
        H.log(this, "Action Type", getIntent().getStringExtra(P.type));
        H.log(this, "========== Home ============");

        // Extras come from SplashActivity. Nulls become empty strings, so the comparison and the
        // forwarded extras are always strings.
        String action = getIntent().getStringExtra(P.action) == null ? "" : getIntent().getStringExtra(P.action);
        if (action.equalsIgnoreCase("show_invoice_details")) {
            String actionData = getIntent().getStringExtra(P.id) == null ? "" : getIntent().getStringExtra(P.id);
            String type = getIntent().getStringExtra(P.type) == null ? "" : getIntent().getStringExtra(P.type);
            openActivity(new Intent(this, InvoiceDetailActivity.class).putExtra(P.action_data, actionData).putExtra(P.type, type));
        }
    }


    @Override
    public void onBackPressed() {
        hideKeyboard(this);

        // Example: presses at 1000 ms and 1500 ms are 500 apart, under 700, so the second one
        // exits. At 1000 and 1800 the second press only resets the timer and shows the hint again.
        if (System.currentTimeMillis() - lastPressed < 700) {
            super.onBackPressed();
        } else {
            lastPressed = System.currentTimeMillis();
            H.showMessage(this, getString(R.string.press_again));
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Each page reloads when shown; page 1 is home in either language.
        if (App.getInstance().isLangArabic()) {
            // Example: in Arabic, position 0 reloads the sent page; in other languages position 0
            // is received.
            if (position == 0)
                sentFragment.reload();
            if (position == 1)
                homeFragment.load();
            if (position == 2)
                receivedFragment.reload();
        } else {
            if (position == 0)
                receivedFragment.reload();
            if (position == 1)
                homeFragment.load();
            if (position == 2)
                sentFragment.reload();
        }

        // The dots follow the position, not the page, so dot0 always marks the leftmost page.
        dot0.setBackgroundResource(position == 0 ? R.drawable.slide_dot_selected : R.drawable.slide_dot);
        dot1.setBackgroundResource(position == 1 ? R.drawable.slide_dot_selected : R.drawable.slide_dot);
        dot2.setBackgroundResource(position == 2 ? R.drawable.slide_dot_selected : R.drawable.slide_dot);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onRecPayments() {
        // Jumps to the received page: index 0, or 2 when the order is mirrored.
        pager.setCurrentItem(App.getInstance().isLangArabic() ? 2 : 0);
    }

    @Override
    public void onSentBills() {
        // Jumps to the sent page: index 2, or 0 in Arabic.
        pager.setCurrentItem(App.getInstance().isLangArabic() ? 0 : 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard(this);
        // Home data also reloads every time the activity returns to the foreground, not only when
        // its page is selected.
        homeFragment.load();
    }

    /**
     * Casts context to Activity, so callers must pass one. With nothing focused, a new detached
     * View supplies the window token.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = ((Activity) context).getCurrentFocus();
        if (view == null) {
            view = new View(context);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
