/*
 * Fetches the business vendor terms text from the tnc/get-tnc-data endpoint on creation and shows
 * it, converted from HTML, in the description view, with a loading dialog shown while the request
 * runs.
 */
package com.jalvano.business.app.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class TNCActivity extends MyBaseActivity implements Api.OnLoadingListener, Api.OnResultListener {

    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        S.updateRTL(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnc);

        loadingDialog = new LoadingDialog(this, true);
        // The base request from S gets the handle plus the current user and business ids from the
        // session.
        Json data = S.getRequest();
        data.addString("handle", "business-vendor-tnc");
        data.addString(P.user_id, App.session.getString(P.user_id));
        data.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));

        Api.newApi(this, S.url + "tnc/get-tnc-data")
                .addJson(data)
                .onLoading(this)
                .onResult(this)
                .run("tnc");

    }

    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    public void onBackPressed() {
        // Unlike onBack, this goes through the default back handling before applying the
        // animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onResult(Json response) {
        // A null response shows the network error message and leaves the description untouched.
        if (response == null) {
            H.showMessage(this, getString(R.string.errNetwork));
            return;
        }

        ((TextView) findViewById(R.id.description))
                .setText(
                        H.convertHtml(
                                response.getString(P.description)
                        )
                );
    }
}
