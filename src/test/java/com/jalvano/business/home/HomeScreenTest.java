/*
 * Robolectric tests that seed a live backend through call(), sendBill and Backend.pay, then build
 * HomeActivity and check its views, the values it copies into S and App.session, and the
 * activities it starts. Each click that should open a screen is followed by one next() read, which
 * returns the Intent of the activity started in response. Server loads finish asynchronously, so
 * every check that depends on them is wrapped in waitUntil. Home starts TourActivity unless
 * P.dont_show_tour is set in the session, so the other tests set that flag and the tour test
 * leaves it unset.
 */
package com.jalvano.business.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.home.AllBillsActivity;
import com.jalvano.business.app.home.HomeFragment;
import com.jalvano.business.app.home.ReceivedPaymentFragment;
import com.jalvano.business.app.home.SentPaymentFragment;
import com.jalvano.business.app.home.availability.ProductAvailabilityActivity;
import com.jalvano.business.app.home.bills.BillsActivity;
import com.jalvano.business.app.home.tour.TourActivity;
import com.jalvano.business.app.home.weblinks.WebLinksActivity;
import com.jalvano.business.app.profile.ProfileActivity;
import com.jalvano.business.app.profile.notification.NotificationListActivity;
import com.jalvano.business.app.send.LoanAccountActivity;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.common.MyPagerAdapter;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Home: the dashboard and its ways out, the three-page pager, the tour, the rating prompt and the
 * double-back exit.
 */
public class HomeScreenTest extends HomeTestCase {

    /**
     * Clicks the button and returns the class name of the activity it started, or null when the
     * click started nothing; the inactive-account test relies on that null.
     */
    private static String opened(HomeActivity home, View button) {
        button.performClick();
        Intent next = next(home);
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The dashboard figures come from the bills sent here, and the account limits come from the
     * dev/account values set on the server.
     */
    @Test
    public void dashboardShowsFiguresKeepsSettingsAndOpensScreens() throws Exception {
        // A fresh account is signed up, and its token from S.getToken authorises the dev calls
        // below.
        signedUpAccount();
        // These values are set on the server so the test can later check that Home copies 750, 45,
        // 0 and 2 into S and the session after its load.
        call(S.url_main + "dev/account", new JSONObject().put(P.token, S.getToken()).put("max_amount_limit", 750)
                .put("minutes", 45).put("enable_api", 0).put("vendor_type", 2));
        // Two bills are sent but only the first is paid and settled, so today's and this month's
        // sales are 12.5, the transaction count is 1, and the unpaid 3 is left out.
        String paid = sendBill("Omar", "55512345", "12.5");
        sendBill("Lina", "55598765", "3");
        assertTrue(Backend.pay(paid));
        // dev/settle marks the paid order as settled so it can appear in the deposited figure.
        call(S.url_main + "dev/settle", new JSONObject().put("order_number", paid));

        // setup() carries the activity through create, start and resume, which triggers the
        // dashboard load that the waitUntil below waits for.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        App.session.addBool(P.dont_show_tour, true);
        HomeActivity home = controller.get();
        // page() picks the HomeFragment from the activity's fragments, and requireView throws if
        // its view was never created.
        View dash = page(home, HomeFragment.class).requireView();
        // The expected strings go through S.formatKD, so they match whatever amount format the
        // dashboard uses.
        waitUntil(() -> ((TextView) dash.findViewById(R.id.todaySales)).getText().toString().equals(S.formatKD("12.5")));
        assertEquals(S.formatKD("12.5"), ((TextView) dash.findViewById(R.id.thisMonthSales)).getText().toString());
        assertEquals("1", ((TextView) dash.findViewById(R.id.thisMonthTransaction)).getText().toString());
        // The deposited figure, 12.35, is 0.15 below the paid 12.5, which is the same as the
        // debit_quick_fixed_commission the session holds.
        assertEquals(S.formatKD("12.35"), ((TextView) dash.findViewById(R.id.thisMonthDeposited)).getText().toString());

        // The delta of 0 demands the exact limit.
        assertEquals(750, S.max_amount_limit, 0);
        assertEquals(45, S.minutes);
        assertEquals(0, S.enable_api);
        assertEquals(2, App.session.getInt(P.vendor_type));
        // These values were not set by the dev call; they come from the server's own answer for
        // the account.
        assertEquals(1, App.session.getInt(P.service_charge_to));
        assertEquals(1, App.session.getJson(P.credit_card_payment).getInt(P.is_credit_card));
        assertEquals("0.150", App.session.getJson(P.debit_card_payment).getString("debit_quick_fixed_commission"));
        // Only a lower bound is checked on the count, but the badge must show exactly the value
        // the session holds.
        int unread = App.session.getInt(P.pending_notif_count);
        assertTrue(unread >= 3);
        assertEquals("" + unread, ((TextView) dash.findViewById(R.id.notifCount)).getText().toString());

        // Each of the four figure buttons opens BillsActivity and passes its own view id as
        // P.action.
        for (int id : new int[]{R.id.btnTodaySales, R.id.btnThisMonthSales, R.id.btnThisMonthTransaction, R.id.btnThisMonthDeposited}) {
            dash.findViewById(id).performClick();
            Intent bills = next(home);
            assertEquals(BillsActivity.class.getName(), bills.getComponent().getClassName());
            assertEquals(id, bills.getIntExtra(P.action, 0));
        }
        // Each remaining dashboard button opens one screen; one opened() call per button keeps the
        // started-activity reads in step.
        assertEquals(AllBillsActivity.class.getName(), opened(home, dash.findViewById(R.id.btnAllBills)));
        assertEquals(SendBillActivity.class.getName(), opened(home, dash.findViewById(R.id.btnSendBill)));
        assertEquals(WebLinksActivity.class.getName(), opened(home, dash.findViewById(R.id.btnWebLink)));
        assertEquals(ProductAvailabilityActivity.class.getName(), opened(home, dash.findViewById(R.id.btnProductAvailability)));
        assertEquals(ProfileActivity.class.getName(), opened(home, dash.findViewById(R.id.btnProfile)));
        assertEquals(NotificationListActivity.class.getName(), opened(home, dash.findViewById(R.id.btnNotifications)));

        // A loan vendor sends from a loan account; Home reads it again when it comes back to front.
        call(S.url_main + "dev/account", new JSONObject().put(P.token, S.getToken()).put("vendor_type", 4));
        // Pausing and resuming makes Home reload the account; the reload is asynchronous, so the
        // test waits for the new vendor_type.
        controller.pause().resume();
        waitUntil(() -> App.session.getInt(P.vendor_type) == 4);
        // With vendor_type 4, the same send button opens LoanAccountActivity instead of
        // SendBillActivity.
        assertEquals(LoanAccountActivity.class.getName(), opened(home, dash.findViewById(R.id.btnSendBill)));
    }

    /**
     * With the user marked inactive, the dashboard buttons start nothing and are drawn dimmed.
     */
    @Test
    public void inactiveAccountCannotUseTheButtonPanel() throws Exception {
        // The modified user_data is written back before Home is created, so Home reads active 0
        // when it starts.
        signedUpAccount();
        Json user = App.session.getJson(P.user_data);
        user.addInt(P.active, 0);
        App.session.addJson(P.user_data, user);
        HomeActivity home = home();
        View dash = page(home, HomeFragment.class).requireView();
        // The click starts nothing, and 0.5 alpha is the dimmed state of the panel.
        assertNull(opened(home, dash.findViewById(R.id.btnSendBill)));
        assertEquals(0.5f, dash.findViewById(R.id.btnAllBills).getAlpha(), 0);
    }

    /**
     * Checks the three-page pager: its order, its starting page, the buttons that switch pages,
     * and the load each page runs when it is shown.
     */
    @Test
    public void pagerShowsReceivedHomeSentAndLoadsEachWhenShown() throws Exception {
        signedUpAccount();
        // The paid bill should appear on the received page and the unpaid one on the sent page.
        assertTrue(Backend.pay(sendBill("Omar", "55512345", "7")));
        sendBill("Lina", "55598765", "4");
        HomeActivity home = home();
        ViewPager pager = home.findViewById(R.id.pager);
        MyPagerAdapter adapter = (MyPagerAdapter) pager.getAdapter();
        // The pager has three pages: index 0 is received, 1 is home (shown first) and 2 is sent.
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof ReceivedPaymentFragment);
        assertTrue(adapter.getItem(2) instanceof SentPaymentFragment);
        assertEquals(1, pager.getCurrentItem());

        View dash = page(home, HomeFragment.class).requireView();
        View received = page(home, ReceivedPaymentFragment.class).requireView();
        View sent = page(home, SentPaymentFragment.class).requireView();
        // Before its page is shown, the received list does not hold the customer; the dashboard
        // button moves the pager to 0, and only then does the list fill.
        assertFalse(screenText(received).contains("Omar"));
        dash.findViewById(R.id.btnReceivedPayments).performClick();
        assertEquals(0, pager.getCurrentItem());
        waitUntil(() -> screenText(received).contains("Omar"));
        assertFalse(screenText(sent).contains("Lina"));
        // The pager returns to the middle first, so the move to page 2 can only come from the
        // sent-bills button.
        pager.setCurrentItem(1);
        dash.findViewById(R.id.btnSentBills).performClick();
        assertEquals(2, pager.getCurrentItem());
        waitUntil(() -> screenText(sent).contains("Lina"));

        // Pages the system recreates with home (a turn of the device) still load when pulled.
        HomeActivity turned = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();
        // After recreate the fragments come back from the FragmentManager rather than from a fresh
        // adapter call, so pull() checks that their refresh still loads data.
        View sentAgain = page(turned, SentPaymentFragment.class).requireView();
        View receivedAgain = page(turned, ReceivedPaymentFragment.class).requireView();
        pull(sentAgain);
        pull(receivedAgain);
        waitUntil(() -> screenText(sentAgain).contains("Lina") && screenText(receivedAgain).contains("Omar"));

        // changeLanguage(true) switches to Arabic. The page order is mirrored, so sent is at 0,
        // and onRecPayments moves the pager to 2.
        App.getInstance().changeLanguage(true);
        HomeActivity arabic = home();
        ViewPager mirrored = arabic.findViewById(R.id.pager);
        assertTrue(((MyPagerAdapter) mirrored.getAdapter()).getItem(0) instanceof SentPaymentFragment);
        arabic.onRecPayments();
        assertEquals(2, mirrored.getCurrentItem());
    }

    /**
     * P.dont_show_tour is never set here, so the first Home start opens the tour.
     */
    @Test
    public void tourOpensUntilDontShowAgainIsTicked() {
        HomeActivity home = start(HomeActivity.class);
        Intent tour = next(home);
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());

        TourActivity activity = start(TourActivity.class, tour);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        View slide = ((MyPagerAdapter) pager.getAdapter()).getItem(0).requireView();
        // The right arrow moves forward one slide, and skip jumps to slide 6, where the skip
        // button is hidden.
        slide.findViewById(R.id.btnRightSide).performClick();
        assertEquals(1, pager.getCurrentItem());
        click(activity, R.id.btnSkip);
        assertEquals(6, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSkip).getVisibility());
        View last = ((MyPagerAdapter) pager.getAdapter()).getItem(6).requireView();
        // The left arrow on slide 6 goes back to 5; the pager is then returned to 6 before the box
        // is ticked.
        last.findViewById(R.id.btnLeftSide).performClick();
        assertEquals(5, pager.getCurrentItem());
        pager.setCurrentItem(6);
        ((CheckBox) last.findViewById(R.id.cbDontShow)).setChecked(true);
        // With the box ticked, Get Started finishes the tour; the final assertion shows that Home
        // then no longer starts it.
        last.findViewById(R.id.btnGetStart).performClick();
        assertTrue(activity.isFinishing());

        // Recreated by the system on the last slide: it keeps its box, and its arrows still move.
        ActivityController<TourActivity> again = Robolectric.buildActivity(TourActivity.class, tour).setup();
        ((ViewPager) again.get().findViewById(R.id.viewPager)).setCurrentItem(6);
        TourActivity turned = again.recreate().get();
        // The fragment is found by the "android:switcher:<pager id>:<position>" tag that
        // FragmentPagerAdapter gives its pages, because getItem would build a new, unattached
        // fragment.
        View restored = turned.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":6").requireView();
        assertEquals(View.VISIBLE, restored.findViewById(R.id.boxLastSlide).getVisibility());
        restored.findViewById(R.id.btnLeftSide).performClick();
        assertEquals(5, ((ViewPager) turned.findViewById(R.id.viewPager)).getCurrentItem());

        // Once the tour has been declined, a new Home starts no other activity.
        assertNull(next(start(HomeActivity.class)));
    }

    /**
     * Fourteen Home creations show no dialog; the fifteenth, via home(), shows the rating prompt.
     */
    @Test
    public void ratingPromptOnFifteenthVisitAndDoubleBackExits() {
        App.session.addBool(P.dont_show_tour, true);
        // Only onCreate is run on these activities, which is enough for each one to count as a
        // visit.
        for (int i = 1; i < 15; i++) Robolectric.buildActivity(HomeActivity.class).create();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        HomeActivity home = home();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());

        // The first back press only shows the press_again toast; the second finishes Home.
        home.onBackPressed();
        assertEquals(home.getString(R.string.press_again), toast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
