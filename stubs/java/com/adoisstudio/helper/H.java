// Stand-in for com.adoisstudio.helper.H: the adoisstudio helper library is not served by any
// package registry, so this small replacement is written from how the app calls it.
package com.adoisstudio.helper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

/**
 * Small static helpers: logging, toasts, e-mail check, lenient number parsing and HTML text.
 */
public class H {

    /**
     * Writes to logcat only when Static.show_log is on.
     */
    public static void log(String tag, String message) {
        if (Static.show_log) Log.d(String.valueOf(tag), String.valueOf(message));
    }

    public static void log(Context context, String message) {
        log(context.getClass().getSimpleName(), message);
    }

    public static void log(Context context, String label, String value) {
        log(context.getClass().getSimpleName(), label + ": " + value);
    }

    /**
     * A short toast; may be called from any thread.
     */
    public static void showMessage(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        }
    }

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The number in the text, or 0 when the text is null or not a number.
     */
    public static double getDouble(String text) {
        return Json.toDouble(text);
    }

    /**
     * The whole number in the text (a decimal is cut), or 0 when it is null or not a number.
     */
    public static int getInt(String text) {
        return Json.toInt(text);
    }

    public static CharSequence convertHtml(String html) {
        String text = html == null ? "" : html;
        if (Build.VERSION.SDK_INT >= 24) return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(text);
    }
}
