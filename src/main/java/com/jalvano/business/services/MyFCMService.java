/*
 * Handles Firebase Cloud Messaging callbacks for the app. A refreshed registration token is saved
 * into the shared session. Each incoming message first triggers a bills reload and then, if it
 * carries a notification part, is shown as a system notification. The data map's "sound" value
 * picks between two posting paths, and both open SplashActivity in a fresh task with the data's
 * action, id and type as extras. The payment path reuses one fixed notification id, so a new
 * payment alert replaces the last one. The normal path keeps a counter in the session, so each
 * alert gets its own id and raises a pending count shown on the notification and the launcher
 * badge.
 */
package com.jalvano.business.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.adoisstudio.helper.Session;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.SplashActivity;
import com.jalvano.business.app.home.bills.BillsActivity;
import com.jalvano.business.common.P;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFCMService extends FirebaseMessagingService {
    private static final String TAG = "MyFCMService";

    /**
     * Stores the token under P.fcm_token in App.session, overwriting any earlier value; the
     * service keeps no copy of its own.
     */
    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "Refreshed token: " + token);
        App.session.addString(P.fcm_token, token);
    }


    /**
     * BillsActivity.doReload runs first and for every message, including data-only ones, which
     * post nothing because getNotification() returns null for them.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        BillsActivity.doReload();
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        Log.e(TAG, "Title: " + (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null));
        Log.e(TAG, "Body: " + (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null));
        Log.e(TAG, "Data: " + remoteMessage.getData());

        if (remoteMessage.getNotification() != null) {

            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            String sound = remoteMessage.getData().get("sound");
            String action = remoteMessage.getData().get(P.action);
            String id = remoteMessage.getData().get(P.id);
            String type = remoteMessage.getData().get(P.type);
            // Missing data keys become empty strings, so the toLowerCase call below cannot fail on
            // null and the activity extras are never null.
            if (sound == null) sound = "";
            if (action == null) action = "";
            if (id == null) id = "";
            if (type == null) type = "";

            // Any sound value containing "multiple", in any letter case, is routed to sendPaymentNotification.
            // Everything else, including an empty value, goes to sendNotification.
            if (sound.toLowerCase().contains("multiple")) {
                sendPaymentNotification(title, body, action, id, sound, type);
            } else {
                sendNotification(title, body, action, id, sound, type);

            }


        }
    }

    /**
     * Posts on the high-importance channel "1234" under the fixed notification id 1234, so at most
     * one payment alert is visible at a time and it never touches the pending count or the badge.
     */
    private void sendPaymentNotification(String messageTitle, String messageBody, String action, String id, String sound, String type) {

        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK is needed because a service has no task of its own to start an activity into;
        // CLEAR_TASK drops any existing task, so a tap always restarts from SplashActivity with
        // these extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(P.action, action);
        intent.putExtra(P.id, id);
        intent.putExtra(P.type, type);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. Its request code is the
        // notification's id, and as the new notification replaces the shown one, so do its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1234, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri;
        // Points at the bundled raw notification_tone by package name and resource id.
        soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_tone);


        String channelId = "1234";
        String channelName = "Payment Notification";
        String description = "When you receive payment.";

        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later the channel, not the builder, decides sound and importance. Once
        // a channel exists, later calls with the same id do not change its sound or importance, so
        // edits here only reach devices where the channel does not exist yet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(description);

            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            notificationChannel.setSound(soundUri, attributes);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

        }

        // Below O the channel id is ignored, and the builder's priority and setSound values take
        // effect instead.
        notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), channelId);
        notificationBuilder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_tone))
                .setContentIntent(pendingIntent);


        notificationManager.notify(1234, notificationBuilder.build());

    }

    /**
     * Unlike the payment path, each call gets a new notification id from the session key
     * "notif_code", so alerts stack instead of replacing one another.
     */
    private void sendNotification(String messageTitle, String messageBody, String action, String id, String sound, String type) {

        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(P.action, action);
        intent.putExtra(P.id, id);
        intent.putExtra(P.type, type);

        // The request code is the id the notification is posted under below, so each one keeps
        // its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Session.newInstance(this).getInt("notif_code") + 12569, intent, PendingIntent.FLAG_ONE_SHOT);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Both channels are recreated on every call; with ids that already exist, their settings
        // stay as first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel normalChannel = new NotificationChannel("normal_notifs", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(normalChannel);

            NotificationChannel silentChannel = new NotificationChannel("silent_notifs", "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            silentChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_tone), attributes);
            silentChannel.enableVibration(false);
            notificationManager.createNotificationChannel(silentChannel);
        }

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_tone));


        // Each push adds one to the stored pending count, which the notification and the badge show.
        int count = App.session.getInt(P.pending_notif_count) + 1;
        // Example: a stored count of 2 becomes 3, which is saved, set as the notification number
        // and applied to the launcher badge.
        App.session.addInt(P.pending_notif_count, count);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "normal_notifs")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_tone))
                .setNumber(count)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // ShortcutBadger writes the count onto the launcher icon where the launcher supports
        // badges.
        ShortcutBadger.applyCount(this, count);
        // The pending intent's request code was read before this increment, so the two offsets
        // differ by one to land on the same number. With a stored code of 4, the request code is 4
        // + 12569 = 12573; the code then becomes 5, and the notification id is 5 + 12568 = 12573.
        // Changing either offset alone breaks that match.
        int notifCode = Session.newInstance(this).getInt("notif_code") + 1;
        Session.newInstance(this).addInt("notif_code", notifCode);
        notificationManager.notify(notifCode + 12568, notificationBuilder.build());

    }
}
