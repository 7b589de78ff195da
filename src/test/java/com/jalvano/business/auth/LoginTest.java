/*
 * Drives the real login, forgot-password and change-password screens against the running server,
 * checking what each one opens next and what lands in App.session. Each test makes its own fresh
 * account, so tests share no user. The temporary and invitation passwords are read back from the
 * server's dev endpoints. The private helpers chain: login returns the screen so awaitNext can
 * catch the screen it opens, and changePassword takes that intent and returns the one after.
 */
package com.jalvano.business.auth;

import android.content.Intent;

import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Log in, forgot password and the password change a login can ask for.
 */
public class LoginTest extends AppTestCase {

    /** A verified account (password pass1234), logged out again: its email. */
    private static String loggedOutAccount() throws Exception {
        Json account = signedUpAccount();
        // Emptying the token and the account list makes the app act as if no one is logged in,
        // while the account stays verified on the server.
        App.session.addString(P.token, "");
        App.session.addJsonList(P.logged_accounts, new JsonList());
        return account.getJson(P.data).getString(P.email);
    }

    private static LoginActivity login(String email, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.inputEmail, email);
        type(login, R.id.inputPassword, password);
        // The request is asynchronous; callers wait on the returned activity with
        // awaitDialogSaying or awaitNext.
        click(login, R.id.btnLogin);
        return login;
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Sets a new password on the screen the login opened; returns the next screen. */
    private static Intent changePassword(Intent intent, String password) {
        assertEquals(ChangePasswordActivity.class.getName(), screen(intent));
        ChangePasswordActivity change = start(ChangePasswordActivity.class, intent);
        click(change, R.id.btnSubmit);
        // The first submit is empty, then the confirmation differs by one added letter. Both must
        // be refused with their toasts before the matching pair is sent.
        assertEquals(change.getString(R.string.please_enter_new_password), toast());
        type(change, R.id.inputNewPassword, password);
        type(change, R.id.inputNewPassword1, password + "x");
        click(change, R.id.btnSubmit);
        assertEquals(change.getString(R.string.please_enter_same_new_password), toast());
        type(change, R.id.inputNewPassword1, password);
        click(change, R.id.btnSubmit);
        return awaitNext(change);
    }

    @Test
    public void logInRefusesAWrongPasswordThenOpensHome() throws Exception {
        String email = loggedOutAccount();
        LoginActivity wrong = login(email, "wrong99");
        awaitDialogSaying("Invalid email or password.");
        // A refused login must leave the user on the login screen.
        assertNull(next(wrong));

        LoginActivity login = login(email, "pass1234");
        Intent home = awaitNext(login);
        assertEquals(HomeActivity.class.getName(), screen(home));
        // The bit test checks only that CLEAR_TASK is set, whatever other flags Home is opened
        // with.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals(email, App.session.getJson(P.user_data).getString(P.email));
        // One entry, because loggedOutAccount emptied the list; the login adds the account again
        // with the new session token.
        assertEquals(1, App.session.getJsonList(P.logged_accounts).size());
        assertEquals(App.session.getString(P.token), App.session.getJsonList(P.logged_accounts).get(0).getString(P.token));
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() throws Exception {
        String email = loggedOutAccount();
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.inputEmail, email);
        // The email is typed first, and the test relies on it reaching ForgotActivity, since the
        // expected message names that address.
        login.onForgot(null);
        ForgotActivity forgot = start(ForgotActivity.class, next(login));
        click(forgot, R.id.btnSend);
        awaitDialogSaying("A temporary password has been sent to " + email + ". Use it to login and set a new password.");
    }

    /** The temporary password of forgot-password logs in once and asks for a new password. */
    @Test
    public void changePasswordAfterATemporaryLogin() throws Exception {
        String email = loggedOutAccount();
        call(S.url_forgot_password, new JSONObject().put(P.email, email));
        // The dev endpoint hands back the temporary password that forgot-password just set.
        String temporary = call(S.url_main + "dev/password", new JSONObject().put("email", email)).getString("password");

        Intent home = changePassword(awaitNext(login(email, temporary)), "flower7");
        assertEquals(HomeActivity.class.getName(), screen(home));
        assertEquals(email, App.session.getJson(P.user_data).getString(P.email));
        assertEquals(1, App.session.getJsonList(P.logged_accounts).size());
        JSONObject again = call(S.url_login, new JSONObject().put(P.email, email).put(P.password, "flower7"));
        assertTrue(again.getBoolean(P.status));
        // change_password 0 shows the server no longer asks this account for a new password.
        assertEquals(0, again.getInt(P.change_password));
    }

    /** An invited user: the login asks for the OTP first, then for a new password. */
    @Test
    public void invitedUserVerifiesTheNumberThenSetsAPassword() throws Exception {
        String admin = signedUpAccount().getString(P.token);
        String email = "u" + AuthSteps.newEmail();
        String phone = AuthSteps.newPhone();
        assertTrue(call(S.url_create_user, new JSONObject().put(P.token, admin).put("first_name", "Omar").put("last_name", "Saleh")
                .put("email", email).put("mobile", phone).put("access_level", new JSONArray())).getBoolean(P.status));
        // The admin's token created the user; its invitation password is read back the same way as
        // the temporary one.
        String password = call(S.url_main + "dev/invitation", new JSONObject().put("email", email)).getString("password");
        // The invited user's first login, on a phone with no login.
        App.session.addString(P.token, "");
        // The invited user's login opens VerifyOTPActivity rather than Home, and the OTP for that
        // phone comes from Backend.otp.
        Intent otp = awaitNext(login(email, password));
        assertEquals(VerifyOTPActivity.class.getName(), screen(otp));
        VerifyOTPActivity verify = start(VerifyOTPActivity.class, otp);
        type(verify, R.id.inputOTP, Backend.otp(phone));
        click(verify, R.id.btnVerify);

        // Only after the OTP does the flow reach the password change, and only after that does it
        // reach Home.
        Intent home = changePassword(awaitNext(verify), "omar2024");
        assertEquals(HomeActivity.class.getName(), screen(home));
        assertEquals(email, App.session.getJson(P.user_data).getString(P.email));
        assertTrue(call(S.url_login, new JSONObject().put(P.email, email).put(P.password, "omar2024")).getBoolean(P.status));
    }
}
