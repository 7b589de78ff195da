// Stand-in for com.adoisstudio.helper.MessageBox: the adoisstudio helper library is not served by
// any package registry, so this small replacement is written from how the app calls it.
package com.adoisstudio.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Message dialogs (android.app.AlertDialog) with one, two or three buttons. An empty title or
 * message is left out; nothing is shown over an activity that is finishing.
 */
public class MessageBox {

    public interface OnOkListener {
        void onOk();
    }

    public interface OnYesNoListener {
        void onYesNo(boolean isYes);
    }

    public interface OnOptionListener {
        /**
         * 1 for the first option, 2 for the second, 3 for the third or when the dialog is cancelled.
         */
        void onOptionChoose(int which);
    }

    public static void showOkDialog(Context context, String title, String message) {
        showOkDialog(context, title, message, context.getString(android.R.string.ok));
    }

    public static void showOkDialog(Context context, String title, String message, String buttonText) {
        show(context, builder(context, title, message).setPositiveButton(buttonText, null));
    }

    /**
     * The listener runs when OK is pressed; the dialog cannot be dismissed any other way.
     */
    public static void showOkDialog(Context context, String title, String message, final OnOkListener listener) {
        show(context, builder(context, title, message)
                .setCancelable(false)
                .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> {
                    if (listener != null) listener.onOk();
                }));
    }

    /**
     * The listener gets true for the yes button and false for the no button; one of them must be
     * pressed.
     */
    public static void showYesNoDialog(Context context, String title, String message, String yesText, String noText, OnYesNoListener listener) {
        showYesNoDialog(context, title, message, yesText, noText, listener, false);
    }

    /**
     * As above; when cancelable, the dialog can also be dismissed without an answer (nothing is
     * called then).
     */
    public static void showYesNoDialog(Context context, String title, String message, String yesText, String noText, final OnYesNoListener listener, boolean cancelable) {
        show(context, builder(context, title, message)
                .setCancelable(cancelable)
                .setPositiveButton(yesText, (dialog, which) -> {
                    if (listener != null) listener.onYesNo(true);
                })
                .setNegativeButton(noText, (dialog, which) -> {
                    if (listener != null) listener.onYesNo(false);
                }));
    }

    public static void showOptionDialog(Context context, String title, String message, String option1, String option2, String option3, final OnOptionListener listener) {
        final int[] chosen = {3};
        show(context, builder(context, title, message)
                .setPositiveButton(option1, (dialog, which) -> chosen[0] = 1)
                .setNegativeButton(option2, (dialog, which) -> chosen[0] = 2)
                .setNeutralButton(option3, (dialog, which) -> chosen[0] = 3)
                .setOnDismissListener(dialog -> {
                    if (listener != null) listener.onOptionChoose(chosen[0]);
                }));
    }

    private static void show(Context context, AlertDialog.Builder builder) {
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) return;
        builder.show();
    }

    private static AlertDialog.Builder builder(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) builder.setTitle(title);
        if (message != null && !message.isEmpty()) builder.setMessage(message);
        return builder;
    }
}
