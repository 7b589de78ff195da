/*
 * Bottom dialog offering four orderings of the product list. Each choice passes a code from "1" to
 * "4" to the listener, and any click closes the dialog. Cancel closes it without calling the
 * listener.
 */
package com.jalvano.business.app.home.availability;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.jalvano.business.R;

public class ProductSortingDialog extends Dialog implements View.OnClickListener {

    private OnSortingStatusChangeListener listener;

    public ProductSortingDialog(Context context, OnSortingStatusChangeListener listener) {
        super(context, R.style.DialogSlideAnim);
        this.listener = listener;
        setContentView(R.layout.dialog_product_sorting);

        // The transparent window background lets the layout's own shape show. The dialog spans the
        // full width and sits at the bottom of the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        findViewById(R.id.btnAvailable).setOnClickListener(this);
        findViewById(R.id.btnUnavailable).setOnClickListener(this);
        findViewById(R.id.btnPriceAsc).setOnClickListener(this);
        findViewById(R.id.btnPriceDesc).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Codes: "1" available first, "2" unavailable first, "3" price ascending, "4" price
        // descending.
        if (view.getId() == R.id.btnAvailable) {
            listener.onStatusChanged("1");
        } else if (view.getId() == R.id.btnUnavailable) {
            listener.onStatusChanged("2");
        } else if (view.getId() == R.id.btnPriceAsc) {
            listener.onStatusChanged("3");
        } else if (view.getId() == R.id.btnPriceDesc) {
            listener.onStatusChanged("4");
        }
        // Runs for every clicked button, including cancel.
        dismiss();
    }

    public interface OnSortingStatusChangeListener {
        void onStatusChanged(String type);
    }
}
