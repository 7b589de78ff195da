/*
 * Exercises the product availability screen on the server's catalogue for a new account. The
 * @Before step opens the screen from Home's button and waits for the first branch's rows, and
 * every test then reads and clicks rows through the list's adapter. names, row and status rebuild
 * rows with getView on each call, so each read reflects the adapter's current data, sort and
 * filter rather than views laid out earlier. The dialog helpers act on the most recent dialog and
 * idle the main looper so its handlers run before the next check.
 */
package com.jalvano.business.availability;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.home.availability.ProductAvailabilityActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Product availability: the list with its branches, one product's and the ticked
 * products' status, and add-on status, on the stand-in server's catalogue (data.json).
 */
public class ProductAvailabilityTest extends AppTestCase {
    /**
     * Set by open before each test and read by the helpers below.
     */
    private ProductAvailabilityActivity screen;
    private ListView list;

    /** Opens the screen from Home's button, as the app does, and waits for the first branch's products. */
    @Before
    public void open() throws Exception {
        signedUpAccount();
        // Home starts without its tour, so its buttons are reached directly.
        App.session.addBool(P.dont_show_tour, true);
        HomeActivity home = start(HomeActivity.class);
        waitUntil(() -> S.max_amount_limit > 0);
        click(home, R.id.btnProductAvailability);
        Intent intent = next(home);
        assertEquals(ProductAvailabilityActivity.class.getName(), intent.getComponent().getClassName());
        screen = start(ProductAvailabilityActivity.class, intent);
        list = screen.findViewById(R.id.listView);
        // Rows arrive after the server answers, so tests begin once at least one exists.
        waitUntil(() -> names().size() > 0);
    }

    @Test
    public void listSearchSortBranchesAndRefresh() throws Exception {
        String text = screenText(screen.getWindow().getDecorView());
        // The first branch's name, a product and its price in three-decimal KD are shown; Mixed
        // grill plate belongs to Jahra's list, loaded later.
        assertTrue(text, text.contains("Salmiya") && text.contains("Chicken shawarma") && text.contains("1.250 KD"));
        assertFalse(names().contains("Mixed grill plate"));
        View shawarma = row("Chicken shawarma");
        // Expanding a product lists its add-on groups; the pattern needs Sauces before Drinks.
        shawarma.findViewById(R.id.btnProduct).performClick();
        assertTrue(screenText(shawarma).matches(".*Sauces.*Drinks.*"));

        screen.onSearchPressed(null);
        // Search ignores case: BURGER leaves only Chicken burger. Clearing it restores the full
        // list for the next step.
        type(screen, R.id.inputSearch, "BURGER");
        assertEquals(List.of("Chicken burger"), names());
        type(screen, R.id.inputSearch, "");

        screen.onFilterPressed(null);
        // Price descending puts Chicken burger first and Falafel wrap last.
        dialogClick(R.id.btnPriceDesc);
        assertEquals("Chicken burger", names().get(0));
        assertEquals("Falafel wrap", names().get(names().size() - 1));

        screen.onChangeBranchPressed(null);
        // Switching branch reloads the list; the wait is for a product only Jahra has, and Kunafa
        // must then be gone.
        dialogClick("Jahra");
        waitUntil(() -> names().contains("Mixed grill plate"));
        assertEquals("Jahra", ((TextView) screen.findViewById(R.id.navTitle)).getText().toString());
        assertFalse(names().contains("Kunafa"));
        // Jahra starts closed, shown by the red dot.
        assertEquals(R.drawable.dot_red, resId(screen.findViewById(R.id.storeStatus)));

        screen.onStoreOption(null);
        // Marking the store available gives a toast, and the dot then turns green.
        dialogClick(R.id.btnAvailable);
        waitUntil(() -> "Jahra is now open".equals(toast()));
        waitUntil(() -> resId(screen.findViewById(R.id.storeStatus)) == R.drawable.dot_green);

        // A change made elsewhere shows after a pull to refresh.
        Json hummus = (Json) row("Hummus").findViewById(R.id.btnChangeStatus).getTag();
        // The row's status button carries the product's Json as its tag; its epl_id is sent
        // straight to the server with status 0, so the screen only learns of it on refresh.
        JSONObject body = new JSONObject().put(P.token, App.session.getString(P.token)).put(P.branch_id, "3")
                .put(P.epl_id, new JSONArray().put(hummus.getString(P.epl_id))).put(P.status, "0");
        assertTrue(call(S.url_update_availability_status, body).getBoolean(P.status));
        refresh();
        // After the pull, Hummus is listed with a red dot.
        waitUntil(() -> names().contains("Hummus") && resId(row("Hummus").findViewById(R.id.productStatus)) == R.drawable.dot_red);
    }

    @Test
    public void changeOneAndTickedProducts() {
        // One product's own status button: Unavailable turns only that row red.
        row("Falafel wrap").findViewById(R.id.btnChangeStatus).performClick();
        dialogClick(R.id.btnUnavailable);
        waitUntil(() -> names().size() > 0 && status("Falafel wrap") == R.drawable.dot_red);
        assertEquals(R.drawable.dot_green, status("Chicken shawarma"));

        screen.onEyePressed(null);
        // With nothing ticked, the bulk action refuses with a toast.
        assertEquals(screen.getString(R.string.please_select_products), toast());

        row("Chicken shawarma").findViewById(R.id.checkboxProduct).performClick();
        row("Beef shawarma").findViewById(R.id.checkboxProduct).performClick();
        screen.onEyePressed(null);
        // Both ticked rows turn red for the one-hour option, and an unticked row stays green.
        dialogClick(R.id.btnUnavailable1hr);
        waitUntil(() -> names().size() > 0 && status("Beef shawarma") == R.drawable.dot_red);
        assertEquals(R.drawable.dot_red, status("Chicken shawarma"));
        assertEquals(R.drawable.dot_green, status("Chicken burger"));
    }

    /** Add-ons are shared by products: a change made under one shows under the others. */
    @Test
    public void addOnStatus() throws Exception {
        // Add-on rows live in a dialog opened from a group under a product.
        Dialog sauces = openAddOns("Chicken shawarma", "Sauces");
        addOn(sauces, "Garlic sauce").findViewById(R.id.btnChangeStatus).performClick();
        dialogClick(R.id.btnUnavailable);
        waitUntil(() -> resId(addOn(sauces, "Garlic sauce").findViewById(R.id.productStatus)) == R.drawable.dot_red);
        // The change reloads the list; waiting for the reload to end avoids reading rows from an
        // empty adapter.
        waitUntil(() -> !((SwipeRefreshLayout) screen.findViewById(R.id.refresher)).isRefreshing() && names().size() > 0);
        sauces.dismiss();

        Dialog other = openAddOns("Beef shawarma", "Sauces");
        assertEquals(R.drawable.dot_red, resId(addOn(other, "Garlic sauce").findViewById(R.id.productStatus)));
        // Garlic sauce is red under Beef shawarma too, while the untouched Tahini stays green.
        assertEquals(R.drawable.dot_green, resId(addOn(other, "Tahini").findViewById(R.id.productStatus)));
    }

    /** Ticks in branch mode hold epl ids; a ticked row stays ticked when the list is drawn again. */
    @Test
    public void tickedRowStaysTickedAfterSort() {
        // Ticked before sorting; the sort redraws every row.
        row("Beef shawarma").findViewById(R.id.checkboxProduct).performClick();
        screen.onFilterPressed(null);
        dialogClick(R.id.btnPriceAsc);
        assertTrue(((CheckBox) row("Beef shawarma").findViewById(R.id.checkboxProduct)).isChecked());
        assertFalse(((CheckBox) row("Chicken shawarma").findViewById(R.id.checkboxProduct)).isChecked());
    }

    // ------------------------------------------------------------------ steps

    private List<String> names() {
        List<String> out = new ArrayList<>();
        // Each row is drawn fresh with no recycled view, so the names follow the adapter's current
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.productName)).getText().toString());
        return out;
    }

    /** The product's row, drawn by the list's adapter from what it holds now. */
    private View row(String name) {
        // The position comes from names(), so the first row with exactly that name is drawn.
        return list.getAdapter().getView(names().indexOf(name), null, list);
    }

    private int status(String name) {
        return resId(row(name).findViewById(R.id.productStatus));
    }

    private Dialog openAddOns(String product, String group) {
        ViewGroup children = row(product).findViewById(R.id.listChildren);
        // Clicks btnChild on each child whose text holds the group name, then returns the latest
        // dialog, on the basis that the click opened one.
        for (int i = 0; i < children.getChildCount(); i++)
            if (screenText(children.getChildAt(i)).contains(group)) children.getChildAt(i).findViewById(R.id.btnChild).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static View addOn(Dialog dialog, String name) {
        ViewGroup rows = dialog.findViewById(R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (screenText(rows.getChildAt(i)).contains(name)) return rows.getChildAt(i);
        // Fails the test with the missing add-on's name.
        throw new AssertionError(name);
    }

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dialogClick(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup rows = dialog.findViewById(R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Clicks each branch row whose text matches exactly; nothing is clicked when none
            // does.
            TextView b = rows.getChildAt(i).findViewById(R.id.btnBranch);
            if (b.getText().toString().equals(text)) b.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int resId(View view) {
        // Drawables are compared by the resource id Robolectric records for each background.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private void refresh() throws Exception {
        pull((SwipeRefreshLayout) screen.findViewById(R.id.refresher));
    }
}
