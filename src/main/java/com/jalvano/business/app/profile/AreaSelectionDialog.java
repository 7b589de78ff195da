package com.jalvano.business.app.profile;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.jalvano.business.R;

/**
 * Bottom dialog opened by the area ("select1") fields of EditDetailActivity. Its only caller gives
 * it neither areas nor a listener, so it has nothing to offer and only closes.
 */
public class AreaSelectionDialog extends Dialog {

    public AreaSelectionDialog(Context context) {
        super(context, R.style.DialogSlideAnim);
        setCancelable(true);
        setContentView(R.layout.dialog_area_selection);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
