/*
 * Builds page params from a JSON object string by copying each top-level key and value through
 * ParamMap's _put. Empty input gives empty params, and a parse error is logged instead of thrown,
 * which also leaves the params empty.
 */
package jp.co.weltalin.android.yssens;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * ページのパラメータを保持するクラス。
 */
public class YSSensPageParams extends ParamMap
{

    static YSSensPageParams fromJSON(String jsonString) {
        YSSensPageParams params = new YSSensPageParams();
        try {
            if (SensorUtils.isNotEmpty(jsonString)) {
                JSONObject json = new JSONObject(jsonString);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Nested values are stored as the org.json objects that JSONObject.get
                    // returns.
                    params._put(key, json.get(key));
                }
            }
        } catch (Exception e) {
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        }
        return params;
    }

} // class YSSensPageParams
