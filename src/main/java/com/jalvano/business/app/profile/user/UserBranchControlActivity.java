package com.jalvano.business.app.profile.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Branch step of the user flow. In add mode it forwards the access keys to AddUserActivity. With a
 * data extra it updates the user's branches directly.
 */
public class UserBranchControlActivity extends MyBaseActivity implements Api.OnAllApiEventListener {

    private LinearLayout list;
    private JSONArray access=new JSONArray();
    private Json json=null;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_branch);
        loadingDialog = new LoadingDialog(this,false);
        list=(LinearLayout)findViewById(R.id.listBranch);

        try{
            String data=getIntent().getStringExtra(P.data);
            if(data!=null) json=new Json(data);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Access keys arrive as a JSON array string from the access screen. If the extra is
        // missing or unparsable, access stays empty and AddUserActivity receives "[]".
        try{
            String data=getIntent().getStringExtra(P.access);
            access=new JSONArray(data);
        }catch (Exception e){
            e.printStackTrace();
        }

        // In edit mode only Update is shown, so onUpdate reads from a non-null json.
        if(json!=null) {
            findViewById(R.id.btnNext).setVisibility(View.GONE);
            findViewById(R.id.btnUpdate).setVisibility(View.VISIBLE);
        }

        load();
    }


    private void load(){

        Json request= S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));

        // Same endpoint as the access screen, but the rows are read from the branches field of the
        // response instead of data.
        Api.newApi(this,S.url_access_list)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onSuccess(Json s) {
                        if(!s.getBoolean(P.status)){
                            H.showMessage(UserBranchControlActivity.this,s.getString(P.message));
                        }else{
                            setupAccessList(s.getJsonList(P.branches));
                        }
                    }

                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }

                    @Override
                    public void onError() {
                        UserBranchControlActivity.this.onError();
                    }
                })
                .run("Get Branch list");

    }


    private void setupAccessList(JsonList jl){

        list.removeAllViews();

        // In edit mode a box starts checked when its key matches an entry in the user's
        // branch_access array.
        JSONArray branches=(json==null? new JSONArray():json.getJsonArray(P.branch_access));

        for (Json j:jl){
            // This row layout holds a CheckBox under the id switchButton. The casts in onNext and
            // onUpdate depend on that.
            View view = LayoutInflater.from(this).inflate(R.layout.list_item_branch1, null, false);

            ((TextView)view.findViewById(R.id.title)).setText(j.getString(P.value));

            for(int i=0;i<branches.length();i++){
                try {
                    if(branches.getString(i).equals(j.getString(P.key))){
                        ((CheckBox) view.findViewById(R.id.switchButton)).setChecked(true);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The tag holds the branch key as a String, which the collectors cast back.
            view.setTag(""+j.getString(P.key));
            list.addView(view);
        }
    }

    public void onBack(View view) {
        onBackPressed();
    }

    public void onNext(View view) {

        JSONArray branchId=new JSONArray();
        // Checked branch keys are collected in display order. If nothing is checked, an empty
        // array is sent.
        for(int i=0;i<list.getChildCount();i++){
            if(((CheckBox)list.getChildAt(i).findViewById(R.id.switchButton)).isChecked()){
                branchId.put((String)list.getChildAt(i).getTag());
            }
        }

        H.log("selected",branchId.toString());

        // Both selections travel as JSON array strings, which AddUserActivity parses back. Request
        // 100 lets this screen close once the user is created.
        openActivity(new Intent(this,AddUserActivity.class)
                .putExtra(P.branches,branchId.toString())
                .putExtra(P.access,access.toString())
                ,100);
    }


    public void onUpdate(View view) {

        JSONArray branchId=new JSONArray();
        for(int i=0;i<list.getChildCount();i++){
            if(((CheckBox)list.getChildAt(i).findViewById(R.id.switchButton)).isChecked()){
                branchId.put((String)list.getChildAt(i).getTag());
            }
        }

        Json request=S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        // The edited user is identified by the vendor_business_id from the passed JSON, not the
        // session's.
        request.addString("access_vendor_business_id",json.getString(P.vendor_business_id));
        request.addJSONArray("branch_id",branchId);

        Api.newApi(this,S.url_update_user_branch)
                .addJson(request)
                .onAllEvent(this)
                .run("Update user access");

    }

    @Override
    public void onSuccess(Json s) {
        if (!s.getBoolean(P.status)) {
            H.showMessage(this,s.getString(P.message));
        }else{
            setResult(RESULT_OK);
            onBackPressed();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes RESULT_OK on to the access screen, which then closes as well.
        if(requestCode==100 && resultCode==RESULT_OK){
            setResult(RESULT_OK);
            onBackPressed();
        }
    }
}
