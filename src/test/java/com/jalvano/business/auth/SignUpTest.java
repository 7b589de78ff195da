/*
 * Drives the sign-up screens end to end under Robolectric, one screen at a time, with the
 * inherited AppTestCase helpers and the fresh email and phone that AuthSteps makes for each run.
 * Each screen is started from the intent its predecessor opened. Results from the terms screen and
 * the cropper are fed back by hand through returnResult and pickLogo. The long test ends with a
 * login call to confirm what the server stored, while the other two start the bank step from a
 * prepared JSON form and walk the first step's checks field by field.
 */
package com.jalvano.business.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up: the personal details with the terms, the two business steps with a photo, the
 * agreement and the multipart form, up to the OTP screen; the bank step; and the checks of the
 * first step.
 */
public class SignUpTest extends AppTestCase {

    /** Hands the result of the called screen back to its caller. */
    private static void returnResult(Activity caller, Activity called) {
        // receiveResult finds the caller's pending request by the intent it started, so the called
        // screen's own intent is passed, together with the result code and data it set before
        // finishing.
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    /** Picks a logo: the cropper returns the file of the cropped picture, and the screen shows it. */
    private static void pickLogo(Activity screen, String name) throws Exception {
        // Granted up front so the click can reach the cropper intent asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(screen, R.id.profilePic);
        Intent crop = next(screen);
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        File picture = new File(screen.getCacheDir(), name);
        // Only a few header bytes are written; the screen needs a real file behind the URI, not a
        // decodable image.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Delivered as an OK result of the cropper intent just captured, so it answers the
        // screen's pending request.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("crop_result_uri", Uri.fromFile(picture)));
        // The logo is set after the result arrives, so the next step waits until the view shows a
        // picture.
        awaitPicture(screen.findViewById(R.id.profilePic));
    }

    @Test
    public void signUpReachesTheOtpScreen() throws Exception {
        // A new email and phone each run, since the server keeps accounts and refuses a taken
        // email, as the last test shows.
        String email = AuthSteps.newEmail();
        String phone = AuthSteps.newPhone();
        SignUpActivity form = start(SignUpActivity.class);
        type(form, R.id.etFirstName, "Sara");
        type(form, R.id.etLastName, "Ali");
        type(form, R.id.etEmail, email);
        type(form, R.id.etPhoneNo, phone);
        type(form, R.id.etPassword, "shop2024");

        // onTnc is called directly with a null view; the terms screen it opens is then started
        // from the captured intent.
        form.onTnc(null);
        TACActivity terms = startNext(form, TACActivity.class);
        // The terms text arrives after start, so Accept is pressed only once the description has
        // text.
        waitUntil(() -> ((TextView) terms.findViewById(R.id.description)).length() > 0);
        click(terms, R.id.btnAcceptTerms);
        // Feeding Accept back ticks the form's terms box; without it Next stops at the agreement
        // error, as the check test's last step shows.
        returnResult(form, terms);
        assertTrue(((CheckBox) form.findViewById(R.id.checkboxTnc)).isChecked());
        click(form, R.id.btnNext);

        SignUpBusiness1Activity business = startNext(form, SignUpBusiness1Activity.class);
        type(business, R.id.etBusinessName, "Sara's Shop");
        type(business, R.id.etBusinessNameAr, "متجر سارة");
        type(business, R.id.etPhone, "22334455");
        type(business, R.id.etEmail, "b." + email);
        pickLogo(business, "first.png");
        click(business, R.id.btnNext);

        // Step one's logo goes on unless another is picked on step two.
        SignUpBusiness2Activity details = startNext(business, SignUpBusiness2Activity.class);
        // Next is pressed here before any logo is picked on this step, so the data extra of the
        // intent it opens must still carry step one's file, ending in /first.png.
        type(details, R.id.etBusinessDesc, "Flowers and gifts");
        ((Spinner) details.findViewById(R.id.inputBusinessType)).setSelection(2);
        click(details, R.id.btnNext);
        assertTrue(new JSONObject(next(details).getStringExtra(P.data)).getString(P.profile_image).endsWith("/first.png"));
        // A second logo replaces the first; the server check at the end expects its name.
        pickLogo(details, "second.png");
        click(details, R.id.btnNext);

        SignUpAgreementActivity agreement = startNext(details, SignUpAgreementActivity.class);
        ((SwitchCompat) agreement.findViewById(R.id.btnAccept)).setChecked(true);
        click(agreement, R.id.btnNext);
        // awaitNext, since the agreement step posts the multipart form and opens the OTP screen
        // only after the server answers.
        Intent otp = awaitNext(agreement);
        assertEquals(VerifyOTPActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals(phone, otp.getStringExtra(P.phone));
        // Masking keeps only FLAG_ACTIVITY_CLEAR_TASK, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, otp.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The server keeps what the screens sent; the number is not verified yet.
        JSONObject login = call(S.url_login, new JSONObject().put(P.email, email).put(P.password, "shop2024"));
        // The token given to the OTP screen must equal a fresh login's token, and
        // is_mobile_verified 0 shows no code has been entered yet.
        assertEquals(otp.getStringExtra(P.token), login.getString(P.token));
        assertEquals(0, login.getInt(P.is_mobile_verified));
        JSONObject user = login.getJSONObject(P.data);
        assertEquals("Sara's Shop", user.getString(P.business_name));
        assertEquals("متجر سارة", user.getString(P.business_name_ar));
        assertEquals("b." + email, user.getString(P.business_email));
        assertEquals("2", user.getString(P.business_type));
        // The stored logo has a server-made prefix, so only the files path and the -second.png
        // tail are checked.
        assertTrue(user.getString(P.profile_image).startsWith(S.url_main + "files/"));
        assertTrue(user.getString(P.profile_image).endsWith("-second.png"));
    }

    /** The bank step completes the sign-up form it is given, sends it and opens home. */
    @Test
    public void bankStepSendsTheSignUpAndOpensHome() throws Exception {
        String email = AuthSteps.newEmail();
        // The JSON holds what the earlier steps collect; it reaches the bank screen as a string in
        // the data extra.
        JSONObject form = new JSONObject().put(P.first_name, "Sara").put(P.last_name, "Ali").put(P.email, email)
                .put(P.password, "shop2024").put(P.confirm_password, "shop2024").put(P.business_name, "Sara's Shop")
                .put(P.business_phone, AuthSteps.newPhone()).put(P.business_email, "b." + email).put(P.business_type, "2");
        SignUpBankActivity bank = start(SignUpBankActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SignUpBankActivity.class).putExtra(P.data, form.toString()));
        Spinner banks = bank.findViewById(R.id.spinnerBank);
        // Banks load from the server; the wait needs more than one entry so index 1 is a loaded
        // one.
        waitUntil(() -> banks.getCount() > 1);
        banks.setSelection(1);
        type(bank, R.id.etBeneficiaryName, "Sara Ali");
        ((CheckBox) bank.findViewById(R.id.checkbox)).setChecked(true);
        click(bank, R.id.btnSubmit);
        // Success shows as Home opening and the session holding the new user's email and business
        // name.
        assertEquals(HomeActivity.class.getName(), awaitNext(bank).getComponent().getClassName());
        assertEquals(email, App.session.getJson(P.user_data).getString(P.email));
        assertEquals("Sara's Shop", App.session.getJson(P.user_data).getString(P.business_name));
    }

    @Test
    public void signUpChecksEachFieldAndRefusesATakenEmail() throws Exception {
        SignUpActivity form = start(SignUpActivity.class);
        // Values stay typed between steps, so each row fixes the previous error and exposes the
        // next: an empty first name gives errFName, Sara moves on to errLName, and Ali moves on to
        // errEmail. sara@ still fails the email check, a valid email moves on to errMobile, a
        // 7-digit phone still fails and 12345678 passes. The passwords ab, abcdef and 123456 all
        // give errPassword, while abc123 passes and leaves only the unticked terms.
        String[][] steps = {
                {"etFirstName", "", "errFName"}, {"etFirstName", "Sara", "errLName"}, {"etLastName", "Ali", "errEmail"},
                {"etEmail", "sara@", "errEmail"}, {"etEmail", AuthSteps.newEmail(), "errMobile"}, {"etPhoneNo", "1234567", "errMobile"},
                {"etPhoneNo", "12345678", "errPassword"}, {"etPassword", "ab", "errPassword"},
                {"etPassword", "abcdef", "errPassword"}, {"etPassword", "123456", "errPassword"},
                {"etPassword", "abc123", "errAgreeTitle"}};
        for (String[] step : steps) {
            // Ids for fields and strings are looked up by name at run time, so the table can hold
            // plain names.
            type(form, form.getResources().getIdentifier(step[0], "id", form.getPackageName()), step[1]);
            click(form, R.id.btnNext);
            // The assert message names the field and value, so a failing row is identified.
            assertEquals(step[0] + "=" + step[1], form.getString(form.getResources().getIdentifier(step[2], "string", form.getPackageName())), toast());
        }

        // An email already on the server, taken from another signed-up account.
        String taken = signedUpAccount().getJson(P.data).getString(P.email);
        ((CheckBox) form.findViewById(R.id.checkboxTnc)).setChecked(true);
        type(form, R.id.etEmail, taken);
        click(form, R.id.btnNext);
        // The refusal comes from the server, so the toast is awaited; no next screen may open and
        // the form stays open.
        waitUntil(() -> "This email is already registered.".equals(toast()));
        assertNull(next(form));
        assertFalse(form.isFinishing());
    }
}
