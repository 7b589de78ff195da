/*
 * Bottom dialog listing one button per branch, labelled with the branch's value. Clicking a button
 * closes the dialog and passes that branch's Json to the listener. The caller then sets branchId
 * and reloads.
 */
package com.jalvano.business.app.home.availability;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.jalvano.business.R;
import com.jalvano.business.common.P;

public class SwitchBranchDialog extends Dialog implements View.OnClickListener {

    private OnBranchChangeListener listener;
    private LinearLayout list;
    /**
     * The constructor replaces this empty default with the caller's list.
     */
    private JsonList branches = new JsonList();

    public SwitchBranchDialog(Context context, JsonList branches, OnBranchChangeListener listener) {
        super(context, R.style.DialogSlideAnim);
        this.branches = branches;
        this.listener = listener;
        setCancelable(true);
        setContentView(R.layout.dialog_branches);
        // Must run after setContentView, because it looks up the list container in that layout.
        setupList();

        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void setupList() {
        list = findViewById(R.id.list);
        for (Json branch : branches) {
            // Inflated without a parent and added to the list below; the layout's root parameters
            // are not applied.
            View item = LayoutInflater.from(getContext()).inflate(R.layout.list_item_branch, null, false);
            ((TextView)item.findViewById(R.id.btnBranch)).setText(branch.getString(P.value));
            // The tag carries the branch to onClick.
            item.findViewById(R.id.btnBranch).setTag(branch);
            item.findViewById(R.id.btnBranch).setOnClickListener(this);
            list.addView(item);
        }
    }

    @Override
    public void onClick(View view) {
        // The dialog is closed before the listener runs, so the caller's reload starts with the
        // dialog already gone.
        dismiss();
        if (view.getId() == R.id.btnBranch) {
            Json branch = (Json) view.getTag();
            listener.onBranchChanged(branch);
        }
    }

    public interface OnBranchChangeListener {
        void onBranchChanged(Json branch);
    }

}
