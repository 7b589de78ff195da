/*
 * Looks up loan accounts for a civil ID the user types and lets them start a bill for one of them.
 * onFetchLoanAccount checks the ID and posts it, with the session user id, to the loan records
 * endpoint; this activity is the listener for loading, success and error. onSuccess replaces the
 * list with one row per account and ties each row's button to that account's JSON. A button opens
 * SendBillActivity, and when that screen returns RESULT_OK this one closes too.
 */
package com.jalvano.business.app.send;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class LoanAccountActivity extends MyBaseActivity implements Api.OnAllApiEventListener, View.OnClickListener {
    private LinearLayout list;
    private String civilId = "";
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_account);
        loadingDialog = new LoadingDialog(this, false);
        list = findViewById(R.id.list);

        // In Arabic the civil ID field is right-aligned; onSuccess makes the same check to align
        // the row fields.
        if (App.getInstance().isLangArabic()) {
            ((EditText) findViewById(R.id.civil_id)).setGravity(Gravity.RIGHT);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    public void onFetchLoanAccount(View view) {
        // Kept in a field because onSuccess attaches it to each account it lists. It is
        // overwritten here even when the check below fails, which leaves listed rows as they are.
        civilId = ((EditText) findViewById(R.id.civil_id)).getText().toString();

        // Only a minimum length is checked: 9 characters are refused, while 10 or more go to the
        // server as typed.
        if (civilId.length() < 10) {
            H.showMessage(this, getString(R.string.errCivil));
            return;
        }

        // S.getRequest supplies the base request; the user id comes from the logged-in session.
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.civil_id, civilId);

        Api.newApi(this, S.url_loan_records)
                .addJson(request)
                .onAllEvent(this)
                .run("Loan accounts");
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onSuccess(Json json) {
        // A false status shows the server's message and returns before removeAllViews, so rows
        // from an earlier lookup stay on screen.
        if (!json.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), json.getString(P.message));
            return;
        }

        JsonList accounts = json.getJsonList(P.data);
        // Each successful lookup replaces the previous rows rather than adding to them.
        list.removeAllViews();
        for (Json j : accounts) {
            View v = LayoutInflater.from(this).inflate(R.layout.list_item_loan, null, false);

            // The shown name prefers the field for the UI language and falls back to the other one
            // when it is empty; for example, in English with name empty and name_ar set, name_ar
            // is shown.
            if (App.getInstance().isLangArabic()) {
                ((TextView) v.findViewById(R.id.user_name)).setText(j.getString("name_ar").isEmpty() ? j.getString(P.name) : j.getString("name_ar"));
            } else {
                ((TextView) v.findViewById(R.id.user_name)).setText(j.getString(P.name).isEmpty() ? j.getString("name_ar") : j.getString(P.name));
            }

            ((TextView) v.findViewById(R.id.account_no)).setText(j.getString(P.account_number));
            ((TextView) v.findViewById(R.id.late_amount)).setText(S.formatKD(j.getString("late_fee_due")));
            ((TextView) v.findViewById(R.id.emi_amount)).setText(S.formatKD(j.getString("emi_amount")));
            ((TextView) v.findViewById(R.id.due_amount)).setText(S.formatKD(j.getString("due_amount")));
            ((TextView) v.findViewById(R.id.total_amount)).setText(S.formatKD(j.getString("total_amount_to_pay")));

            if (App.getInstance().isLangArabic()) {
                ((TextView) v.findViewById(R.id.user_name)).setGravity(Gravity.RIGHT);
                ((TextView) v.findViewById(R.id.account_no)).setGravity(Gravity.RIGHT);
                ((TextView) v.findViewById(R.id.late_amount)).setGravity(Gravity.RIGHT);
                ((TextView) v.findViewById(R.id.emi_amount)).setGravity(Gravity.RIGHT);
                ((TextView) v.findViewById(R.id.emi_amount_title)).setGravity(Gravity.RIGHT);
            }

            v.findViewById(R.id.btn_loan).setOnClickListener(this);
            // The row's own Json, with the civil ID it was fetched for, is stored on the button
            // tag so onClick can pass it on without a lookup.
            j.addString(P.civil_id, civilId);
            v.findViewById(R.id.btn_loan).setTag(j);

            list.addView(v);
        }
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_loan) {
            Json data = (Json) v.getTag();
            Intent intent = new Intent(this, SendBillActivity.class);
            // from_loan marks the bill screen as opened from a loan row; the account JSON, civil
            // ID included, goes along as a string under P.data.
            intent.putExtra("from_loan", true);
            intent.putExtra(P.data, data.toString());
            // Request code 123 is checked again in onActivityResult.
            startActivityForResult(intent, 123);
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful bill closes this screen; cancelling SendBillActivity returns the user
        // to the account list.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            finish();
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        }
    }
}
