package jp.co.weltalin.android.yssens;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log record: its kind, the space id it is logged under, the time it was made (whole seconds
 * and the milliseconds within that second), and its page params, link modules and click context.
 */
class EventRecord {
    EventType kind;
    String eventId;
    String timeSeconds;
    String timeMillis;
    YSSensPageParams pageParams;
    LinkList links;
    ContextInfo contextInfo;

    void setup(EventType kind, long spaceId, YSSensPageParams pageParams, LinkList links,
            ContextInfo contextInfo) {
        // One reading of the clock, so the seconds and milliseconds agree.
        long now = System.currentTimeMillis();
        this.kind = kind;
        this.eventId = String.valueOf(spaceId);
        this.timeSeconds = String.valueOf(now / 1000);
        // For example, now = 12,345 gives "12" and "345".
        this.timeMillis = String.valueOf(now % 1000);
        this.pageParams = pageParams;
        this.links = links;
        this.contextInfo = contextInfo;
    }

    /**
     * The record as the log server reads it; the parts that are null are left out.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Stored in JSON by name, not by ordinal.
        json.put("type", kind.name());
        // setup must run first; with the fields unset, Long.valueOf and kind.name() throw.
        json.put(YSmartSensor.KEY_SPACEID, Long.valueOf(eventId));
        json.put("ts", Long.valueOf(timeSeconds));
        json.put("ms", Long.valueOf(timeMillis));
        if (pageParams != null) {
            json.put(YSmartSensor.KEY_PARAMS, pageParams.toJSONObject());
        }
        if (links != null) {
            json.put(YSmartSensor.KEY_LINKS, links.toJson());
        }
        if (contextInfo != null) {
            json.put("context", contextInfo.toJSONObject());
        }
        return json;
    }
}
