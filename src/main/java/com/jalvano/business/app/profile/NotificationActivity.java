/*
 * Shows a notification screen. Its payload arrives as a JSON string in the intent extra keyed by
 * P.data, is parsed into notification, and is logged. Any exception while parsing or logging
 * closes the screen right away instead of crashing it. Both back paths finish with the same
 * transition.
 */
package com.jalvano.business.app.profile;

import android.os.Bundle;
import android.view.View;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;

public class NotificationActivity extends MyBaseActivity {
    private Json notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        try {
            notification = new Json(getIntent().getStringExtra(P.data));
            H.log(getLocalClassName(), notification.toString());
        } catch (Exception e) {
            finish();
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. The activity finishes directly, so the back key and
        // the back button behave the same.
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }
}
