/*
 * Exercises the account's users screens against the server through the AppTestCase helpers. Each
 * test signs up an account, prepares users directly with server calls (invite, activate, block),
 * then drives the activities and checks both the rows shown and the server's users list. The
 * server helpers build every request from the session through mine(), so they act as whichever
 * account the session holds, and useAccount switches that account. The multi-screen invite flow is
 * chained by taking each started Intent with next() and, once each screen has finished, handing
 * RESULT_OK back to its opener in reverse order.
 */
package com.jalvano.business.users;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.profile.user.AddUserActivity;
import com.jalvano.business.app.profile.user.UserAccessControlActivity;
import com.jalvano.business.app.profile.user.UserBranchControlActivity;
import com.jalvano.business.app.profile.user.UsersActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The users of an account: the list, blocking and deleting, inviting a user through the
 * access, branch and invite screens, and editing a user's access rights and branches.
 */
public class UsersTest extends AppTestCase {

    @Test
    public void listShowsUsersRefreshesAndOffersAddOnlyWithInviteAccess() throws Exception {
        signedUpAccount();
        // The invite is made on the server before the screen opens, so the first load must already
        // contain it.
        String email = invite("send_bill");
        UsersActivity users = start(UsersActivity.class);
        ListView list = users.findViewById(R.id.list);
        // The list loads asynchronously, so the row is polled for rather than read at once.
        waitUntil(() -> list.getChildCount() == 1);
        String row = screenText(list.getChildAt(0));
        // An invited user who has not logged in shows "Invitation sent", and its invite date is
        // the server row's active_on value.
        assertTrue(row, row.contains("Nora Saleh") && row.contains(email) && row.contains("Invitation sent")
                && row.contains("Invited on " + serverRow(email).getString("active_on")));
        assertEquals(View.VISIBLE, users.findViewById(R.id.btnAddUser).getVisibility());

        String second = invite("send_bill");
        // The second invite exists only on the server, so it appears only after a refresh.
        pull(users.findViewById(R.id.refresher));
        waitUntil(() -> list.getChildCount() == 2);
        assertTrue(screenText(list).contains(second));

        // The invited user, logged in, may not invite others.
        useAccount(activate(email));
        assertEquals(View.GONE, start(UsersActivity.class).findViewById(R.id.btnAddUser).getVisibility());
    }

    @Test
    public void blockUnblockAndDeleteAfterConfirming() throws Exception {
        signedUpAccount();
        String email = invite("send_bill");
        // Activating first makes the row show "Active on" instead of the invitation state, so the
        // block button applies to an active user.
        activate(email);
        UsersActivity users = start(UsersActivity.class);
        ListView list = users.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 1 && screenText(list).contains("Active on"));

        // Declining the dialog must leave the server status at 1.
        confirm(list, R.id.btnBlock, false);
        assertEquals(1, serverRow(email).getInt(P.status));
        // Confirming blocks the user: the server status becomes 2 and the same button's title
        // flips to "Unblock user".
        confirm(list, R.id.btnBlock, true);
        waitUntil(() -> screenText(list).contains("Blocked |"));
        assertTrue(screenText(list).contains("Blocked on " + serverRow(email).getString("blocked_on")));
        assertEquals("Unblock user", ((TextView) list.getChildAt(0).findViewById(R.id.btnBlockTitle)).getText().toString());
        assertEquals(2, serverRow(email).getInt(P.status));

        // The same button now unblocks, and the status returns to 1.
        confirm(list, R.id.btnBlock, true);
        waitUntil(() -> screenText(list).contains("Active on"));
        assertEquals(1, serverRow(email).getInt(P.status));

        confirm(list, R.id.btnDelete, true);
        waitUntil(() -> list.getChildCount() == 0);
        assertEquals(View.VISIBLE, users.findViewById(R.id.emptyMessage).getVisibility());
        // rowOrEmpty is used here because serverRow would fail once the row is gone.
        assertEquals(0, rowOrEmpty(email).length());
    }

    @Test
    public void addUserThroughAccessBranchesAndInvite() throws Exception {
        signedUpAccount();
        UsersActivity users = start(UsersActivity.class);
        click(users, R.id.btnAddUser);
        // next(users) gives the Intent the Add button started; the test starts each following
        // screen itself from that Intent.
        Intent toAccess = next(users);
        UserAccessControlActivity access = start(UserAccessControlActivity.class, toAccess);
        tick(access.findViewById(R.id.listAccess), "Send bills");
        click(access, R.id.btnNext);
        Intent toBranches = next(access);
        UserBranchControlActivity branches = start(UserBranchControlActivity.class, toBranches);
        tick(branches.findViewById(R.id.listBranch), "Jahra");
        click(branches, R.id.btnNext);
        Intent toForm = next(branches);
        AddUserActivity form = start(AddUserActivity.class, toForm);

        // A random eight-character suffix gives an address no earlier invite has used.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@shop.test";
        type(form, R.id.first_name, "Huda");
        type(form, R.id.last_name, "Karam");
        type(form, R.id.email, email);
        type(form, R.id.phone, "1234567");
        // onSubmit is called directly with a null view; a seven-digit phone must be rejected with
        // the errMobile toast.
        form.onSubmit(null);
        assertEquals(form.getString(R.string.errMobile), toast());
        type(form, R.id.phone, "99887766");
        form.onSubmit(null);
        // An eight-digit phone is accepted, and the success dialog's positive button closes the
        // form.
        awaitDialogSaying("The invitation has been sent.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Each screen closes with RESULT_OK in turn, and the list reloads.
        waitUntil(form::isFinishing);
        // Results go back in reverse: form to branches, branches to access, access to users. Each
        // step asserts the closed screen is finishing with RESULT_OK, and the last makes the list
        // reload.
        returnResult(branches, toForm, form);
        returnResult(access, toBranches, branches);
        returnResult(users, toAccess, access);
        ListView list = users.findViewById(R.id.list);
        waitUntil(() -> screenText(list).contains(email));
        JSONObject row = serverRow(email);
        // Only the ticked right is saved, and ticking Jahra is expected to save branch id "3".
        assertEquals("[\"send_bill\"]", row.getJSONArray(P.access).toString());
        assertEquals("[\"3\"]", row.getJSONArray(P.branch_access).toString());
    }

    @Test
    public void editAccessRightsAndBranches() throws Exception {
        signedUpAccount();
        String email = invite("send_bill");
        UsersActivity users = start(UsersActivity.class);
        ListView list = users.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 1);

        // The row's access button opens the access screen in edit mode, where Next is hidden and
        // Update saves.
        list.getChildAt(0).findViewById(R.id.btnUserAccess).performClick();
        UserAccessControlActivity access = start(UserAccessControlActivity.class, next(users));
        assertEquals(View.GONE, access.findViewById(R.id.btnNext).getVisibility());
        LinearLayout rights = access.findViewById(R.id.listAccess);
        waitUntil(() -> rights.getChildCount() > 0);
        // The invited right comes pre-checked from the user's data, so the tick on the next line
        // turns it off.
        assertTrue(((CompoundButton) rowOf(rights, "Send bills").findViewById(R.id.switchButton)).isChecked());
        // After these two taps only refund_transaction is on, and the server must store exactly
        // that.
        tick(rights, "Send bills");
        tick(rights, "Refund transactions");
        click(access, R.id.btnUpdate);
        waitUntil(access::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(access).getResultCode());
        assertEquals("[\"refund_transaction\"]", serverRow(email).getJSONArray(P.access).toString());

        list.getChildAt(0).findViewById(R.id.btnUserBranches).performClick();
        UserBranchControlActivity branches = start(UserBranchControlActivity.class, next(users));
        // The invite sent an empty branch_id, so ticking these two branches is expected to save
        // ids "1" and "2".
        tick(branches.findViewById(R.id.listBranch), "Salmiya");
        tick(branches.findViewById(R.id.listBranch), "Kuwait City");
        click(branches, R.id.btnUpdate);
        waitUntil(branches::isFinishing);
        assertEquals("[\"1\",\"2\"]", serverRow(email).getJSONArray(P.branch_access).toString());
    }

    /** UsersActivity:310 showed active_on after "Blocked on" for a user whose payments are blocked. */
    @Test
    public void paymentBlockedUserShowsTheBlockDate() throws Exception {
        signedUpAccount();
        String email = invite("send_bill");
        activate(email);
        String activeOn = serverRow(email).getString("active_on");
        // The block comes at least a second later, so the two dates differ.
        waitUntil(() -> !new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()).equals(activeOn));
        // Only payments are blocked (block_user "0", block_payment "1"), through a direct server
        // call.
        JSONObject block = call(S.url_block_user, mine().put("block_user_id", serverRow(email).getString(P.id))
                .put("block_user", "0").put("block_payment", "1"));
        assertTrue(block.toString(), block.getBoolean(P.status));

        UsersActivity users = start(UsersActivity.class);
        ListView list = users.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 1);
        // The row must show the blocked_on date after "Payment blocked"; the wait above keeps it
        // distinct from active_on.
        assertTrue(screenText(list), screenText(list).contains("Payment blocked | Blocked on " + serverRow(email).getString("blocked_on")));
    }

    // ------------------------------------------------------------------ steps

    /** The session's token and ids, as the screens send them. */
    private static JSONObject mine() throws Exception {
        // Every field is read from App.session at call time, so after useAccount these are the
        // invited user's values.
        return new JSONObject().put(P.token, App.session.getString(P.token)).put(P.user_id, App.session.getString(P.user_id))
                .put(P.vendor_business_id, App.session.getString(P.vendor_business_id));
    }

    /** Invites a user with the given access rights on the server; answers the email. */
    private static String invite(String... access) throws Exception {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@shop.test";
        // The access varargs become a JSON array, and branch_id is empty, so the user starts with
        // no branch access.
        JSONObject answer = call(S.url_create_user, mine().put(P.first_name, "Nora").put(P.last_name, "Saleh")
                .put(P.email, email).put(P.mobile, "99001122").put("access_level", new JSONArray(access)).put("branch_id", new JSONArray()));
        assertTrue(answer.toString(), answer.getBoolean(P.status));
        return email;
    }

    /** The invited user logs in with the emailed password and sets one; answers that login. */
    private static JSONObject activate(String email) throws Exception {
        // The dev/invitation endpoint answers the password sent to that address; the email is
        // URL-encoded because it travels as a query parameter.
        String password = call(S.url_main + "dev/invitation?email=" + URLEncoder.encode(email, "UTF-8"), new JSONObject()).getString("password");
        // Login uses the app's fixed S.token, since the invited user has no session token yet.
        JSONObject login = call(S.url_login, new JSONObject().put(P.token, S.token).put(P.email, email).put(P.password, password));
        // The new password is set with the token the login returned.
        JSONObject set = call(S.url_set_password, new JSONObject().put(P.token, login.getString(P.token))
                .put("new_password", "new1234").put("confirm_new_password", "new1234"));
        assertTrue(set.toString(), set.getBoolean(P.status));
        // The login answer is returned, not the set-password one, because useAccount needs its
        // token and data.
        return login;
    }

    /** Makes the login the session's account, as LoginActivity does. */
    private static void useAccount(JSONObject login) throws Exception {
        Json data = new Json(login.getJSONObject(P.data).toString());
        Json account = new Json();
        account.addString(P.token, login.getString(P.token));
        account.addString(P.vendor_business_id, data.getString(P.vendor_business_id));
        account.addString(P.user_id, data.getString(P.user_id));
        account.addJson(P.user_data, data);
        // The account is added before it is made the default, so the default refers to a stored
        // account.
        S.addAccount(account);
        S.setDefaultAccount(account);
    }

    /** The user's row in the server's users list (as the admin sees it), or an empty one. */
    private static JSONObject rowOrEmpty(String email) {
        // Checked exceptions are wrapped in RuntimeException, so serverRow and its callers need no
        // throws clause.
        try {
            JSONArray rows = call(S.url_normal_users, mine()).getJSONArray(P.data);
            // Fetches the whole users list on every call and returns the first row whose email
            // matches exactly; with no match the empty object has length 0.
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONObject(i).getString(P.email).equals(email)) return rows.getJSONObject(i);
            return new JSONObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fails with the email in the message when no row exists, so callers can read fields without
     * null checks.
     */
    private static JSONObject serverRow(String email) {
        JSONObject row = rowOrEmpty(email);
        assertTrue("no row for " + email, row.length() > 0);
        return row;
    }

    /** A pull on the list: the refresh listener runs as after a drag. */

    /** Taps the first row's button and answers the confirmation dialog. */
    private static void confirm(ListView list, int button, boolean yes) {
        // Acts only on the first row and expects the tap to show a dialog; it then waits until
        // that dialog is dismissed.
        list.getChildAt(0).findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !dialog.isShowing());
    }

    /** The row of a switch list with the title, once the list has loaded. */
    private static View rowOf(ViewGroup rows, String title) {
        // Waits for the list to fill first, because the switch rows load asynchronously.
        waitUntil(() -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (screenText(rows.getChildAt(i)).startsWith(title + " |")) return rows.getChildAt(i);
        throw new AssertionError("no row " + title + " in " + screenText(rows));
    }

    /** Flips the row's switch or box, as a tap does. */
    private static void tick(ViewGroup rows, String title) {
        // performClick toggles the switch, so ticking a checked row unchecks it.
        rowOf(rows, title).findViewById(R.id.switchButton).performClick();
    }

    /** The closed screen's result is handed to the screen that opened it. */
    private static void returnResult(Activity caller, Intent request, Activity closed) {
        // The closed screen must be finishing with RESULT_OK before its result is passed on.
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());
        // The result carries no data Intent, so the caller can only react to the code.
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, null);
        // The condition is always true, so this returns on its first check.
        waitUntil(() -> true);
    }
}
