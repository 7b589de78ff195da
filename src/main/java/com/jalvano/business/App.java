/*
 * Application subclass that sets up process-wide state at start: it stores itself as a static
 * singleton, opens the shared Session store and reads the device's Android ID. It also exposes the
 * language choice and the login check, which other screens read from that session.
 */
package com.jalvano.business;

import android.app.Application;
import android.os.StrictMode;
import android.provider.Settings;

import com.adoisstudio.helper.Session;
import com.adoisstudio.helper.Static;
import com.jalvano.business.common.P;

import java.util.Locale;

public class App extends Application {

    private static App app;
    public static Session session;
    public static String device_id = "";
    private Locale myLocale;
    private boolean langArabic;

    public boolean isLangArabic() {
        return session.getBool(P.is_arabic);
    }

    public static App getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = this;
        Static.show_log = true;
        session = Session.newInstance(this);
        device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public void changeLanguage(boolean is_arabic) {
        session.addBool(P.is_arabic, is_arabic);
    }

    public String getLang() {
        if (isLangArabic()) {
            return "ar";
        } else {
            return "eng";
        }
    }

    /**
     * Logged in means the user_id in the stored user data is neither empty nor "0" (compared
     * ignoring case).
     */
    public static boolean isLoggedIn() {
        return !session.getJson(P.user_data).getString(P.user_id).isEmpty() &&
                !session.getJson(P.user_data).getString(P.user_id).equalsIgnoreCase("0");
    }
}
