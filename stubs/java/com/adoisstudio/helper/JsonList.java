// Stand-in for com.adoisstudio.helper.JsonList: the adoisstudio helper library is not served by
// any package registry, so this small replacement is written from how the app calls it.
package com.adoisstudio.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list of Json objects, read from and written as a JSON array. Array items that are not objects
 * are left out.
 */
public class JsonList extends ArrayList<Json> {

    public JsonList() {
    }

    /**
     * Parses JSON array text; text that is not an array gives an empty list.
     */
    public JsonList(String text) {
        if (text == null || text.trim().isEmpty()) return;
        try {
            addAll(new JsonList(new JSONArray(text)));
        } catch (JSONException e) {
            H.log("JsonList", "not a JSON array: " + text);
        }
    }

    JsonList(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (item instanceof JSONObject) add(new Json((JSONObject) item));
        }
    }

    public JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        for (Json json : this) array.put(json == null ? JSONObject.NULL : json.object);
        return array;
    }

    @Override
    public String toString() {
        return toJSONArray().toString();
    }
}
