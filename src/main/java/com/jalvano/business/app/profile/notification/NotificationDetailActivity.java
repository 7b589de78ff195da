/*
 * Shows one notification passed in as a JSON string extra and reports it to the server as seen.
 * The list screen sends the row's JSON under P.data; title, date and description are bound from
 * it, then a seen request goes out with the session's vendor_business_id and the row's
 * notification_user_id.
 */
package com.jalvano.business.app.profile.notification;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONException;

public class NotificationDetailActivity extends MyBaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        Json notification=null;
        try {
            // If the extra cannot be parsed, the screen closes at once, so the binding below never
            // runs with a null notification.
            notification=new Json(getIntent().getStringExtra(P.data));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        ((TextView)findViewById(R.id.title)).setText(notification.getString(P.title));
        ((TextView)findViewById(R.id.date)).setText(notification.getString(P.created_date));
        ((TextView)findViewById(R.id.description)).setText(notification.getString(P.description));


        Json request=S.getRequest();
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        request.addString("notification_user_id",notification.getString("notification_user_id"));
        // No success or error listener is attached, so the outcome of the seen request is not
        // checked here.
        Api.newApi(this,S.url_notification_seen)
                .addJson(request)
                .run("notifications seen");

    }

    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_enter,R.anim.anim_exit);
    }
}
