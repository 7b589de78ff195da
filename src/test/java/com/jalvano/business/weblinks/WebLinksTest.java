/*
 * Drives the web-link screens: a list showing each link with its items inline, a create/edit
 * screen, and an item screen. Tests make links and items directly with server calls built on the
 * session token by request(), then reach the screens through Home's Web links button and check
 * both the views and the server's answers from details(). When a screen starts another, next()
 * gives its Intent and the test starts the target itself; results go back through receiveResult.
 * webLinks and link sign up only while the session token is empty, so whichever runs first creates
 * the account and later calls reuse it.
 */
package com.jalvano.business.weblinks;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.home.weblinks.AddWebLinkItemActivity;
import com.jalvano.business.app.home.weblinks.CreateWebLinkActivity;
import com.jalvano.business.app.home.weblinks.WebLinksActivity;
import com.jalvano.business.app.profile.InvoiceSettingsActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web links: the list, creating and editing a link, adding and editing an item, against
 * the stand-in server. Every screen is opened as the app opens it, from Home's Web links button.
 */
public class WebLinksTest extends AppTestCase {

    @Test
    public void listActionsOpenAndCreate() throws Exception {
        // Two items are added at 0.500 each, in this order.
        String id = link("Lunch", "eng", "0", "Tea", "Cake");
        WebLinksActivity screen = webLinks();
        ListView list = screen.findViewById(R.id.list);
        // The adapter count is checked rather than child views, because row() builds its view from
        // the adapter.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        String text = screenText(row(list));
        // Expected text: the link's title, the name shown after it, a Deactivate action because
        // the link is active, then its items in order.
        assertTrue(text, text.matches("Lunch \\| Sara Ali \\|.*Deactivate.*Tea.*Cake.*"));

        // Toggling the link deactivates it: the row offers Activate and the server status becomes
        // 0.
        row(list).findViewById(R.id.btnActivate).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1 && screenText(row(list)).contains("| Activate |"));
        assertEquals(0, call(S.url_get_web_link, request()).getJSONArray(P.data).getJSONObject(0).getInt("status"));

        // Items toggle the same way, and the first item's server status becomes 0.
        item(row(list), "Tea").findViewById(R.id.btnActivateItem).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1 && screenText(item(row(list), "Tea")).contains("Activate"));
        assertEquals(0, details(id).getJSONArray("item").getJSONObject(0).getInt("status"));

        // Deleting an item needs the dialog's confirmation; one item must remain.
        item(row(list), "Cake").findViewById(R.id.btnDeleteItem).performClick();
        yes();
        waitUntil(() -> list.getAdapter().getCount() == 1 && !screenText(row(list)).contains("Cake"));
        assertEquals(1, details(id).getJSONArray("item").length());

        // Tapping a link's name opens CreateWebLinkActivity with the link id as an extra, while
        // Add opens it with no id, which is create mode.
        row(list).findViewById(R.id.btnWebLink).performClick();
        Intent open = next(screen);
        assertEquals(CreateWebLinkActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra(P.id));
        screen.onAddWebLink(null);
        Intent create = next(screen);
        assertEquals(CreateWebLinkActivity.class.getName(), create.getComponent().getClassName());
        assertFalse(create.hasExtra(P.id));

        // Deleting the link after confirming leaves both the list and the server's list empty.
        row(list).findViewById(R.id.btnDelete).performClick();
        yes();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, call(S.url_get_web_link, request()).getJSONArray(P.data).length());
    }

    @Test
    public void createAndEditLink() throws Exception {
        WebLinksActivity list = webLinks();
        list.onAddWebLink(null);
        Intent intent = next(list);
        CreateWebLinkActivity screen = start(CreateWebLinkActivity.class, intent);
        // The credit button is offered in create mode.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnCredit).getVisibility());
        // Saving with an empty name is refused with a toast before any request.
        click(screen, R.id.btnSave);
        assertEquals(screen.getString(R.string.please_enter_web_link_name), toast());

        type(screen, R.id.inputWebLinkName, "Dinner");
        // Arabic, the vendor option and credit are chosen; the saved link is expected to read
        // language "ar", service charge 1 and credit 1.
        click(screen, R.id.isArabic);
        click(screen, R.id.radioVendor);
        click(screen, R.id.btnCredit);
        click(screen, R.id.btnSave);
        // A successful save reveals the item box on the same screen.
        waitUntil(() -> screen.findViewById(R.id.boxItem).getVisibility() == View.VISIBLE);
        // The first listed link is taken as the one just created.
        JSONObject created = call(S.url_get_web_link, request()).getJSONArray(P.data).getJSONObject(0);
        String id = created.getString("web_link_id");
        JSONObject saved = details(id);
        assertEquals("Dinner ar 1 1", saved.getString("web_link_name") + " " + saved.getString("language") + " "
                + saved.getInt("service_charge") + " " + saved.getInt("is_credit_card"));

        // Adding an item opens the item screen for this link; its OK reloads the items.
        screen.onAddItem(null);
        Intent add = next(screen);
        // The item screen receives the link id as an int extra, so the string id is parsed to
        // compare.
        assertEquals(Integer.parseInt(id), add.getIntExtra(P.id, 0));
        // The item is added directly on the server; the RESULT_OK below is what makes the screen
        // reload its items.
        addItem(id, "Soup", "1.250");
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, null);
        waitUntil(() -> screenText(screen.findViewById(R.id.listItems)).contains("Soup"));

        // Edit: the name is locked until the first press of Edit, the second saves.
        CreateWebLinkActivity edit = start(CreateWebLinkActivity.class, new Intent(list, CreateWebLinkActivity.class).putExtra(P.id, id));
        waitUntil(() -> "Dinner".equals(((EditText) edit.findViewById(R.id.inputWebLinkName)).getText().toString()));
        // The name stays locked until the first Update press unlocks it; the second press saves.
        assertFalse(edit.findViewById(R.id.inputWebLinkName).isEnabled());
        click(edit, R.id.btnUpdate);
        type(edit, R.id.inputWebLinkName, "Dinner for two");
        click(edit, R.id.btnUpdate);
        waitUntil(() -> "Web link updated.".equals(toast()));
        assertEquals("Dinner for two", details(id).getString("web_link_name"));
        // Leaving through onBack must set RESULT_OK so the list can reload.
        edit.onBack(null);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void addAndEditItem() throws Exception {
        // A link with no items, so the saved item is the first one.
        String id = link("Breakfast", "eng", "0");
        CreateWebLinkActivity link = openLink(id);
        link.onAddItem(null);
        Intent intent = next(link);
        AddWebLinkItemActivity screen = start(AddWebLinkItemActivity.class, intent);
        // Saving without an English name is refused with a toast.
        click(screen, R.id.btnSave);
        assertEquals(screen.getString(R.string.please_enter_english_name), toast());

        type(screen, R.id.inputNameEng, "Eggs");
        type(screen, R.id.inputNameAr, "بيض");
        type(screen, R.id.inputPrice, "2.5");
        // enableQty switches quantity tracking on, so the typed quantity of 5 is saved with
        // enable_quantity 1.
        click(screen, R.id.enableQty);
        type(screen, R.id.inputQty, "5");
        pickImage(screen);
        click(screen, R.id.btnSave);
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject item = details(id).getJSONArray("item").getJSONObject(0);
        // The typed price "2.5" comes back from the server as "2.500".
        assertEquals("Eggs بيض 2.500 5 1", item.getString("item_name_eng") + " " + item.getString("item_name_ar") + " "
                + item.getString("price") + " " + item.getInt("quantity") + " " + item.getInt("enable_quantity"));
        String image = item.getString("image");
        // The picked picture is stored and answered as a path containing "/files/".
        assertTrue(image, image.contains("/files/"));

        // The RESULT_OK from the item screen makes the link screen reload its items.
        shadowOf(link).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil(() -> screenText(link.findViewById(R.id.listItems)).contains("Eggs"));
        // The link has a single item, so this opens that item in edit mode.
        click(link, R.id.webLinkItem);
        AddWebLinkItemActivity edit = start(AddWebLinkItemActivity.class, next(link));
        // Edit mode pre-fills the stored price, and the save button reads as update.
        assertEquals("2.500", ((EditText) edit.findViewById(R.id.inputPrice)).getText().toString());
        assertEquals(edit.getString(R.string.update), ((Button) edit.findViewById(R.id.btnSave)).getText().toString());
        type(edit, R.id.inputPrice, "3");
        click(edit, R.id.btnSave);
        waitUntil(edit::isFinishing);
        item = details(id).getJSONArray("item").getJSONObject(0);
        // The price becomes 3.000 and the image path is unchanged, since no new picture was
        // picked.
        assertEquals("3.000 " + image, item.getString("price") + " " + item.getString("image"));
    }

    /** A new item's price is capped by the account's limit as it is typed, as an edited one is. */
    @Test
    public void newItemPriceIsCapped() throws Exception {
        String id = link("Gifts", "eng", "0");
        CreateWebLinkActivity link = openLink(id);
        link.onAddItem(null);
        AddWebLinkItemActivity screen = start(AddWebLinkItemActivity.class, next(link));
        // Typing 6000 must be replaced by 5000 as it is typed, with a toast starting with the
        // limit message.
        type(screen, R.id.inputPrice, "6000");
        assertEquals(5000, Double.parseDouble(((EditText) screen.findViewById(R.id.inputPrice)).getText().toString()), 0);
        assertTrue(toast().startsWith(screen.getString(R.string.amount_cannot_be_more_than)));
    }

    /** In the Arabic UI the switch set to Arabic saves an Arabic link, and a loaded one stays so. */
    @Test
    public void arabicUiKeepsTheLinkLanguage() throws Exception {
        // changeLanguage(true) switches the UI to Arabic before any screen opens.
        App.getInstance().changeLanguage(true);
        String id = link("Lunch", "ar", "0");
        CreateWebLinkActivity edit = openLink(id);
        // A link stored with "ar" must load with the Arabic switch on.
        assertTrue(((CompoundButton) edit.findViewById(R.id.isArabic)).isChecked());
        click(edit, R.id.btnUpdate);
        // The first Update unlocks the form and the second saves; the name locking again marks the
        // save as done.
        click(edit, R.id.btnUpdate);
        waitUntil(() -> !edit.findViewById(R.id.inputWebLinkName).isEnabled());
        assertEquals("ar", details(id).getString("language"));
    }

    /** With credit on in the invoice settings, a link saved without credit stays without it. */
    @Test
    public void editingKeepsCreditOff() throws Exception {
        String id = link("Lunch", "eng", "0");
        InvoiceSettingsActivity settings = start(InvoiceSettingsActivity.class);
        // Turning credit on in the invoice settings must not carry into a link saved with credit
        // "0".
        click(settings, R.id.btnCredit);
        settings.onSave(null);
        assertTrue(S.getInvoiceSetting().getBoolean(P.credit_enabled));
        CreateWebLinkActivity edit = openLink(id);
        click(edit, R.id.btnUpdate);
        click(edit, R.id.btnUpdate);
        waitUntil(() -> !edit.findViewById(R.id.inputWebLinkName).isEnabled());
        // After an unchanged edit and save, the link's is_credit_card stays 0.
        assertEquals(0, details(id).getInt("is_credit_card"));
    }

    // ------------------------------------------------------------------ steps

    /** A signed-up account's Home, then its Web links screen, opened by the button. */
    private static WebLinksActivity webLinks() throws Exception {
        // Signs up only when the session has no token, so accounts are reused within a session.
        if (App.session.getString(P.token).isEmpty()) signedUpAccount();
        // Setting dont_show_tour lets Home open without its tour.
        App.session.addBool(P.dont_show_tour, true);
        HomeActivity home = start(HomeActivity.class);
        // Home's load sets S.max_amount_limit; waiting until it is positive means later screens,
        // such as the item price cap, see a real limit.
        waitUntil(() -> S.max_amount_limit > 0);
        click(home, R.id.btnWebLink);
        return start(WebLinksActivity.class, next(home));
    }

    /** A link opened from the list, as a tap on its name does, once its details are shown. */
    private static CreateWebLinkActivity openLink(String id) throws Exception {
        // Always opens the first row, not the row with this id, so callers rely on their link
        // being listed first.
        WebLinksActivity list = webLinks();
        ListView rows = list.findViewById(R.id.list);
        waitUntil(() -> rows.getAdapter().getCount() > 0);
        row(rows).findViewById(R.id.btnWebLink).performClick();
        CreateWebLinkActivity screen = start(CreateWebLinkActivity.class, next(list));
        // An empty name means the details have not loaded yet.
        waitUntil(() -> !((EditText) screen.findViewById(R.id.inputWebLinkName)).getText().toString().isEmpty());
        return screen;
    }

    private static View row(ListView list) {
        // A null convertView makes the adapter build a fresh view, so each call shows the data as
        // it is now.
        return list.getAdapter().getView(0, null, list);
    }

    private static View item(View row, String name) {
        ViewGroup items = row.findViewById(R.id.listItems);
        for (int i = 0; i < items.getChildCount(); i++)
            if (((TextView) items.getChildAt(i).findViewById(R.id.itemName)).getText().toString().equals(name)) return items.getChildAt(i);
        throw new AssertionError(name);
    }

    private static void yes() {
        // Answers the latest dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Picks a picture in the cropper stand-in and hands its result back to the item screen. */
    private static void pickImage(AddWebLinkItemActivity screen) throws Exception {
        // Granting CAMERA lets onSelectImage go straight to starting the cropper.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onSelectImage(null);
        Intent crop = next(screen);
        CropImageActivity cropper = start(CropImageActivity.class, crop);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40×30 PNG is written to the cache as the picked picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's answer, carrying the file's Uri, is handed back to the cropper.
        shadowOf(cropper).receiveResult(next(cropper), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Walks the cropper's layout to its button bar and presses its second button, which
        // finishes the cropper with its result.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        // The cropper's own result code and Intent are passed on unchanged to the item screen.
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Waits until the item image shows the picture.
        awaitPicture(screen.findViewById(R.id.itemImage));
    }

    // ------------------------------------------------------------------ server

    private static JSONObject request() throws Exception {
        // Carries only the session token; other fields are added by each caller.
        return new JSONObject().put(P.token, App.session.getString(P.token));
    }

    /** A link made on the server with the given items, as the app's screens make them. */
    private static String link(String name, String language, String credit, String... items) throws Exception {
        if (App.session.getString(P.token).isEmpty()) signedUpAccount();
        // Every link is made with service charge "2"; credit is "0" or "1" as given.
        JSONObject made = call(S.url_create_web_link, request().put(P.web_link_name, name).put(P.language, language)
                .put(P.service_charge, "2").put(P.is_credit_card, credit));
        String id = made.getString(P.id);
        // Each item is added at 0.500 in argument order, so the first name is the first item.
        for (String item : items) addItem(id, item, "0.500");
        return id;
    }

    private static void addItem(String id, String name, String price) throws Exception {
        // The same name is used for English and Arabic, with quantity tracking off.
        JSONObject body = request().put(P.web_link_id, id).put("item_name_eng", name).put("item_name_ar", name)
                .put(P.price, price).put(P.quantity, "0").put(P.enable_quantity, "0");
        assertTrue(call(S.url_save_web_link_item, body).getBoolean(P.status));
    }

    private static JSONObject details(String id) throws Exception {
        JSONObject answer = call(S.url_get_web_link_details, request().put(P.web_link_id, id));
        // Fails with the whole answer when the server reports no success, then returns only its
        // data object.
        assertTrue(answer.toString(), answer.getBoolean(P.status));
        return answer.getJSONObject(P.data);
    }
}
