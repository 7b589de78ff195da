/*
 * Fetches the terms text once in onCreate and shows it as HTML in the description view. Back
 * closes with no result. Accept sets RESULT_OK first and then closes.
 */
package com.jalvano.business.auth;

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

/**
 * Terms shown during sign-up. Accept returns RESULT_OK, which ticks the terms box on SignUpActivity.
 */
public class TACActivity extends MyBaseActivity implements Api.OnLoadingListener, Api.OnResultListener {

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tac);

        loadingDialog = new LoadingDialog(this, true);
        // Same request as app/profile/TNCActivity; before login the ids are empty.
        Json request = S.getRequest();
        request.addString("handle", "business-vendor-tnc");
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));

        Api.newApi(this, S.url + "tnc/get-tnc-data")
                .addJson(request)
                .onLoading(this)
                .onResult(this)
                .run("tac");
    }

    public void onBack(View view) {
        finishActivity();
    }

    public void onAccept(View view) {
        // The result is set before closing so that the caller receives it in onActivityResult.
        setResult(RESULT_OK);
        finishActivity();
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onResult(Json response) {
        // A null response counts as a failed request: a network message is shown and the
        // description stays as it was.
        if (response == null) {
            H.showMessage(this, getString(R.string.errNetwork));
            return;
        }

        ((TextView) findViewById(R.id.description)).setText(H.convertHtml(response.getString(P.description)));
    }
}
