/*
 * Checks where the launch path leads. Without a saved login the splash opens language choice and
 * then the four-slide onboarding, checked in English and in Arabic; with one it opens Home, or the
 * fingerprint check when that is enabled. The splash helper starts SplashActivity from the
 * launcher intent and moves the main looper's clock past its wait to capture the intent it opens.
 * Each test starts the following screen from that captured intent.
 */
package com.jalvano.business.auth;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.SplashActivity;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.biometric.FingerPrintAuthActivity;
import com.jalvano.business.common.P;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: splash, language, onboarding slider; and a start with a saved login.
 */
public class StartTest extends AppTestCase {

    /** The splash as Android starts it, after its 2 s wait: the screen it opens. */
    private static Intent splash() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = start(SplashActivity.class, launch);
        // Nothing opens at once; the next screen appears only when the looper's clock passes the
        // splash delay.
        assertNull(next(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next(splash);
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstStartChoosesLanguageAndShowsSlides() {
        // The same flow runs for English and then Arabic, each pass from a new splash.
        for (boolean arabic : new boolean[]{false, true}) {
            Intent language = splash();
            assertEquals(LanguageActivity.class.getName(), className(language));
            LanguageActivity choose = start(LanguageActivity.class, language);
            click(choose, arabic ? R.id.btnArabic : R.id.btnEnglish);
            // The click stores the choice app-wide and closes the language screen.
            assertEquals(arabic, App.getInstance().isLangArabic());
            assertTrue(choose.isFinishing());

            Intent slides = next(choose);
            assertEquals(SliderActivity.class.getName(), className(slides));
            SliderActivity slider = start(SliderActivity.class, slides);
            View screen = slider.getWindow().getDecorView();
            // The chosen language sets the layout direction: right to left for Arabic, left to
            // right for English.
            assertEquals(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR, screen.getLayoutDirection());
            // The first slide is shown, in the chosen language, and its dot is lit.
            String text = screenText(screen);
            for (String words : arabic ? new String[]{"مرحباً بك في جالفانو للأعمال", "إنشاء حساب", "تسجيل الدخول"}
                    : new String[]{"Welcome to Jalvano Business", "Sign up", "Log in"})
                assertTrue(text, text.contains(words));
            // Four slides with four dots; only dot 0 uses the selected drawable, compared by the
            // resource id each background was built from.
            assertEquals(4, ((ViewPager) slider.findViewById(R.id.pager)).getAdapter().getCount());
            int[] dots = {R.id.dot0, R.id.dot1, R.id.dot2, R.id.dot3};
            for (int i = 0; i < 4; i++)
                assertEquals(i == 0 ? R.drawable.slide_dot_selected : R.drawable.slide_dot,
                        shadowOf(slider.findViewById(dots[i]).getBackground()).getCreatedFromResId());

            click(slider, R.id.btnSignUp);
            assertEquals(SignUpActivity.class.getName(), className(next(slider)));
            click(slider, R.id.btnLogin);
            assertEquals(LoginActivity.class.getName(), className(next(slider)));
        }
    }

    /** A slider the system recreates (rotation) still shows each slide's own title. */
    @Test
    public void recreatedSlidesKeepTheirContent() {
        // setup runs create, start and resume; recreate then rebuilds the activity from saved
        // state, as a configuration change does.
        ActivityController<SliderActivity> slider = Robolectric.buildActivity(SliderActivity.class).setup();
        slider.recreate();
        String text = screenText(slider.get().getWindow().getDecorView());
        assertTrue(text, text.contains(slider.get().getString(R.string.slide1_title)));
    }

    @Test
    public void savedLoginOpensHomeOrTheFingerprintCheck() throws Exception {
        // Only the saved login matters here; the returned account is not used.
        signedUpAccount();
        Intent home = splash();
        assertEquals(HomeActivity.class.getName(), className(home));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With the fingerprint flag on, the same splash route goes to the fingerprint check
        // instead of Home.
        App.session.addBool(P.fingerprint_enable, true);
        Intent check = splash();
        assertEquals(FingerPrintAuthActivity.class.getName(), className(check));
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Hardware and one enrolled print are set before the check screen starts, so it finds a
        // sensor to authenticate with.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Activity finger = start(FingerPrintAuthActivity.class, check);
        // A successful match routes to Home.
        sensor.authenticationSucceeds();
        assertEquals(HomeActivity.class.getName(), className(next(finger)));
    }
}
