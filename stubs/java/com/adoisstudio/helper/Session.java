// Stand-in for com.adoisstudio.helper.Session: the adoisstudio helper library is not served by any
// package registry, so this small replacement is written from how the app calls it.
package com.adoisstudio.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value storage that outlives the process, kept in SharedPreferences. Every value is stored as
 * text and read back leniently: a missing key gives "", false, 0 or an empty Json/JsonList.
 */
public class Session {
    private final SharedPreferences preferences;

    private Session(Context context) {
        Context app = context.getApplicationContext();
        preferences = (app != null ? app : context).getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static Session newInstance(Context context) {
        return new Session(context);
    }

    public void addString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void addBool(String key, boolean value) {
        addString(key, String.valueOf(value));
    }

    public void addInt(String key, int value) {
        addString(key, String.valueOf(value));
    }

    public void addJson(String key, Json value) {
        addString(key, value == null ? null : value.toString());
    }

    public void addJsonList(String key, JsonList value) {
        addString(key, value == null ? null : value.toString());
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public boolean getBool(String key) {
        return Json.toBool(getString(key));
    }

    public int getInt(String key) {
        return Json.toInt(getString(key));
    }

    public Json getJson(String key) {
        try {
            return new Json(getString(key));
        } catch (Exception e) {
            return new Json();
        }
    }

    public JsonList getJsonList(String key) {
        return new JsonList(getString(key));
    }
}
