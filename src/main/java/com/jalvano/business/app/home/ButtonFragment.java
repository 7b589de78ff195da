/*
 * Panel of action buttons whose type picks which of two boxes is visible: 0 shows box1, 1 shows
 * box2, any other value shows neither. When the stored user data has active equal to 0, the three
 * buttons are dimmed to half opacity and their click listeners removed. Otherwise they are fully
 * opaque and forward clicks to the listener given at creation.
 */
package com.jalvano.business.app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.P;

public class ButtonFragment extends Fragment implements View.OnClickListener {

    private View view;
    private int type = 0;
    private OnButtonFragmentListener listener;

    interface OnButtonFragmentListener {
        void onClick(View view);
    }

    public ButtonFragment() {
    }

    /**
     * Type and listener are set directly on the new instance before its view exists.
     */
    public static ButtonFragment newInstance(int type, OnButtonFragmentListener listener) {
        ButtonFragment fragment = new ButtonFragment();
        fragment.type = type;
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated once and reused. The visibility and active checks below run on every view
        // creation, so a changed active flag takes effect when the view is next created.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_button, container, false);
        }

        view.findViewById(R.id.box1).setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.box2).setVisibility(type == 1 ? View.VISIBLE : View.GONE);

        if (App.session.getJson(P.user_data).getInt(P.active) == 0) {
            view.findViewById(R.id.btnAllBills).setAlpha(0.5f);
            view.findViewById(R.id.btnSendBill).setAlpha(0.5f);
            view.findViewById(R.id.btnWebLink).setAlpha(0.5f);
            view.findViewById(R.id.btnAllBills).setOnClickListener(null);
            view.findViewById(R.id.btnSendBill).setOnClickListener(null);
            view.findViewById(R.id.btnWebLink).setOnClickListener(null);
        } else {
            view.findViewById(R.id.btnAllBills).setAlpha(1f);
            view.findViewById(R.id.btnSendBill).setAlpha(1f);
            view.findViewById(R.id.btnWebLink).setAlpha(1f);
            view.findViewById(R.id.btnAllBills).setOnClickListener(this);
            view.findViewById(R.id.btnSendBill).setOnClickListener(this);
            view.findViewById(R.id.btnWebLink).setOnClickListener(this);
        }


        return view;
    }

    /**
     * Passes the tapped view on so the listener can tell the buttons apart by id; with no listener
     * the click is dropped.
     */
    @Override
    public void onClick(View view) {
        if (listener != null)
            listener.onClick(view);
    }
}
