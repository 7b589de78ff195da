/*
 * Shows a sheet at the bottom of the screen with four filter choices and a Cancel button. Each
 * choice button passes its matching Option to the listener. Every click, Cancel included, then
 * closes the dialog.
 */
package com.jalvano.business.app.home.bills;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.jalvano.business.R;

public class FilterOptionDialog extends Dialog implements View.OnClickListener {

    /**
     * Each constant matches exactly one choice button in onClick. What a choice does is left to
     * the listener.
     */
    public enum Option {
        CURRENT,
        OTHER,
        ALL,
        ADVANCE
    }

    public interface OnFilterOptionClickListener {
        void onFilterOptionClicked(Option option);
    }

    private OnFilterOptionClickListener listener;

    public FilterOptionDialog(@NonNull Context context, OnFilterOptionClickListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_filter_option);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width, wrap-content height and bottom gravity place the dialog along the lower edge
        // of the screen, over a transparent background.
        getWindow().setGravity(Gravity.BOTTOM);

        findViewById(R.id.btnCurrentMonth).setOnClickListener(this);
        findViewById(R.id.btnOtherMonth).setOnClickListener(this);
        findViewById(R.id.btnAllMonth).setOnClickListener(this);
        findViewById(R.id.btnAdvance).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCurrentMonth) {
            listener.onFilterOptionClicked(Option.CURRENT);
        }
        else if (view.getId() == R.id.btnOtherMonth) {
            listener.onFilterOptionClicked(Option.OTHER);
        }
        else if (view.getId() == R.id.btnAllMonth) {
            listener.onFilterOptionClicked(Option.ALL);
        }
        else if (view.getId() == R.id.btnAdvance) {
            listener.onFilterOptionClicked(Option.ADVANCE);
        }
        // This runs for every click. Cancel matches no branch, so it closes the dialog without
        // notifying the listener.
        dismiss();
    }
}
