/*
 * Dialog that lists key/value items, each with a checkbox, and returns all of them, marked
 * selected or not, when Done is pressed. setData builds one row per item and keeps the item Json
 * on the row as its tag. onClick reads the tags back, writes each checkbox state into its item,
 * hands the list to the listener set through setSelectionListener, and then dismisses.
 */
package com.jalvano.business.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.jalvano.business.R;
import com.jalvano.business.common.P;

public class MultiSelectionDialog extends Dialog implements View.OnClickListener {
    private LinearLayout list;
    private OnMultipleSelectionListener listener;

    public MultiSelectionDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_multi_select);

        list = findViewById(R.id.list);

        findViewById(R.id.btnDone).setOnClickListener(this);
    }

    /**
     * Rows are appended, so calling this twice shows both sets. currentSelected must not be null,
     * because isSelected splits it.
     */
    public MultiSelectionDialog setData(JsonList data, String currentSelected) {
        for (Json item : data) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_multi_select, null, false);
            ((TextView) v.findViewById(R.id.title)).setText(item.getString(P.value));

            CheckBox checkBox = v.findViewById(R.id.selected);
            checkBox.setChecked(isSelected(item.getString(P.key), currentSelected));

            v.setTag(item);

            list.addView(v);
        }
        return this;
    }

    /**
     * Matching is case-insensitive but untrimmed: with "a,B" the key "b" is selected, but with "a,
     * b" the piece " b" does not match "b".
     */
    private boolean isSelected(String key, String currentSelected) {
        for (String selectedKey : currentSelected.split(",")) {
            if (selectedKey.equalsIgnoreCase(key))
                return true;
        }
        return false;
    }

    public MultiSelectionDialog setSelectionListener(OnMultipleSelectionListener listener) {
        this.listener = listener;
        return this;
    }


    @Override
    public void onClick(View view) {
        // Every row is returned, not just the checked ones, and the same Json objects given to
        // setData are changed in place.
        JsonList items = new JsonList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);

            Json item = (Json) v.getTag();
            CheckBox checkBox = v.findViewById(R.id.selected);

            item.addBool(P.selected, checkBox.isChecked());

            items.add(item);
        }

        if (listener != null) listener.onSelected(items);
        dismiss();
    }

    public interface OnMultipleSelectionListener {
        void onSelected(JsonList data);
    }

}
