/*
 * Hosts a BillsFragment in BILLS_ALL mode with itself as the back listener. Both the fragment's
 * back button and the system Back key end here, closing the screen with the shared animation.
 */
package com.jalvano.business.app.home;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;

public class AllBillsActivity extends MyBaseActivity implements BillsFragment.OnBillListListener {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_bills);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, BillsFragment.newInstance(BillsFragment.BILLS_ALL, this))
                .commit();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Set right after finish so the animation applies to this closing transition.
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }
}
