package com.jalvano.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adoisstudio.helper.Json;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the Robolectric tests: the stand-in server, waiting for its answers on the main
 * looper, screens, clicks and a signed-up account.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() {
        Backend.startForTests();
    }

    /**
     * What a device has before the app starts: an ANDROID_ID (App keeps it as device_id, which the
     * multipart forms send; Robolectric's is null) and Picasso's provider from its library manifest
     * (Robolectric starts none).
     */
    @Before
    public void device() {
        App.device_id = "robolectric-device";
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jalvano.business.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds (the server answers on OkHttp's threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits for Picasso to show a picture in the view: its dispatcher hands finished loads on after
     * a delay, so the looper clock moves on while waiting.
     */
    public static void awaitPicture(ImageView view) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return view.getDrawable() != null;
        });
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next screen the activity opened, or null. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the activity to open a screen of this type and starts it as it was opened. */
    public static <T extends Activity> T startNext(Activity caller, Class<T> type) {
        Intent opened = awaitNext(caller);
        assertEquals(type.getName(), opened.getComponent().getClassName());
        return start(type, opened);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the activity to open a screen and returns it. */
    public static Intent awaitNext(Activity activity) {
        Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = next(activity)) != null);
        return found[0];
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down, as the user does to reload it. */
    public static void pull(SwipeRefreshLayout refresher) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for an alert dialog with this message (the answer may already have come during a click). */
    public static void awaitDialogSaying(String message) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** Every visible text on the screen, one line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = view instanceof EditText && ((EditText) view).getText().length() == 0 ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.append(text.toString().trim()).append(" | ");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** A call to the stand-in server, as the app's requests go. */
    public static JSONObject call(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /**
     * Signs a new business up on the server, verifies its phone and makes it the session's account,
     * as a login does. Returns the login answer.
     */
    public static Json signedUpAccount() throws Exception {
        String id = UUID.randomUUID().toString().substring(0, 8);
        String phone = "9" + (10000000 + Math.abs(id.hashCode()) % 89999999);
        JSONObject form = new JSONObject().put("token", S.token).put("first_name", "Sara").put("last_name", "Ali")
                .put("email", id + "@shop.test").put("personal_number", phone).put("gender", "1")
                .put("password", "pass1234").put("confirm_password", "pass1234").put("business_name", "Shop " + id)
                .put("business_name_ar", "متجر").put("business_desc", "Shop").put("business_phone", phone)
                .put("business_email", "b" + id + "@shop.test").put("business_type", "1").put("signing_as", "1");
        JSONObject signUp = call(S.url_sign_up, form);
        JSONObject login = call(S.url_verify_otp, new JSONObject().put(P.token, signUp.getString(P.token))
                .put(P.vendor_business_id, signUp.getJSONObject(P.data).getString(P.vendor_business_id))
                .put("otp", Backend.otp(phone)));
        Json answer = new Json(login.toString());
        Json account = new Json();
        account.addString(P.token, answer.getString(P.token));
        account.addString(P.vendor_business_id, answer.getJson(P.data).getString(P.vendor_business_id));
        account.addString(P.user_id, answer.getJson(P.data).getString(P.user_id));
        account.addJson(P.user_data, answer.getJson(P.data));
        S.addAccount(account);
        S.setDefaultAccount(account);
        return answer;
    }
}
