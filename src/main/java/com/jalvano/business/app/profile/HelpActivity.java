/*
 * Fetches support contact details from the server when the screen opens, and lets the user reach
 * support by email, WhatsApp or phone. The request's loading state drives loadingDialog through
 * onLoading. Its response arrives in onResult, which fills the three contact fields and the
 * message text. The contact buttons read those fields, so a tap before a successful response uses
 * empty values.
 */
package com.jalvano.business.app.profile;

import android.content.Intent;
import android.net.Uri;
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

public class HelpActivity extends MyBaseActivity implements Api.OnLoadingListener, Api.OnResultListener {


    /**
     * These are empty defaults. Only an onResult whose status is true replaces them.
     */
    private String email = "", phone = "", whatsapp = "";
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        loadingDialog = new LoadingDialog(this, false);

        // The current app language goes in the lang query parameter, and the body is an empty
        // Json. This activity receives both the loading callbacks and the result.
        Api.newApi(this, S.url_contact_detail + "?lang=" + App.getInstance().getLang())
                .addJson(new Json())
                .onHeaderRequest(S.getHeaders())
                .onLoading(this)
                .onResult(this)
                .run("contact detail")
        ;

    }

    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void onHelp(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Help");
        intent.putExtra(Intent.EXTRA_TEXT, "Write your issue / request:");
        // startActivity is called only when some installed app can handle the mailto intent.
        // Otherwise a message is shown, so the call never throws for lack of a handler.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, "Send email..."));
        } else {
            H.showMessage(this, getString(R.string.no_app_for_this));
        }
    }


    public void onShare(View view) {

    }

    public void onWhatsapp(View view) {
        try {
            // The whatsapp value is parsed as a URI exactly as the server sent it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(whatsapp)));
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        } catch (Exception ignored) {
        }
    }

    public void onCallCenter(View view) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }


    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onResult(Json result) {
        // A null result is reported as a network error. A false status returns silently, so the
        // fields keep their earlier values.
        if (result == null) {
            H.showMessage(this, getString(R.string.errNetwork));
            return;
        }

        if (!result.getBoolean(P.status)) {
            return;
        }
        email = result.getString(P.email);
        whatsapp = result.getString("whatsapp");
        phone = result.getString("callcenter");

        ((TextView) findViewById(R.id.message)).setText(result.getString(P.message));

    }
}
