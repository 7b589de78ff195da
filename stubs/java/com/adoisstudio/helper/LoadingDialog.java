// Stand-in for com.adoisstudio.helper.LoadingDialog: the adoisstudio helper library is not served
// by any package registry, so this small replacement is written from how the app calls it.
package com.adoisstudio.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A small dialog holding a spinning ProgressBar. setVisibility may be called from any thread.
 */
public class LoadingDialog {
    private final Context context;
    private final Dialog dialog;

    public LoadingDialog(Context context) {
        this(context, false);
    }

    public LoadingDialog(Context context, boolean cancelable) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows (true) or hides (false) the dialog on the main thread; it is not shown over an
     * activity that is finishing.
     */
    public void setVisibility(final boolean visible) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply(visible);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> apply(visible));
        }
    }

    private void apply(boolean visible) {
        boolean gone = context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
        if (visible) {
            if (!gone && !dialog.isShowing()) dialog.show();
        } else if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity's window has already gone
                H.log("LoadingDialog", e.toString());
            }
        }
    }
}
