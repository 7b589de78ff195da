package com.jalvano.business.profile;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.profile.EditDetailActivity;
import com.jalvano.business.app.profile.ProfileActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the profile tests share: the profile screen with its sections loaded, following a screen
 * to the next one, an editor's field rows and the values the server keeps.
 */
abstract class ProfileTestCase extends AppTestCase {

    /** The profile screen, once the server's sections are in the session. */
    static ProfileActivity profile() {
        ProfileActivity profile = start(ProfileActivity.class);
        waitUntil(() -> profile.findViewById(R.id.rowContact).getVisibility() == View.VISIBLE);
        return profile;
    }


    /** The editor's row of the field with this key_name. */
    static View field(EditDetailActivity edit, String key) {
        for (int id : new int[]{R.id.list, R.id.list1}) {
            ViewGroup list = edit.findViewById(id);
            for (int i = 0; i < list.getChildCount(); i++)
                if (((Json) list.getChildAt(i).getTag()).getString(P.key_name).equals(key))
                    return list.getChildAt(i);
        }
        throw new AssertionError("no field " + key);
    }

    /** The message of the message box on screen. */
    static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses a button of the latest message box. */
    static void answer(boolean yes) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's profile answer for the session's account. */
    static JSONObject serverProfile() throws Exception {
        return call(S.url_profile, new JSONObject().put(P.token, App.session.getString(P.token))).getJSONObject(P.data);
    }

    /** The value the server keeps for a field of a section (a toggle's child included). */
    static String serverValue(String section, String key) throws Exception {
        JSONArray fields = serverProfile().getJSONObject(section).getJSONArray(P.field);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            if (f.getString(P.key_name).equals(key)) return f.getString(P.value);
            JSONObject child = f.optJSONObject(P.child_elements);
            if (child != null && child.getString(P.key_name).equals(key)) return child.getString(P.value);
        }
        throw new AssertionError("no field " + key);
    }

    /** The value the session's copy of a section holds for a field. */
    static String sessionValue(String sessionKey, String key) {
        for (Json f : App.session.getJson(sessionKey).getJsonList(P.field))
            if (f.getString(P.key_name).equals(key)) return f.getString(P.value);
        throw new AssertionError("no field " + key);
    }
}
