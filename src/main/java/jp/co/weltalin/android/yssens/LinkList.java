package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The link modules of a view log (each one a JsonParams from LinkModuleCreator), or the links of
 * one module.
 */
class LinkList extends ArrayList<Object> {

    /**
     * ParamMap items are written through toJSONObject; anything else, such as the JSON objects
     * that fromJson reads back, is put into the array as it is.
     */
    JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (Object item : this) {
            array.put(item instanceof ParamMap ? ((ParamMap) item).toJSONObject() : item);
        }
        return array;
    }

    /**
     * Reads the text that toJson wrote; the modules come back as JSON objects, which give the same
     * JSON again. Empty text, as the buffer stores for a record without links, gives null.
     */
    static LinkList fromJson(String jsonString) {
        if (!SensorUtils.isNotEmpty(jsonString)) {
            return null;
        }
        LinkList list = new LinkList();
        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.get(i));
            }
        } catch (Exception e) {
            // Malformed text is logged, not thrown. The list then holds whatever items were read
            // before the failure, which may be none.
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        }
        return list;
    }
}
