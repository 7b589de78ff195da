/*
 * Splash screen that decides where the user goes next. It starts a Firebase token fetch. It then
 * routes at once when launched with the show_invoice_details action, and otherwise after a
 * two-second delay. With no stored token it opens language selection; otherwise a stored flag
 * chooses fingerprint authentication or the home screen. In both of those cases it forwards the
 * action, id and type extras and clears the task. The permission-result handler feeds back into
 * the same delayed routing.
 */
package com.jalvano.business;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adoisstudio.helper.H;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.auth.LanguageActivity;
import com.jalvano.business.biometric.FingerPrintAuthActivity;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;

public class SplashActivity extends MyBaseActivity {

    private static final int PERMISSION_REQUEST_CODE = 2311;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getFCMToken();

        H.log(this, "========== Splash ============");
        H.log(this, "Action", getIntent().getStringExtra(P.action));
        H.log(this, "Action ID", getIntent().getStringExtra(P.id));
        H.log(this, "Action Type", getIntent().getStringExtra(P.type));
        H.log(this, "========== Splash ============");


        // A missing action extra becomes an empty string so the comparison cannot hit null; a
        // notification asking for invoice details skips the delay.
        String action = getIntent().getStringExtra(P.action) == null ? "" : getIntent().getStringExtra(P.action);

        if (action.equalsIgnoreCase("show_invoice_details")) {
            timeout();
        } else {
            splashTimer();
        }

    }


    /**
     * The no-argument Handler binds to the calling thread's looper, here the main thread, so
     * timeout runs there after 2000 ms.
     */
    private void splashTimer() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                timeout();
            }
        }, 2000);
    }


    /**
     * An empty stored token sends the user to language choice. The action, id and type extras are
     * forwarded as they are, even when null, so the next screen can open the invoice. CLEAR_TASK
     * with NEW_TASK drops the splash and any earlier screens from the back stack.
     */
    private void timeout() {
        if (App.session.getString(P.token).isEmpty()) {
            startActivity(new Intent(this, LanguageActivity.class));
        } else {

            if (App.session.getBool(P.fingerprint_enable)) {
                startActivity(new Intent(this, FingerPrintAuthActivity.class)
                        .putExtra(P.action, getIntent().getStringExtra(P.action))
                        .putExtra(P.id, getIntent().getStringExtra(P.id))
                        .putExtra(P.type, getIntent().getStringExtra(P.type))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                startActivity(new Intent(this, HomeActivity.class)
                        .putExtra(P.action, getIntent().getStringExtra(P.action))
                        .putExtra(P.id, getIntent().getStringExtra(P.id))
                        .putExtra(P.type, getIntent().getStringExtra(P.type))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            }


        }
        // Runs on every branch, so the splash finishes whichever screen was started.
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        finish();
    }


    /**
     * Asynchronous: routing does not wait for it. The token is saved under fcm_token only when the
     * task succeeds; on failure the exception is logged and nothing is saved.
     */
    private void getFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            H.log("fcm getInstanceId failed", task.getException().toString());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        H.log("FCM Token", token);
                        App.session.addString(P.fcm_token, token);
                    }
                });
    }

    /**
     * Runtime permissions exist from API 23 (M); below that, permissions are granted at install,
     * so the check returns true.
     */
    private boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        else
            return true;
    }

    /**
     * When both camera and storage are granted, routing proceeds; otherwise the system dialog is
     * shown and routing resumes in onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (checkPermission(Manifest.permission.CAMERA) && checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            splashTimer();
        } else {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array leaves the splash waiting. Any non-empty result, granted or
        // denied, continues to routing; the all-granted flag only drives the log line.
        if (grantResults.length > 0) {

            boolean isAllPermissionGranted = true;

            for (int grantResult : grantResults) {
                isAllPermissionGranted = isAllPermissionGranted && grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (isAllPermissionGranted) {
                Log.e(getLocalClassName(), "all permissions granted");
            }

            splashTimer();
        }
    }
}
