package com.jalvano.business.auth;

import android.content.Intent;

import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;
import java.util.UUID;

import static com.jalvano.business.AppTestCase.call;

/**
 * Steps the auth tests share: new emails and phone numbers and a sign-up on the server.
 */
class AuthSteps {

    static String newEmail() {
        return UUID.randomUUID().toString().substring(0, 8) + "@shop.test";
    }

    static String newPhone() {
        return "9" + (1000000 + new Random().nextInt(8999999));
    }

    /** A new sign-up on the server and the OTP screen as SignUpAgreementActivity opens it. */
    static Intent signedUp(String phone, boolean addAccount) throws Exception {
        JSONObject answer = call(S.url_sign_up, new JSONObject().put("token", S.token).put("first_name", "Sara")
                .put("last_name", "Ali").put("email", newEmail()).put("personal_number", phone)
                .put("password", "shop2024").put("business_name", "Sara's Shop"));
        return new Intent(RuntimeEnvironment.getApplication(), VerifyOTPActivity.class)
                .putExtra(P.from_add_account, addAccount)
                .putExtra(P.token, answer.getString(P.token)).putExtra(P.from_signup, true)
                .putExtra(P.vendor_business_id, answer.getJSONObject(P.data).getString(P.vendor_business_id))
                .putExtra(P.phone, phone).putExtra(P.user_name, "Sara");
    }
}
