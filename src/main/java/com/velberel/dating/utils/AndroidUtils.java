/*
 * Thin wrappers over the org.json opt methods that first handle a null object.
 */
package com.velberel.dating.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON getters that never throw; a null object gives the default. */
public class AndroidUtils {

    /** Null when obj is null or the value is absent, null or not an object. */
    public static JSONObject getJsonObject(JSONObject obj, String key) {
        return obj == null ? null : obj.optJSONObject(key);
    }

    public static String getJsonString(JSONObject obj, String key, String def) {
        // isNull is true both for an absent key and for JSON null, so both give def. Other values
        // are converted, so 5 gives "5".
        if (obj == null || obj.isNull(key)) {
            return def;
        }
        return obj.optString(key, def);
    }

    public static int getJsonInt(JSONObject obj, String key, int def) {
        // optInt also converts numeric strings, so "12" gives 12; anything unparseable gives def.
        return obj == null ? def : obj.optInt(key, def);
    }

    public static long getJsonLong(JSONObject obj, String key, long def) {
        return obj == null ? def : obj.optLong(key, def);
    }

    /** An empty array when absent. */
    public static JSONArray getJsonArray(JSONObject obj, String key) {
        JSONArray array = obj == null ? null : obj.optJSONArray(key);
        // A newly created empty array is not attached to obj.
        return array != null ? array : new JSONArray();
    }
}
