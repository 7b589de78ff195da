/*
 * Shows one switch that mirrors the stored fingerprint preference. onCreate reads the preference
 * from App.session, and each toggle writes the new state back and then re-reads it, so the switch
 * always shows what was stored.
 */
package com.jalvano.business.app.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class FingerPrintActivity extends MyBaseActivity implements CompoundButton.OnCheckedChangeListener {


    private SwitchCompat touchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate and setContentView, so it acts on the window before any
        // layout is inflated.
        S.updateRTL(getWindow());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fingerprint_id);


        touchId = findViewById(R.id.touchId);
        // The listener is attached before setChecked. If the stored value differs from the layout
        // default, this first setChecked fires onCheckedChanged, which writes the same value back.
        touchId.setOnCheckedChangeListener(this);
        touchId.setChecked(App.session.getBool(P.fingerprint_enable));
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

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        App.session.addBool(P.fingerprint_enable, isChecked);
        // Re-reading from the session keeps the switch in step with the stored value. Setting the
        // same checked state does not notify listeners again, so this does not loop.
        touchId.setChecked(App.session.getBool(P.fingerprint_enable));
    }
}
