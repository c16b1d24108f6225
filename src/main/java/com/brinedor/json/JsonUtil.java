/*
 * Null-tolerant wrappers over the org.json opt getters: a null object yields null, 0 or "", and a
 * missing key yields whatever the matching opt method returns.
 */
package com.brinedor.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
        return jsonObject == null ? null : jsonObject.optJSONArray(key);
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
        return jsonObject == null ? null : jsonObject.optJSONObject(key);
    }

    public static int getJSONInteger(JSONObject jsonObject, String key) {
        return jsonObject == null ? 0 : jsonObject.optInt(key);
    }

    public static String getJSONValue(JSONObject jsonObject, String key) {
        // A null object gives "", the same as optString returns for a missing key.
        return jsonObject == null ? "" : jsonObject.optString(key);
    }
}
