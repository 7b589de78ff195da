/*
 * Last step of adding a user: collects name, email and phone, and posts them with the access keys
 * and branch ids chosen on the two earlier screens. The two arrays arrive as JSON strings in the
 * intent. On success a dialog confirms the invitation, and OK returns RESULT_OK, which the branch
 * and access screens pass up in turn.
 */
package com.jalvano.business.app.profile.user;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONArray;

public class AddUserActivity extends MyBaseActivity implements Api.OnAllApiEventListener {


    private LoadingDialog loadingDialog;

    /**
     * Both arrays stay empty when their extra is missing or cannot be parsed; if the first parses
     * and the second fails, only branches stays empty.
     */
    private JSONArray accesses=new JSONArray();
    private JSONArray branches=new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        loadingDialog = new LoadingDialog(this,false);

        ((EditText)findViewById(R.id.phone)).setGravity(App.getInstance().isLangArabic()? Gravity.RIGHT:Gravity.LEFT);

        try{
            accesses=new JSONArray(getIntent().getStringExtra(P.access));
            branches=new JSONArray(getIntent().getStringExtra(P.branches));
        }catch (Exception e){
            e.printStackTrace();
        }

        H.log("selected",accesses.toString());
    }

    @Override
    public void onBackPressed() {
        // Every exit, including the success path, goes through here, so the close animation is
        // always applied.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_enter,R.anim.anim_exit);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Checks run in field order and stop at the first failure, which shows its message and focuses
     * that field.
     */
    public void onSubmit(View view) {
        String fName=((EditText)findViewById(R.id.first_name)).getText().toString();
        if(fName.isEmpty()){
            H.showMessage(this,getString(R.string.errFName));
            findViewById(R.id.first_name).requestFocus();
            return;
        }
        String lName=((EditText)findViewById(R.id.last_name)).getText().toString();
        if(lName.isEmpty()){
            H.showMessage(this,getString(R.string.errLName));
            findViewById(R.id.last_name).requestFocus();
            return;
        }
        String email=((EditText)findViewById(R.id.email)).getText().toString();
        if(!H.validateEmail(email)){
            H.showMessage(this,getString(R.string.errEmail));
            findViewById(R.id.email).requestFocus();
            return;
        }

        String phoneNo=((EditText)findViewById(R.id.phone)).getText().toString();
        // Only length is checked: a 7-digit number such as 1234567 is rejected, while any text of
        // 8 or more characters passes.
        if(phoneNo.length()<8){
            H.showMessage(this,getString(R.string.errMobile));
            findViewById(R.id.phone).requestFocus();
            return;
        }


        Json request= S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        request.addString(P.first_name, fName);
        request.addString(P.last_name, lName);
        request.addString(P.email, email);
        request.addString(P.mobile, phoneNo);

        // The arrays are sent as received from the earlier screens, or empty if their extras
        // failed to parse.
        request.addJSONArray("access_level",accesses);
        request.addJSONArray("branch_id",branches);

        Api.newApi(this, S.url_create_user)
                .addJson(request)
                .onAllEvent(this)
                .run("Create user");

    }

    @Override
    public void onSuccess(Json response) {
        if (!response.getBoolean(P.status)) {
            H.showMessage(this,response.getString(P.message));
        }else{
            MessageBox.showOkDialog(this, getString(R.string.done), getString(R.string.invitation_has_been_sent), new MessageBox.OnOkListener() {
                @Override
                public void onOk() {
                    // RESULT_OK lets UserBranchControlActivity, which waits on request code 100,
                    // finish with the same result.
                    setResult(RESULT_OK);
                    onBackPressed();

                }
            });
        }
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this,getString(R.string.failed),getString(R.string.errNetwork));
    }
}
