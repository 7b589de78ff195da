/*
 * Tests the accounts kept on the device in P.logged_accounts: switching between them, adding one
 * through the login screens, and logging out. The dialogs opened by onSwitchAccount and onLogout
 * list accounts by vendor name, and tap() clicks the matching row. Every switch restarts Home with
 * FLAG_ACTIVITY_CLEAR_TASK, which assertHome checks.
 */
package com.jalvano.business.profile;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.profile.ProfileActivity;
import com.jalvano.business.auth.LanguageActivity;
import com.jalvano.business.auth.LoginActivity;
import com.jalvano.business.auth.SliderActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The accounts kept on the device: switching, adding and logging out.
 */
public class ProfileAccountsTest extends ProfileTestCase {

    /**
     * The second signup is the current account, so the switch moves the session back to the first.
     */
    @Test
    public void switchingAndLoggingOutAccounts() throws Exception {
        Json first = signedUpAccount().getJson(P.data);
        Json second = signedUpAccount().getJson(P.data);
        ProfileActivity profile = start(ProfileActivity.class);
        profile.onSwitchAccount(null);
        // The dialog must list both vendor names.
        String listed = screenText(ShadowDialog.getLatestDialog().findViewById(R.id.list));
        assertTrue(listed, listed.contains(first.getString(P.vendor_name)) && listed.contains(second.getString(P.vendor_name)));
        tap(ShadowDialog.getLatestDialog(), first);
        assertEquals(first.getString(P.vendor_business_id), App.session.getString(P.vendor_business_id));
        assertEquals(first.getString(P.vendor_name), App.session.getJson(P.user_data).getString(P.vendor_name));
        assertHome(profile);

        // With another account kept, logging out asks which one to go on with.
        profile = start(ProfileActivity.class);
        // Another account is still kept, so logout shows the chooser, and picking the second
        // leaves one kept account.
        profile.onLogout(null);
        tap(ShadowDialog.getLatestDialog(), second);
        assertEquals(second.getString(P.vendor_business_id), App.session.getString(P.vendor_business_id));
        assertEquals(1, App.session.getJsonList(P.logged_accounts).size());
        assertHome(profile);

        // The last one out returns to the language screen.
        profile = start(ProfileActivity.class);
        // With no other account kept, logout asks for confirmation; answer(true) confirms, which
        // clears the token and the list and opens the language screen.
        profile.onLogout(null);
        assertEquals(profile.getString(R.string.profile_logout_message), dialog());
        answer(true);
        assertEquals(LanguageActivity.class.getName(), next(profile).getComponent().getClassName());
        assertEquals("", App.session.getString(P.token));
        assertTrue(App.session.getJsonList(P.logged_accounts).isEmpty());
    }

    @Test
    public void addedAccountLogsInAndHomeReloads() throws Exception {
        Json other = signedUpAccount().getJson(P.data);
        S.removeAccount(other); // on the server, not yet on this device
        // This signup is the current account; the other one will be added through the login
        // screens.
        signedUpAccount();
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        profile.get().onAddAccount(null);
        // onAddAccount opens SliderActivity, and the profile is paused and stopped as if it were
        // behind it.
        SliderActivity slider = startNext(profile.get(), SliderActivity.class);
        profile.pause().stop();

        click(slider, R.id.btnLogin);
        Intent intent = next(slider);
        // The login opened from the slider carries P.from_add_account, so the login adds an
        // account instead of replacing the current one.
        assertTrue(intent.getBooleanExtra(P.from_add_account, false));
        LoginActivity login = start(LoginActivity.class, intent);
        type(login, R.id.inputEmail, other.getString(P.email));
        type(login, R.id.inputPassword, "pass1234");
        click(login, R.id.btnLogin);
        waitUntil(login::isFinishing);

        // Bringing the profile back to front must leave the new account current with two kept, and
        // it restarts Home.
        profile.restart().resume();
        assertEquals(other.getString(P.vendor_business_id), App.session.getString(P.vendor_business_id));
        assertEquals(2, App.session.getJsonList(P.logged_accounts).size());
        assertHome(profile.get());
    }

    /** Taps the dialog's row of the account. */
    private static void tap(Dialog dialog, Json account) {
        // Clicks btnAccount in every row whose vendor_name matches; if no row matches, nothing is
        // clicked.
        ViewGroup list = dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.vendor_name)).getText().toString().equals(account.getString(P.vendor_name)))
                list.getChildAt(i).findViewById(R.id.btnAccount).performClick();
    }

    private static void assertHome(ProfileActivity profile) {
        // Reads the activity the profile started and checks that it is Home opened with the
        // clear-task flag.
        Intent home = next(profile);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
