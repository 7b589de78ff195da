/*
 * Robolectric tests of the notification list and detail screens and of MyFCMService push handling,
 * run against the live server. Bills sent through S.url_send_bills create server notifications,
 * and serverRows reads those rows back so their seen flags can be compared with the list's dots.
 * Pushes built by push() are handed straight to onMessageReceived. ShadowNotificationManager and
 * the shadow application's records of broadcasts and started activities then show what was posted
 * and what a tap opens.
 */
package com.jalvano.business.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;


import com.google.firebase.messaging.RemoteMessage;
import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.SplashActivity;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.home.bills.BillsActivity;
import com.jalvano.business.app.home.bills.InvoiceDetailActivity;
import com.jalvano.business.app.profile.notification.NotificationDetailActivity;
import com.jalvano.business.app.profile.notification.NotificationListActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.jalvano.business.services.MyFCMService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications and pushes: the list and its detail, marking read, and a push handed
 * to MyFCMService: the bills reload, the posted notification, its badge count and its tap.
 */
public class NotificationsTest extends AppTestCase {
    /**
     * The test registers a launcher for this action and then reads the badge broadcast carrying
     * this action.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * The list loads from the server, grows on a pull, marks one row seen when it is opened, and
     * marks every row seen through onMarkAllRead.
     */
    @Test
    public void listOpensOneRefreshesAndMarksAllRead() throws Exception {
        signedUpAccount();
        sendBill("Omar");
        NotificationListActivity screen = start(NotificationListActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        // The single bill gives one row, whose text is "Bill sent | " followed by the created_date
        // of the server's newest row.
        waitUntil(() -> list.getChildCount() == 1);
        assertTrue(screenText(list), screenText(list).contains("Bill sent | " + serverRows().getJSONObject(0).getString(P.created_date)));
        // An unread row shows its seen dot, and the session's pending count matches the one unread
        // row.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.seen).getVisibility());
        assertEquals(1, App.session.getInt(P.pending_notif_count));

        sendBill("Laila");
        // The pull reloads the list, so the second bill adds a row and the pending count rises to
        // 2.
        pull(screen.findViewById(R.id.refresher));
        waitUntil(() -> list.getChildCount() == 2 && screenText(list).contains("Laila"));
        assertEquals(2, App.session.getInt(P.pending_notif_count));

        // The newest is on top; opening it marks it seen here and on the server.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // performItemClick started the detail screen; its Intent is read with next and launched.
        NotificationDetailActivity detail = start(NotificationDetailActivity.class, next(screen));
        assertTrue(screenText(detail.getWindow().getDecorView()).contains("Laila"));
        // Opening row 0, the newest, marks it seen on the server; row 1 stays unseen until
        // onMarkAllRead.
        waitUntil(() -> serverRows().optJSONObject(0).optInt(P.seen) == 1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.seen).getVisibility());
        assertEquals(0, serverRows().getJSONObject(1).getInt(P.seen));

        // A null view is enough for the handler. The wait covers both the session count dropping
        // to 0 and the list being redrawn with its two rows.
        screen.onMarkAllRead(null);
        waitUntil(() -> App.session.getInt(P.pending_notif_count) == 0 && list.getChildCount() == 2);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.seen).getVisibility());
        assertEquals(1, serverRows().getJSONObject(1).getInt(P.seen));
    }

    /** NotificationListActivity:228 redrew the row after marking it read but left its dot. */
    @Test
    public void markingOneReadTakesItsDotAway() throws Exception {
        // The row's read button is clicked directly; the dot is checked after the server change,
        // because the redraw follows the server's answer.
        signedUpAccount();
        sendBill("Omar");
        NotificationListActivity screen = start(NotificationListActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btnRead).performClick();
        waitUntil(() -> serverRows().optJSONObject(0).optInt(P.seen) == 1);
        waitUntil(() -> list.getChildAt(0).findViewById(R.id.seen).getVisibility() == View.GONE);
    }

    /**
     * One push reloads the open bills screen, posts a notification counted on top of the pending
     * count, sends a badge broadcast, and opens the bill when tapped.
     */
    @Test
    public void pushReloadsBillsPostsANotificationAndItsTapOpensTheBill() throws Exception {
        signedUpAccount();
        sendBill("Omar");
        // The bills screen stays open so its reload on the push can be seen. Opening the list sets
        // the pending count to 1, the base the push adds to.
        BillsActivity bills = start(BillsActivity.class);
        waitUntil(() -> screenText(bills.getWindow().getDecorView()).contains("Omar"));
        start(NotificationListActivity.class);
        waitUntil(() -> App.session.getInt(P.pending_notif_count) == 1);

        // A launcher that takes badge counts.
        ResolveInfo launcher = new ResolveInfo();
        // The ResolveInfo makes the badge intent resolve to a launcher activity.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Badges";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);

        // The second bill exists on the server before its push arrives, so the reload has
        // something new to show.
        String laila = sendBill("Laila");
        MyFCMService service = Robolectric.setupService(MyFCMService.class);
        // An empty sound posts on the "normal_notifs" channel; number 2 is the pending count of 1
        // plus this push.
        service.onMessageReceived(push(laila, ""));
        waitUntil(() -> screenText(bills.getWindow().getDecorView()).contains("Laila"));
        Notification posted = notificationManager().getAllNotifications().get(0);
        assertEquals("normal_notifs", posted.getChannelId());
        assertEquals("Payment received", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, posted.number);
        // The loop keeps the last broadcast with the badge action, and its count must also be 2.
        Intent badge = null;
        for (Intent sent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (BADGE.equals(sent.getAction())) badge = sent;
        assertEquals(2, badge.getIntExtra("badge_count", 0));

        // A tap: splash, then home (its tour already seen), then the bill's detail.
        App.session.addBool(P.dont_show_tour, true);
        // The tap first starts splash; splash starts Home, and Home, given the push data, starts
        // InvoiceDetailActivity with the bill id in P.action_data.
        posted.contentIntent.send();
        Intent toSplash = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent toHome = next(start(SplashActivity.class, toSplash));
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        Intent toDetail = next(start(HomeActivity.class, toHome));
        assertEquals(InvoiceDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        assertEquals(laila, toDetail.getStringExtra(P.action_data));
        InvoiceDetailActivity detail = start(InvoiceDetailActivity.class, toDetail);
        waitUntil(() -> screenText(detail.getWindow().getDecorView()).contains("Laila"));

        // The "multiple" sound: its own channel, with the app's tone.
        service.onMessageReceived(push(laila, "multiple"));
        // The "multiple" sound posts notification id 1234 on a channel also named "1234". That
        // channel's sound is an android.resource URI into the app package, and openRawResource
        // confirms the resource exists.
        Notification payment = notificationManager().getNotification(1234);
        assertEquals("1234", payment.getChannelId());
        String tone = "android.resource://" + service.getPackageName() + "/2131755008";
        assertEquals(tone, service.getSystemService(NotificationManager.class).getNotificationChannel("1234").getSound().toString());
        assertNotNull(service.getResources().openRawResource(2131755008));

        // A new messaging token is stored in the session.
        service.onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", App.session.getString(P.fcm_token));
    }

    /**
     * MyFCMService:92,146 gave every notification request code 1, so a later one opened the first
     * bill; and it never kept the pending count, so two pushes in a row both showed 1.
     */
    @Test
    public void eachNotificationOpensItsOwnBill() throws Exception {
        // Two pushes for different bills must give separate notifications with their own counts
        // and their own bill ids.
        signedUpAccount();
        String first = sendBill("Omar");
        String second = sendBill("Laila");
        MyFCMService service = Robolectric.setupService(MyFCMService.class);
        service.onMessageReceived(push(first, ""));
        service.onMessageReceived(push(second, ""));
        assertEquals(2, notificationManager().getAllNotifications().get(1).number);
        // The notifications are tapped one at a time, and each tap reads the activity it started,
        // so each bill id comes from the notification just tapped.
        assertEquals(second, tap(notificationManager().getAllNotifications().get(1)));
        assertEquals(first, tap(notificationManager().getAllNotifications().get(0)));

        // Both "multiple" pushes use id 1234, so the second replaces the first, and tapping it
        // opens the second bill.
        service.onMessageReceived(push(first, "multiple"));
        service.onMessageReceived(push(second, "multiple"));
        assertEquals(second, tap(notificationManager().getNotification(1234)));
    }

    // ------------------------------------------------------------------ steps

    /** Sends a bill to the customer from the session's account; answers its id. */
    private static String sendBill(String customer) throws Exception {
        // Unlike HomeTestCase.sendBill, this one sends 5 with payment_method 1 and returns the
        // bill's P.id; push() and tap() use that id.
        JSONObject answer = call(S.url_send_bills, new JSONObject().put(P.token, App.session.getString(P.token))
                .put(P.vendor_business_id, App.session.getString(P.vendor_business_id)).put("amount", "5")
                .put("payment_method", "1").put("user", new JSONArray().put(new JSONObject().put("name", customer).put("mobile_number", "99112233"))));
        assertTrue(answer.toString(), answer.getBoolean(P.status));
        return answer.getJSONArray("result").getJSONObject(0).getString(P.id);
    }

    /** The server's notification rows of the session's account, newest first. */
    private static JSONArray serverRows() {
        // Checked exceptions are wrapped so this can be called inside waitUntil lambdas.
        try {
            return call(S.url_notification_list, new JSONObject().put(P.token, App.session.getString(P.token))
                    .put(P.vendor_business_id, App.session.getString(P.vendor_business_id))).getJSONArray(P.data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A push about the bill, as the server sends it. */
    private static RemoteMessage push(String billId, String sound) {
        // The action "show_invoice_details" and the id point the tap at the bill, and the sound
        // picks the channel.
        return new RemoteMessage.Builder().setNotification("Payment received", "You received 5.000 KD")
                .addData("sound", sound).addData("action", "show_invoice_details").addData("id", billId).addData("type", "1").build();
    }

    /**
     * Gives the shadow of the application's notification manager, which holds the posted
     * notifications.
     */
    private static ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the notification; answers the bill id the opened screen is given. */
    private static String tap(Notification notification) throws Exception {
        // Fires the tap and returns the P.id extra of the activity it started.
        notification.contentIntent.send();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(P.id);
    }

    /** A pull on the list: the refresh listener runs as after a drag. */
}
