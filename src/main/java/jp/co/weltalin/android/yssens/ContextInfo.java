package jp.co.weltalin.android.yssens;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The context of a click: the section, the link and the link's "_p" sequence number, plus its
 * position. Values go through the ULT key and value checks.
 */
class ContextInfo extends ParamMap {

    void putSecurityKeys(String sec, String slk, String p) {
        put(YSmartSensor.KEY_SECTION, sec);
        put(YSmartSensor.KEY_SECTION_LINK, slk);
        put(YSmartSensor.KEY_SECTION_LINK_PARAM, p);
    }

    /**
     * Reads the text that toJSON wrote. Empty text, as the buffer stores for a record without
     * context, gives null.
     */
    static ContextInfo fromJson(String jsonString) {
        // Null and empty text both give null.
        if (!SensorUtils.isNotEmpty(jsonString)) {
            return null;
        }
        ContextInfo info = new ContextInfo();
        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                info._put(key, json.get(key));
            }
        } catch (Exception e) {
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        }
        return info;
    }
}
