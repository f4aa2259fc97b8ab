/*
 * Null-tolerant readers for org.json objects that fall back to 0 or an empty string.
 */
package com.app.devlib.util;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * 取int值；对象为空、key不存在或值为null时返回0
     */
    public static int validIntIsNull(JSONObject obj, String key) {
        // isNull is true both for an absent key and for JSON null, so one check covers both cases.
        return obj == null || obj.isNull(key) ? 0 : obj.optInt(key);
    }

    /**
     * 取String值；对象为空、key不存在或值为null时返回""
     */
    public static String validStringIsNull(JSONObject obj, String key) {
        return obj == null || obj.isNull(key) ? "" : obj.optString(key);
    }
}
