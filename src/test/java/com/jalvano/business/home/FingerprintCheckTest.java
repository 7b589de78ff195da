/*
 * Takes a saved login with fingerprint login switched on through the splash screen and then into
 * the fingerprint screen, using Robolectric's sensor shadow as the finger reader. The shadow first
 * reports a failed reading and then a successful one. The push extras put on the splash intent are
 * expected to reach Home intact across both hops.
 */
package com.jalvano.business.home;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.SplashActivity;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.biometric.FingerPrintAuthActivity;
import com.jalvano.business.common.P;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The fingerprint check between the splash and Home when fingerprint login is on; Robolectric's
 * shadow plays the sensor.
 */
public class FingerprintCheckTest extends HomeTestCase {

    @Test
    public void matchingFingerOpensHomeWithThePushExtrasAndAFailedOneDoesNot() {
        // Both the saved token and the enabled flag are set before the splash starts, so the
        // splash sees a signed-in user with fingerprint login on.
        App.session.addString(P.token, "a-saved-login");
        App.session.addBool(P.fingerprint_enable, true);
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // The shadow must report a sensor and one enrolled finger before the fingerprint screen
        // can authenticate.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra(P.action, "show_invoice_details").putExtra(P.id, "42").putExtra(P.type, "2");
        Intent check = next(start(SplashActivity.class, push));
        assertEquals(FingerPrintAuthActivity.class.getName(), check.getComponent().getClassName());

        FingerPrintAuthActivity auth = start(FingerPrintAuthActivity.class, check);
        // A failed reading must leave the user on this screen: the status shows the not-recognised
        // text, no next intent is expected and the activity is not finishing.
        sensor.authenticationFails();
        assertEquals(auth.getString(R.string.home_fingerprint_not_recognised), ((TextView) auth.findViewById(R.id.fingerprintStatus)).getText().toString());
        assertNull(next(auth));
        assertFalse(auth.isFinishing());

        // The same screen then accepts a good reading, which should open Home and finish the
        // fingerprint screen.
        sensor.authenticationSucceeds();
        Intent home = next(auth);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("show_invoice_details", home.getStringExtra(P.action));
        assertEquals("42", home.getStringExtra(P.id));
        assertEquals("2", home.getStringExtra(P.type));
        assertTrue(auth.isFinishing());
    }
}
