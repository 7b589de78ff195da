/*
 * Tests the profile's settings screens, opened through ProfileActivity handlers called with a null
 * view, and then the screens that read those settings back. Invoice defaults are checked in
 * SendBillActivity, CreateWebLinkActivity and PrintPreviewActivity, and the fingerprint switch is
 * checked through SplashActivity's choice of next screen. Help and terms are compared with server
 * answers fetched directly through call().
 */
package com.jalvano.business.profile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.SplashActivity;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.home.bills.PrintPreviewActivity;
import com.jalvano.business.app.home.weblinks.CreateWebLinkActivity;
import com.jalvano.business.app.profile.FingerPrintActivity;
import com.jalvano.business.app.profile.HelpActivity;
import com.jalvano.business.app.profile.InvoiceSettingsActivity;
import com.jalvano.business.app.profile.ProfileActivity;
import com.jalvano.business.app.profile.TNCActivity;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.biometric.FingerPrintAuthActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile's settings: invoice defaults, fingerprint login, help and the terms.
 */
public class ProfileSettingsTest extends ProfileTestCase {

    /**
     * These settings, saved once, must appear as defaults in the send-bill, web-link and print
     * screens.
     */
    @Test
    public void invoiceSettingsAreReadBySendBillWebLinksAndPrint() throws Exception {
        signedUpAccount();
        ProfileActivity profile = start(ProfileActivity.class);
        profile.onInvoiceSettings(null);
        InvoiceSettingsActivity settings = startNext(profile, InvoiceSettingsActivity.class);
        click(settings, R.id.isArabic);
        click(settings, R.id.canExpire);
        ((Spinner) settings.findViewById(R.id.spinnerDays)).setSelection(6);
        click(settings, R.id.radioVendor);
        click(settings, R.id.radioEnglish);
        settings.onSave(null);
        assertTrue(settings.isFinishing());

        // A send-bill screen opened afterwards starts with Arabic and vendor ticked. Spinner
        // position 6 gives an expiry date 7 days ahead, which the selectedDate tag starts with.
        SendBillActivity bill = start(SendBillActivity.class);
        assertTrue(((CompoundButton) bill.findViewById(R.id.isArabic)).isChecked());
        assertTrue(((CompoundButton) bill.findViewById(R.id.radioVendor)).isChecked());
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DATE, 7);
        assertTrue(((String) bill.findViewById(R.id.selectedDate).getTag()).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(week.getTime())));

        CreateWebLinkActivity link = start(CreateWebLinkActivity.class);
        assertTrue(((CompoundButton) link.findViewById(R.id.isArabic)).isChecked());
        assertTrue(((CompoundButton) link.findViewById(R.id.radioVendor)).isChecked());

        // The intent asks for "ar", yet the loaded URL carries lang=eng, the language saved above.
        PrintPreviewActivity print = start(PrintPreviewActivity.class, new Intent(RuntimeEnvironment.getApplication(), PrintPreviewActivity.class)
                .putExtra(P.payment_id, "1").putExtra(P.invoice_lang, "ar"));
        assertTrue(shadowOf((WebView) print.findViewById(R.id.webView)).getLastLoadedUrl().contains("lang=eng"));
    }

    @Test
    public void fingerprintSettingIsHonouredBySplash() throws Exception {
        // The touchId switch sets P.fingerprint_enable, and splash then goes to fingerprint
        // authentication; switching it off sends splash straight to Home.
        signedUpAccount();
        ProfileActivity profile = start(ProfileActivity.class);
        profile.onFingerprint(null);
        FingerPrintActivity fingerprint = startNext(profile, FingerPrintActivity.class);
        click(fingerprint, R.id.touchId);
        assertTrue(App.session.getBool(P.fingerprint_enable));
        assertEquals(FingerPrintAuthActivity.class.getName(), afterSplash());

        fingerprint = start(FingerPrintActivity.class);
        assertTrue(((CompoundButton) fingerprint.findViewById(R.id.touchId)).isChecked());
        click(fingerprint, R.id.touchId);
        assertFalse(App.session.getBool(P.fingerprint_enable));
        assertEquals(HomeActivity.class.getName(), afterSplash());
    }

    /**
     * Idles the main looper for 3 seconds so splash's delayed start runs, then returns the class
     * it started.
     */
    private static String afterSplash() {
        SplashActivity splash = start(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(splash).getComponent().getClassName();
    }

    @Test
    public void helpShowsTheServersContactsAndReachesThem() throws Exception {
        signedUpAccount();
        // The contacts are fetched directly in English so the expected values match what the help
        // screen shows.
        JSONObject contacts = call(S.url_contact_detail + "?lang=eng", new JSONObject());
        ProfileActivity profile = start(ProfileActivity.class);
        profile.onHelp(null);
        HelpActivity help = startNext(profile, HelpActivity.class);
        waitUntil(() -> text(help, R.id.message).equals(contacts.optString(P.message)));

        // A mail app on the device.
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        // A mail app registered for SENDTO mailto gives the help screen something to resolve. The
        // started intent carries the mailto intent in EXTRA_INTENT, and that intent holds the
        // server's address.
        shadowOf(help.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(help.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        help.onHelp(null);
        Intent email = next(help).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(contacts.getString(P.email), email.getData().getSchemeSpecificPart());
        // The WhatsApp intent's data is the server's whatsapp value unchanged, and the call-centre
        // button dials the server's callcenter number.
        help.onWhatsapp(null);
        assertEquals(contacts.getString("whatsapp"), next(help).getData().toString());
        help.onCallCenter(null);
        Intent dial = next(help);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(contacts.getString("callcenter"), dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void termsShowTheServersTextForThisBusiness() throws Exception {
        // The terms text must include the business's vendor name followed by " (the vendor)".
        String business = signedUpAccount().getJson(P.data).getString(P.vendor_name);
        ProfileActivity profile = start(ProfileActivity.class);
        profile.onTerms(null);
        TNCActivity terms = startNext(profile, TNCActivity.class);
        waitUntil(() -> text(terms, R.id.description).contains("Terms and conditions"));
        assertTrue(text(terms, R.id.description).contains(business + " (the vendor)"));
    }
}
