/*
 * Lets the user pick access rights for a new or existing team member. An intent extra P.data
 * holding a user's JSON selects edit mode. load fetches the access list, and setupAccessList
 * builds one switch row per entry, tagged with its key, pre-checking the user's current rights. In
 * add mode Next passes the checked keys to UserBranchControlActivity; in edit mode Update posts
 * them to the server. Either path ends by returning RESULT_OK and going back.
 */
package com.jalvano.business.app.profile.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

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

public class UserAccessControlActivity extends MyBaseActivity implements Api.OnAllApiEventListener {

    private LinearLayout list;
    private LoadingDialog loadingDialog;
    private Json user=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_access);
        loadingDialog=new LoadingDialog(this,false);
        list=findViewById(R.id.listAccess);

        // A missing or unparsable extra leaves user null, which selects the add flow.
        try{
            String data=getIntent().getStringExtra(P.data);
            if(data!=null) user=new Json(data);
        }catch (Exception e){
            e.printStackTrace();
        }

        // In edit mode only Update is shown. onUpdate, which reads fields from user, is therefore
        // reached only with user set.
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

        // Loading and error handling are shared with the activity, but success is handled
        // separately here because this response fills the list instead of closing the screen.
        Api.newApi(this,S.url_access_list)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onSuccess(Json response) {
                        if(!response.getBoolean(P.status)){
                            H.showMessage(UserAccessControlActivity.this,response.getString(P.message));
                        }else{
                            setupAccessList(response.getJsonList(P.data));
                        }
                    }

                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }

                    @Override
                    public void onError() {
                        UserAccessControlActivity.this.onError();
                    }
                })
                .run("Get Access list");

    }


    private void setupAccessList(JsonList accessList){

        // Removing the old rows first keeps a repeated load from duplicating them.
        list.removeAllViews();

        // In add mode no switch starts checked.
        JSONArray roles=(user==null? new JSONArray():user.getJsonArray(P.access));

        for (Json access:accessList){
            View view = LayoutInflater.from(this).inflate(R.layout.list_item_rights, null, false);

            ((TextView)view.findViewById(R.id.title)).setText(access.getString(P.value));

            // A switch is checked when any of the user's access keys equals this row's key; for
            // example, keys [a, b] against rows a and c check only row a. An entry that cannot be
            // read as a string is logged and skipped.
            for(int i=0;i<roles.length();i++){
                try {
                    if(roles.getString(i).equals(access.getString(P.key))){
                        ((SwitchCompat) view.findViewById(R.id.switchButton)).setChecked(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The key stored as the tag is what onNext and onUpdate collect from checked rows.
            view.setTag(access.getString(P.key));
            list.addView(view);
        }
    }

    public void onBack(View view) {
        onBackPressed();
    }

    public void onNext(View view) {

        // Keys are gathered in row order, so the result follows the server's list order rather
        // than the order in which switches were toggled.
        JSONArray accessIds=new JSONArray();

        for(int i=0;i<list.getChildCount();i++){
            if(((SwitchCompat)list.getChildAt(i).findViewById(R.id.switchButton)).isChecked()){
                accessIds.put((String)list.getChildAt(i).getTag());
            }
        }

        H.log("selected",accessIds.toString());

        Intent intent=new Intent(this,UserBranchControlActivity.class)
                .putExtra(P.access,accessIds.toString());

        // The user's JSON is passed on only when one was given to this screen.
        if(user!=null) intent.putExtra(P.data,user.toString());

        // Request code 100 is matched in onActivityResult, which closes this screen once the later
        // steps succeed.
        openActivity(intent,100);
    }


    public void onUpdate(View view) {

        JSONArray accessIds=new JSONArray();

        for(int i=0;i<list.getChildCount();i++){
            if(((SwitchCompat)list.getChildAt(i).findViewById(R.id.switchButton)).isChecked()){
                accessIds.put((String)list.getChildAt(i).getTag());
            }
        }


        Json request=S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        // The edited user's own vendor_business_id is sent as access_vendor_business_id, alongside
        // the session's ids.
        request.addString("access_vendor_business_id",user.getString(P.vendor_business_id));
        // Only the checked keys are sent, so unchecked ones are simply absent from the request.
        request.addJSONArray("access_level",accessIds);

        Api.newApi(this,S.url_update_user_access)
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
            // Success returns RESULT_OK so the caller can react; a false status keeps the screen
            // open and shows the message.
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
        // Any other result, such as the user backing out of a later screen, leaves this screen
        // open for another choice.
        if(requestCode==100 && resultCode==RESULT_OK){
            setResult(RESULT_OK);
            onBackPressed();
        }
    }
}
