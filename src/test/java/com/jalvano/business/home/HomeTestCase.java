package com.jalvano.business.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONArray;
import org.json.JSONObject;


import static org.junit.Assert.assertTrue;

/**
 * Steps shared by the home tests: bills sent through the server as SendBillActivity sends them,
 * Home opened past its tour, its pages, rows found by customer name and a pull to refresh.
 */
public abstract class HomeTestCase extends AppTestCase {

    /** Sends one bill from the session's account; returns its order number. */
    static String sendBill(String name, String phone, String amount) throws Exception {
        JSONObject answer = call(S.url_send_bills, new JSONObject().put(P.token, S.getToken()).put("amount", amount)
                .put("description", "Order of " + name)
                .put("user", new JSONArray().put(new JSONObject().put("name", name).put("mobile_number", phone).put("email", ""))));
        assertTrue(answer.toString(), answer.getBoolean("status"));
        return answer.getJSONArray("result").getJSONObject(0).getString("order_number");
    }

    /** Home, as the login opens it, with the tour already dismissed. */
    static HomeActivity home() {
        App.session.addBool(P.dont_show_tour, true);
        return start(HomeActivity.class);
    }

    static <T extends Fragment> T page(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The bill row of a page's list whose name is the customer's, or null. */
    static View row(View list, String name) {
        if (list instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
                View child = ((ViewGroup) list).getChildAt(i);
                TextView n = child.findViewById(R.id.name);
                if (n != null && n.getText().toString().equals(name)) return child;
            }
        return null;
    }

    /** Pulls the page down, as the user does to reload it. */
    static void pull(View page) throws Exception {
        pull((SwipeRefreshLayout) page.findViewById(R.id.refresher));
    }
}
