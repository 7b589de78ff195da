/*
 * Second step of user setup: picks the branches a new or existing team member may use. It calls
 * the same access-list endpoint as the access screen but reads its P.branches list. It builds one
 * checkbox row per branch, tagged with its key, and pre-checks those in the user's
 * P.branch_access. In add mode Next forwards the checked branch ids, plus the access keys from the
 * previous screen, to AddUserActivity; in edit mode Update posts the branch ids. Success on either
 * path returns RESULT_OK and goes back.
 */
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

public class UserBranchControlActivity extends MyBaseActivity implements Api.OnAllApiEventListener {

    private LinearLayout list;
    /**
     * Holds the access keys chosen on the previous screen, kept only to pass on to
     * AddUserActivity; a missing or unparsable extra leaves the array empty.
     */
    private JSONArray access=new JSONArray();
    private Json user=null;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_branch);
        loadingDialog = new LoadingDialog(this,false);
        list=findViewById(R.id.listBranch);

        try{
            String data=getIntent().getStringExtra(P.data);
            // A user's JSON selects edit mode; without one, or if it fails to parse, user stays
            // null.
            if(data!=null) user=new Json(data);
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            access=new JSONArray(getIntent().getStringExtra(P.access));
        }catch (Exception e){
            e.printStackTrace();
        }

        // In edit mode only Update is shown, so onUpdate reads from a non-null user.
        if(user!=null) {
            findViewById(R.id.btnNext).setVisibility(View.GONE);
            findViewById(R.id.btnUpdate).setVisibility(View.VISIBLE);
        }

        load();
    }


    private void load(){

        Json request= S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));

        Api.newApi(this,S.url_access_list)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onSuccess(Json response) {
                        if(!response.getBoolean(P.status)){
                            H.showMessage(UserBranchControlActivity.this,response.getString(P.message));
                        }else{
                            // Branches come from P.branches in this response, not from P.data as
                            // on the access screen.
                            setupBranchList(response.getJsonList(P.branches));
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


    private void setupBranchList(JsonList branchList){

        // Old rows are removed so a repeated load does not duplicate them.
        list.removeAllViews();

        // Without a user, no checkbox starts checked.
        JSONArray branches=(user==null? new JSONArray():user.getJsonArray(P.branch_access));

        for (Json branch:branchList){
            View view = LayoutInflater.from(this).inflate(R.layout.list_item_branch1, null, false);

            ((TextView)view.findViewById(R.id.title)).setText(branch.getString(P.value));

            // A row is checked when any of the user's branch_access entries equals its key; an
            // entry that cannot be read as a string is logged and skipped.
            for(int i=0;i<branches.length();i++){
                try {
                    if(branches.getString(i).equals(branch.getString(P.key))){
                        ((CheckBox) view.findViewById(R.id.switchButton)).setChecked(true);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The branch key in the tag is what onNext and onUpdate collect from checked rows.
            view.setTag(branch.getString(P.key));
            list.addView(view);
        }
    }

    public void onBack(View view) {
        onBackPressed();
    }

    public void onNext(View view) {

        // Ids follow row order, which is the server's branch order.
        JSONArray branchIds=new JSONArray();
        for(int i=0;i<list.getChildCount();i++){
            if(((CheckBox)list.getChildAt(i).findViewById(R.id.switchButton)).isChecked()){
                branchIds.put((String)list.getChildAt(i).getTag());
            }
        }

        H.log("selected",branchIds.toString());

        // The access array is re-serialized unchanged, so AddUserActivity receives both
        // selections; request code 100 lets onActivityResult close this screen once the user is
        // created.
        openActivity(new Intent(this,AddUserActivity.class)
                .putExtra(P.branches,branchIds.toString())
                .putExtra(P.access,access.toString())
                ,100);
    }


    public void onUpdate(View view) {

        JSONArray branchIds=new JSONArray();
        for(int i=0;i<list.getChildCount();i++){
            if(((CheckBox)list.getChildAt(i).findViewById(R.id.switchButton)).isChecked()){
                branchIds.put((String)list.getChildAt(i).getTag());
            }
        }

        Json request=S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        // The edited user's vendor_business_id is sent as access_vendor_business_id, next to the
        // session's ids.
        request.addString("access_vendor_business_id",user.getString(P.vendor_business_id));
        request.addJSONArray("branch_id",branchIds);

        // Only the checked branch ids are sent, under branch_id.
        Api.newApi(this,S.url_update_user_branch)
                .addJson(request)
                .onAllEvent(this)
                .run("Update user access");

    }

    @Override
    public void onSuccess(Json response) {
        if (!response.getBoolean(P.status)) {
            H.showMessage(this,response.getString(P.message));
        }else{
            setResult(RESULT_OK);
            // RESULT_OK tells the caller that the change went through.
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
        // Only a RESULT_OK from AddUserActivity closes this screen as well, which chains the
        // result back to the access screen.
        if(requestCode==100 && resultCode==RESULT_OK){
            setResult(RESULT_OK);
            onBackPressed();
        }
    }
}
