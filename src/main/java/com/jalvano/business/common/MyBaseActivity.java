/*
 * Base activity that gives every subclass the in-app language choice by rebuilding its context
 * with an Arabic or English locale. It also wraps start and finish calls so each one plays the
 * same enter and exit animation.
 */
package com.jalvano.business.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvano.business.App;
import com.jalvano.business.R;

import java.util.Locale;

public class MyBaseActivity extends AppCompatActivity {

    private static final String LANGUAGE_CODE_ENGLISH = "en";
    private static final String LANGUAGE_CODE_ARABIC = "ar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so it acts on the window before the base class finishes
        // creating the activity.
        S.updateRTL(getWindow());
        super.onCreate(savedInstanceState);
    }

    public void openActivity(Intent intent) {
        startActivity(intent);
        this.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void openActivity(Intent intent, int code) {
        startActivityForResult(intent, code);
        this.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void finishActivity() {
        finish();
        this.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so any resources loaded later already use the
        // chosen locale.
        super.attachBaseContext(getLanguageAwareContext(newBase));
    }

    private static Context getLanguageAwareContext(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale = new Locale(getLanguageCode());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    private static String getLanguageCode() {
        // The flag is read from App on each attach, so a change reaches only activities created
        // afterwards; running ones keep their locale until they are recreated.
        return App.getInstance().isLangArabic() ? LANGUAGE_CODE_ARABIC : LANGUAGE_CODE_ENGLISH;
    }

}
