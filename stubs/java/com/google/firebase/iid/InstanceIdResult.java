// Stand-in for Firebase's InstanceIdResult: Firebase Cloud Messaging needs Google Play services,
// Google's servers and the app's Firebase project, none of which exists here.
package com.google.firebase.iid;

/**
 * The answer of FirebaseInstanceId.getInstanceId(): this device's push token.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
