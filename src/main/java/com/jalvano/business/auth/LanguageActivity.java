/*
 * Records the chosen language through App, passing true for Arabic and false for English. It then
 * opens SliderActivity and finishes, so Back does not return to the choice.
 */
package com.jalvano.business.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;

public class LanguageActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language);
    }

    public void onEnglish(View v) {
        App.getInstance().changeLanguage(false);
        startActivity(new Intent(this, SliderActivity.class));
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        // Finishing removes the language screen from the back stack after the slider opens.
        finish();
    }

    public void onArabic(View v) {
        App.getInstance().changeLanguage(true);
        startActivity(new Intent(this, SliderActivity.class));
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        finish();
    }

}
