// Stand-in for trinea android-common's JSONUtils (the library is not served): null-safe JSON getters with defaults.
package cn.trinea.android.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

    public static int getInt(JSONObject jsonObject, String key, int defaultValue) {
        return jsonObject == null ? defaultValue : jsonObject.optInt(key, defaultValue);
    }

    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        Object value = jsonObject == null ? null : jsonObject.opt(key);
        // A JSON null gives defaultValue here; trinea's returns the text "null".
        return value == null || value == JSONObject.NULL ? defaultValue : value.toString();
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String key, JSONObject defaultValue) {
        JSONObject value = jsonObject == null ? null : jsonObject.optJSONObject(key);
        return value == null ? defaultValue : value;
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String key, JSONArray defaultValue) {
        JSONArray value = jsonObject == null ? null : jsonObject.optJSONArray(key);
        return value == null ? defaultValue : value;
    }

    public static JSONObject getJsonArrayItem(JSONArray jsonArray, int index) {
        return jsonArray == null ? null : jsonArray.optJSONObject(index);
    }
}
