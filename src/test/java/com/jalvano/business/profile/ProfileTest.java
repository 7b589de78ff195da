/*
 * Robolectric tests that drive the profile screens against the server through the shared helpers
 * in ProfileTestCase and AppTestCase. Each test signs up an account and opens the profile once its
 * sections are in App.session. It then follows rows to the detail or editor screen by starting the
 * intent that each click queues. Editing tests must keep a fixed order: fill the fields, submit,
 * answer the warning box, and wait until the editor finishes before reading what the server and
 * the session now hold. The state the tests share is the session and the account that the signup
 * created on the server.
 */
package com.jalvano.business.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.home.tour.TourActivity;
import com.jalvano.business.app.profile.EditDetailActivity;
import com.jalvano.business.app.profile.FingerPrintActivity;
import com.jalvano.business.app.profile.HelpActivity;
import com.jalvano.business.app.profile.InvoiceSettingsActivity;
import com.jalvano.business.app.profile.ProfileActivity;
import com.jalvano.business.app.profile.ShowDetailActivity;
import com.jalvano.business.app.profile.SwitchAccountsDialog;
import com.jalvano.business.app.profile.TNCActivity;
import com.jalvano.business.app.profile.user.UsersActivity;
import com.jalvano.business.common.ImageViewerActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile screen, a section shown, a section edited, and the editor's rules.
 */
public class ProfileTest extends ProfileTestCase {

    /**
     * Sent as the body of the logo file in the multipart upload; the test checks only that the
     * server then holds an http URL for it, not what the bytes are.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};

    @Test
    public void profileShowsTheAccountAndOpensItsScreens() throws Exception {
        // The login answer is kept because its data.vendor_name is the business name the profile
        // header must show.
        Json login = signedUpAccount();
        // profile() returns only once rowContact is visible, so the section data is in the session
        // before any row is clicked.
        ProfileActivity profile = profile();
        assertEquals("Sara Ali", text(profile, R.id.name));
        assertEquals(login.getJson(P.data).getString(P.vendor_name), text(profile, R.id.business));
        assertEquals(profile.getString(R.string.active), text(profile, R.id.profileStatus));

        // Rows pair with keys by index: clicking rows[i] must queue an intent whose P.data extra
        // is keys[i].
        int[] rows = {R.id.rowPersonal, R.id.rowBusiness, R.id.rowBank, R.id.rowKyc, R.id.rowContact,
                R.id.rowCommission, R.id.rowNotificationSettings, R.id.rowChangePassword};
        String[] keys = {P.data_personal_detail, P.data_business_detail, P.data_bank_detail, P.data_kyc_details,
                P.data_contact_details, P.data_commission_details, P.data_notification_details, P.data_change_password};
        for (int i = 0; i < rows.length; i++) {
            click(profile, rows[i]);
            Intent intent = next(profile);
            // Indexes 0 to 5 (personal through commission) open the read-only ShowDetailActivity;
            // notification settings and change password go straight to the editor.
            assertEquals((i < 6 ? ShowDetailActivity.class : EditDetailActivity.class).getName(), intent.getComponent().getClassName());
            assertEquals(keys[i], intent.getStringExtra(P.data));
            // The commission section (index 5) keeps its rows under P.debit, not P.field. The key
            // is the assertion's message, so a failure names the empty section.
            assertFalse(keys[i], App.session.getJson(keys[i]).getJsonList(i == 5 ? P.debit : P.field).isEmpty());
        }

        // Handlers pair with screens by index; each is called directly with a null View, and each
        // must queue exactly the next activity checked below.
        Runnable[] handlers = {() -> profile.onUsers(null), () -> profile.onInvoiceSettings(null), () -> profile.onFingerprint(null),
                () -> profile.onHelp(null), () -> profile.onTerms(null), () -> profile.onTour(null)};
        Class<?>[] screens = {UsersActivity.class, InvoiceSettingsActivity.class, FingerPrintActivity.class,
                HelpActivity.class, TNCActivity.class, TourActivity.class};
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].run();
            assertEquals(screens[i].getName(), next(profile).getComponent().getClassName());
        }
        // Switching accounts opens a dialog on the profile screen instead of starting an activity.
        profile.onSwitchAccount(null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SwitchAccountsDialog);
    }

    @Test
    public void sectionShowsValuesImagesAndTheCommissionTable() throws Exception {
        Json login = signedUpAccount();
        // A logo on the server, as the business editor's multipart form sends it.
        new OkHttpClient().newCall(new Request.Builder().url(S.url_update_business_detail).post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart(P.token, S.getToken())
                .addFormDataPart("vendor_image", "logo.png", RequestBody.create(MediaType.parse("image/png"), PNG)).build()).build()).execute().close();
        // The profile is opened after the upload, so the business section it loads already carries
        // the logo.
        ProfileActivity profile = profile();

        click(profile, R.id.rowBusiness);
        ShowDetailActivity show = startNext(profile, ShowDetailActivity.class);
        // The screen text joins each row's label and value with " | ", which is what the contains
        // checks below match.
        String screen = screenText(show.findViewById(R.id.list));
        assertTrue(screen, screen.contains("Business name | " + login.getJson(P.data).getString(P.vendor_name)) && screen.contains("Retail"));
        ViewGroup list = show.findViewById(R.id.list);
        // The image row is the last one whose imageCard is visible; if there is none, image stays
        // null and performClick fails the test with a NullPointerException.
        View image = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.imageCard).getVisibility() == View.VISIBLE)
                image = list.getChildAt(i).findViewById(R.id.image);
        image.performClick();
        Intent viewer = next(show);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the very URL the server keeps for vendor_image, not a local copy.
        assertEquals(serverValue("business_detail", "vendor_image"), viewer.getStringExtra(P.url));
        assertTrue(viewer.getStringExtra(P.url).startsWith("http"));

        click(profile, R.id.rowCommission);
        ShowDetailActivity commission = startNext(profile, ShowDetailActivity.class);
        screen = screenText(commission.findViewById(R.id.list1));
        // Rows read "fixed KD | percent" or "fixed KD + percent" per column, for example "0.100 KD
        // + 0.5% | 0.100 KD + 2.75%".
        assertTrue(screen, screen.contains("0.150 KD | 2.5%") && screen.contains("0.100 KD + 0.5% | 0.100 KD + 2.75%"));
        // Commission terms cannot be edited here; the only way on is the contract link.
        assertEquals(View.GONE, commission.findViewById(R.id.btnEdit).getVisibility());
        click(commission, R.id.btnViewContract);
        assertEquals(TNCActivity.class.getName(), next(commission).getComponent().getClassName());
    }

    @Test
    public void editedSectionIsKeptByServerAndSession() throws Exception {
        signedUpAccount();
        ProfileActivity profile = profile();
        click(profile, R.id.rowBusiness);
        ShowDetailActivity show = startNext(profile, ShowDetailActivity.class);
        click(show, R.id.btnEdit);
        // The editing intent is kept so that RESULT_OK can be delivered back to the detail screen
        // later on.
        Intent editing = next(show);
        EditDetailActivity edit = start(EditDetailActivity.class, editing);

        ((EditText) field(edit, "business_name").findViewById(R.id.field)).setText("Blue Bakery");
        ((Spinner) field(edit, "business_type").findViewById(R.id.field)).setSelection(2);
        // The logo comes back from the cropper as a file.
        field(edit, "vendor_image").findViewById(R.id.btnAdd).performClick();
        // A real 2×2 image is written so the editor can decode it. receiveResult answers the
        // intent that the Add button queued, carrying the file under crop_result_uri.
        File logo = File.createTempFile("logo", ".png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", logo);
        shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().putExtra("crop_result_uri", Uri.fromFile(logo)));
        // Submitting before the preview has loaded would leave the logo out of the request.
        awaitPicture(field(edit, "vendor_image").findViewById(R.id.preview));

        // An active profile asks first; cancel sends nothing.
        edit.onSubmit(null);
        // For an active profile, the first submit only shows the warning box; nothing is sent
        // until it is answered.
        assertEquals(edit.getString(R.string.warning_edit_message), dialog());
        answer(false);
        assertFalse(edit.isFinishing());
        // The status still holds its pre-edit value, showing that the cancelled submit reached no
        // server.
        assertEquals(3, serverProfile().getInt(P.profile_status));

        edit.onSubmit(null);
        answer(true);
        // Saving is asynchronous; the editor finishes only after the server has answered.
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Blue Bakery", serverValue("business_detail", "business_name"));
        // The spinner's position 2 is stored as the string "2".
        assertEquals("2", serverValue("business_detail", "business_type"));
        assertTrue(serverValue("business_detail", "vendor_image").endsWith("png"));
        // After an edit the server moves the profile to this status, which the accounts dialog
        // later lists as under review.
        assertEquals(2, serverProfile().getInt(P.profile_status));
        assertEquals("Blue Bakery", sessionValue(P.data_business_detail, "business_name"));

        // Delivering the editor's RESULT_OK makes the detail screen redraw its list with the new
        // name.
        shadowOf(show).receiveResult(editing, Activity.RESULT_OK, null);
        assertTrue(screenText(show.findViewById(R.id.list)).contains("Blue Bakery"));

        // Home's dashboard brings the user as the server now holds it, for the profile header and
        // the accounts dialog.
        App.session.addBool(P.dont_show_tour, true);
        start(HomeActivity.class);
        // The dashboard answer replaces user_data in the session; the new profile screen's header
        // reads the name from there.
        waitUntil(() -> App.session.getJson(P.user_data).getString(P.vendor_name).equals("Blue Bakery"));
        ProfileActivity updated = start(ProfileActivity.class);
        assertEquals("Blue Bakery", text(updated, R.id.business));
        updated.onSwitchAccount(null);
        String listed = screenText(ShadowDialog.getLatestDialog().findViewById(R.id.list));
        assertTrue(listed, listed.contains("Blue Bakery") && listed.contains(updated.getString(R.string.under_review)));
    }

    /** Slip mended: the toggle's entry was added twice and its child's value never sent. */
    @Test
    public void toggleSendsItsChildValue() throws Exception {
        // Section data comes from a fresh signup, so the email_copy toggle starts off and one
        // click turns it on.
        signedUpAccount();
        ProfileActivity profile = profile();
        click(profile, R.id.rowNotificationSettings);
        EditDetailActivity edit = startNext(profile, EditDetailActivity.class);
        View copy = field(edit, "email_copy");
        copy.findViewById(R.id.field).performClick();
        assertTrue(((SwitchCompat) copy.findViewById(R.id.field)).isChecked());
        ((EditText) copy.findViewById(R.id.field1)).setText("copies@shop.test");

        edit.onSubmit(null);
        waitUntil(edit::isFinishing);
        // The switch is sent as "1" when on, and its child's text is stored under the child's own
        // key, email_copy_address.
        assertEquals("1", serverValue("notification_details", "email_copy"));
        assertEquals("copies@shop.test", serverValue("notification_details", "email_copy_address"));
    }

    /** Slip mended: a reopened multiselect showed the server's choice, so Done undid the user's. */
    @Test
    public void reopenedMultiselectKeepsTheUsersChoice() throws Exception {
        signedUpAccount();
        ProfileActivity profile = profile();
        click(profile, R.id.rowNotificationSettings);
        EditDetailActivity edit = startNext(profile, EditDetailActivity.class);
        TextView channels = field(edit, "notification_channels").findViewById(R.id.field);

        // The first pass ticks SMS and confirms. The second pass reopens the dialog, which must
        // still show that tick before Done is pressed again.
        channels.performClick();
        option(ShadowDialog.getLatestDialog(), "SMS").setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDone).performClick();
        channels.performClick();
        assertTrue(option(ShadowDialog.getLatestDialog(), "SMS").isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDone).performClick();
        // Shown titles are joined with ", " in list order; the server gets the codes joined with
        // "," ("push,sms").
        assertEquals("App notification, SMS", channels.getText().toString());

        edit.onSubmit(null);
        waitUntil(edit::isFinishing);
        assertEquals("push,sms", serverValue("notification_details", "notification_channels"));
    }

    /**
     * Finds an option's checkbox by the text of its title. It throws AssertionError when no row
     * matches, so a missing option fails with its name.
     */
    private static CheckBox option(Dialog dialog, String title) {
        ViewGroup list = dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
                return list.getChildAt(i).findViewById(R.id.selected);
        throw new AssertionError("no option " + title);
    }

    @Test
    public void bankDetailsNeedTheMandatoryFieldsTheConditionsAndAValidIban() throws Exception {
        signedUpAccount();
        ProfileActivity profile = profile();
        click(profile, R.id.rowBank);
        ShowDetailActivity show = startNext(profile, ShowDetailActivity.class);
        click(show, R.id.btnEdit);
        EditDetailActivity edit = startNext(show, EditDetailActivity.class);

        ((Spinner) field(edit, "bank_name").findViewById(R.id.field)).setSelection(1);
        edit.onSubmit(null);
        assertEquals(edit.getString(R.string.missing_info) + " : Beneficiary name", toast());
        ((EditText) field(edit, "benificiary_name").findViewById(R.id.field)).setText("Sara Ali");
        ((EditText) field(edit, "iban").findViewById(R.id.field)).setText("KW81CBKU0000000000001234560102");
        // All mandatory fields are filled, so the next check is the conditions checkbox.
        edit.onSubmit(null);
        assertEquals(edit.getString(R.string.you_must_accept_the_conditions), toast());

        ((CheckBox) edit.findViewById(R.id.checkbox)).setChecked(true);
        edit.onSubmit(null);
        assertEquals(edit.getString(R.string.warning_edit_message), dialog());
        // The warning box is kept so the wait below can tell it apart from the server's reply box.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        answer(true);
        // The reply arrives asynchronously, as a new alert box replacing the warning.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != warning);
        assertEquals("Please enter a valid IBAN.", dialog());
        assertFalse(edit.isFinishing());
        // Because the server refused the IBAN, neither the server nor the session copy holds any
        // of the typed values.
        assertEquals("", serverValue("bank_detail", "iban"));
        assertEquals("", sessionValue(P.data_bank_detail, "benificiary_name"));
    }
}
