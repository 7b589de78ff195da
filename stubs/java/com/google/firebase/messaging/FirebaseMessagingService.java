// Stand-in for Firebase's FirebaseMessagingService: Firebase Cloud Messaging needs Google Play
// services, Google's servers and the app's Firebase project, none of which exists here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push service. Nothing delivers pushes here; a test or a run builds a
 * RemoteMessage and calls onMessageReceived itself.
 */
public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
