/*
 * Lets the user into Home only after a fingerprint match, using the platform FingerprintManager.
 * Listening starts on every resume and stops on every pause through the one CancellationSignal
 * field, so those two callbacks must stay paired. Each outcome is written to the same status text,
 * from a missing sensor to a refused finger. Only a match leaves the screen: it opens Home in a
 * new task with three extras copied from this screen's intent.
 */
package com.jalvano.business.biometric;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.widget.TextView;

import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;

/**
 * Fingerprint check the splash opens when fingerprint login is on. A matching finger opens Home
 * with the notification extras action, id and type passed on; a failed one shows a message and
 * the sensor keeps listening.
 */
@SuppressWarnings("deprecation")
public class FingerPrintAuthActivity extends MyBaseActivity {

    /**
     * Non-null only while a request to the sensor is live; onPause cancels and clears it, and the
     * next onResume makes a fresh one, since a cancelled signal stays cancelled.
     */
    private CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_auth);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startListening();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor is held only while this screen is in front.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void startListening() {
        // FingerprintManager exists only from API 23 (M); on older systems the screen shows the
        // unavailable message and never opens Home.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showStatus(getString(R.string.home_fingerprint_unavailable));
            return;
        }
        FingerprintManager manager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            showStatus(getString(R.string.home_fingerprint_unavailable));
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            showStatus(getString(R.string.home_fingerprint_none_enrolled));
            return;
        }

        showStatus(getString(R.string.home_fingerprint_touch));
        cancellationSignal = new CancellationSignal();
        // No crypto object and flags 0; the null handler makes the callbacks arrive on the main
        // looper, so they can touch the views directly.
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                openHome();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger was read but did not match; the request stays live, so the user can
                // simply try again.
                showStatus(getString(R.string.home_fingerprint_not_recognised));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                showStatus(String.valueOf(helpString));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelled is this screen's own onPause; other errors (e.g. too many tries) end
                // the listening, and the message says why.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
                    showStatus(String.valueOf(errString));
            }
        }, null);
    }

    private void showStatus(String text) {
        ((TextView) findViewById(R.id.fingerprintStatus)).setText(text);
    }

    private void openHome() {
        // The extras are read from the intent that opened this screen, and any that were absent
        // are passed on as null. CLEAR_TASK with NEW_TASK leaves Home alone in a new task, so Back
        // cannot return here.
        startActivity(new Intent(this, HomeActivity.class)
                .putExtra(P.action, getIntent().getStringExtra(P.action))
                .putExtra(P.id, getIntent().getStringExtra(P.id))
                .putExtra(P.type, getIntent().getStringExtra(P.type))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        finish();
    }
}
