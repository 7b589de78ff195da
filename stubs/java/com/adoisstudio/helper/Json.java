// Stand-in for com.adoisstudio.helper.Json: the adoisstudio helper library is not served by any
// package registry, so this small replacement is written from how the app calls it.
package com.adoisstudio.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object (wraps org.json.JSONObject) whose getters never return null and convert leniently
 * between strings, numbers and booleans. toString() is the JSON text.
 */
public class Json {
    final JSONObject object;

    public Json() {
        object = new JSONObject();
    }

    public Json(String text) throws JSONException {
        object = new JSONObject(text);
    }

    Json(JSONObject object) {
        this.object = object;
    }

    public boolean has(String key) {
        return object.has(key);
    }

    /**
     * The value as text: "" when missing or null, a number's or boolean's own text otherwise.
     */
    public String getString(String key) {
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    public int getInt(String key) {
        return toInt(object.opt(key));
    }

    public double getDouble(String key) {
        return toDouble(object.opt(key));
    }

    /**
     * True for true, a non-zero number, "true" or a non-zero number's text.
     */
    public boolean getBoolean(String key) {
        return toBool(object.opt(key));
    }

    /**
     * The nested object (the same one, so changes to it show in this Json), or an empty Json.
     * An object stored as JSON text is parsed.
     */
    public Json getJson(String key) {
        Object value = object.opt(key);
        if (value instanceof JSONObject) return new Json((JSONObject) value);
        if (value instanceof String) {
            try {
                return new Json((String) value);
            } catch (JSONException ignored) {
            }
        }
        return new Json();
    }

    /**
     * The objects of the nested array (or of an array stored as JSON text); empty when missing.
     */
    public JsonList getJsonList(String key) {
        Object value = object.opt(key);
        if (value instanceof JSONArray) return new JsonList((JSONArray) value);
        if (value instanceof String) return new JsonList((String) value);
        return new JsonList();
    }

    public JSONArray getJsonArray(String key) {
        Object value = object.opt(key);
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof String) {
            try {
                return new JSONArray((String) value);
            } catch (JSONException ignored) {
            }
        }
        return new JSONArray();
    }

    public void addString(String key, String value) {
        put(key, value);
    }

    public void addInt(String key, int value) {
        put(key, value);
    }

    public void addBool(String key, boolean value) {
        put(key, value);
    }

    public void addJson(String key, Json value) {
        put(key, value == null ? null : value.object);
    }

    public void addJsonList(String key, JsonList value) {
        put(key, value == null ? null : value.toJSONArray());
    }

    public void addJSONArray(String key, JSONArray value) {
        put(key, value);
    }

    /**
     * Logs the whole object, indented.
     */
    public void exploreSelf() {
        try {
            H.log("Json", object.toString(2));
        } catch (JSONException e) {
            H.log("Json", object.toString());
        }
    }

    @Override
    public String toString() {
        return object.toString();
    }

    private void put(String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            H.log("Json", "cannot put " + key + ": " + e);
        }
    }

    static boolean toBool(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.equalsIgnoreCase("true") || toDouble(s) != 0;
        }
        return false;
    }

    static int toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return (int) toDouble(s);
            }
        }
        return 0;
    }

    static double toDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            try {
                double d = Double.parseDouble(((String) value).trim());
                return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
