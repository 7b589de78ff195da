// Stand-in for Firebase's FirebaseInstanceId: Firebase Cloud Messaging needs Google Play services,
// Google's servers and the app's Firebase project, none of which exists here.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Hands out this install's push token: a random id made on the device the first time it is asked
 * for and kept in SharedPreferences afterwards.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * An already completed task holding the token.
     */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = application().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }

    /**
     * The running app (real Firebase finds it through its own start-up provider).
     */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
