/*
 * Runs the OTP screen on the intent AuthSteps.signedUp builds for a new phone; its boolean picks
 * the plain sign-up path or add-account mode. In sign-up mode a wrong code is refused and the
 * number can be changed through RequestOTPActivity, whose result is fed back by hand. The right
 * code for the current number, taken from Backend.otp, then opens Home with a one-entry account
 * list. In add-account mode the screen instead finishes with RESULT_OK and appends the new account
 * after the existing one.
 */
package com.jalvano.business.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.common.P;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The OTP screen as the sign-up opens it: a wrong code, a new number, the right code; and the
 * add-account mode.
 */
public class VerifyOtpTest extends AppTestCase {

    @Test
    public void verifyOtpRefusesAWrongCodeChangesTheNumberAndLogsIn() throws Exception {
        Intent intent = AuthSteps.signedUp(AuthSteps.newPhone(), false);
        VerifyOTPActivity otp = start(VerifyOTPActivity.class, intent);
        // 0000 is refused here; the refusal comes as a dialog once the server answers.
        type(otp, R.id.inputOTP, "0000");
        click(otp, R.id.btnVerify);
        awaitDialogSaying("The OTP is not correct.");

        // The change-number screen is started from the captured intent, and its result is
        // delivered below after its confirmation dialog is closed.
        otp.onChangeNumber(null);
        Intent change = next(otp);
        RequestOTPActivity request = start(RequestOTPActivity.class, change);
        String phone = AuthSteps.newPhone();
        type(request, R.id.inputMobile, phone);
        click(request, R.id.btnRequest);
        awaitDialogSaying("A new OTP has been sent to " + phone + ".");
        // OK on the sent dialog sets the request screen's result; idling runs that click before
        // the result is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(otp).receiveResult(change, shadowOf(request).getResultCode(), shadowOf(request).getResultIntent());
        assertEquals(phone, ((TextView) otp.findViewById(R.id.phone)).getText().toString());

        // The new number's code must be accepted, showing the screen now verifies that number.
        type(otp, R.id.inputOTP, Backend.otp(phone));
        click(otp, R.id.btnVerify);
        Intent home = awaitNext(otp);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals(intent.getStringExtra(P.token), App.session.getString(P.token));
        assertEquals(phone, App.session.getJson(P.user_data).getString(P.phone));
        JsonList accounts = App.session.getJsonList(P.logged_accounts);
        // Exactly one logged account: the one from the sign-up intent.
        assertEquals(1, accounts.size());
        assertEquals(intent.getStringExtra(P.vendor_business_id), accounts.get(0).getString(P.vendor_business_id));
    }

    @Test
    public void verifyOtpInAddAccountModeAddsTheAccountAndReturns() throws Exception {
        // An existing login, which must stay first in the accounts list.
        Json first = signedUpAccount();
        String phone = AuthSteps.newPhone();
        Intent intent = AuthSteps.signedUp(phone, true);
        VerifyOTPActivity otp = start(VerifyOTPActivity.class, intent);
        type(otp, R.id.inputOTP, Backend.otp(phone));
        click(otp, R.id.btnVerify);
        waitUntil(otp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        // Add-account mode returns to its caller instead of opening Home.
        assertNull(next(otp));
        JsonList accounts = App.session.getJsonList(P.logged_accounts);
        assertEquals(2, accounts.size());
        assertEquals(first.getString(P.token), accounts.get(0).getString(P.token));
        assertEquals(intent.getStringExtra(P.token), accounts.get(1).getString(P.token));
        // The newly added account also becomes the active session.
        assertEquals(intent.getStringExtra(P.token), App.session.getString(P.token));
    }
}
