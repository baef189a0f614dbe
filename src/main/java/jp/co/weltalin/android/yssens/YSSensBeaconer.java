/*
 * Wraps a BeaconSender so that each tracking call (clicks, links coming into and going out of
 * view, page views, scrolls, starts, events and session resets) is forwarded to it, with any
 * Throwable caught and logged through SensorUtils.logException instead of reaching the caller.
 * Convenience overloads fill in defaults such as an empty pos, null contents or null keys, and
 * then hand off to one full overload. Instance calls all go through mBeaconer, which is set by a
 * constructor; if building it throws, the field stays null, and every later call's
 * NullPointerException is caught and only logged.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;

public class YSSensBeaconer
{
    /**
     * Null when the BeaconSender constructor threw, in which case each instance method only logs.
     */
    BeaconSender mBeaconer;

    @Deprecated
    public YSSensBeaconer() {
        // Passes a null context and an empty space id to the two-argument constructor.
        this(null, "");
    }

    @Deprecated
    public YSSensBeaconer(Context c, String spaceId) {
        try {
            mBeaconer = new BeaconSender(c, spaceId);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.YSSensBeaconer", t);
        }
    }

    public YSSensBeaconer(Context c, String sapId, String spaceId) {
        try {
            mBeaconer = new BeaconSender(c, sapId, spaceId);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.YSSensBeaconer", t);
        }
    }

    public static void doStartBeacon(Context c) {
        // Sends the start beacon with a null space id and null contents.
        doStartBeacon(c, null, null);
    }

    /**
     * Static form: it goes to BeaconSender.sendStart directly, so it works without a constructed
     * instance.
     */
    public static void doStartBeacon(Context c, String spaceId, HashMap contents) {
        try {
            BeaconSender.sendStart(c, spaceId, contents);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doStartBeacon", t);
        }
    }

    @Deprecated
    public void beaconer(final YSSensMap params) {
        try {
            mBeaconer.setConfig(params);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.beaconer", t);
        }
    }

    public void doClickBeacon(final String pageName, final String sec, final String slk) {
        // An empty pos is passed on and contents are left null.
        doClickBeacon(pageName, sec, slk, "");
    }

    public void doClickBeacon(final String pageName, final String sec, final String slk, final String pos) {
        // Contents default to null.
        doClickBeacon(pageName, sec, slk, pos, null);
    }

    public void doClickBeacon(final String pageName, final String sec, final String slk, final String pos, final HashMap contents) {
        try {
            mBeaconer.trackClick(pageName, sec, slk, pos, contents);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doClickBeacon", t);
        }
    }

    public void doEventBeacon(String eventName, HashMap<String, Object> params) {
        try {
            mBeaconer.trackEvent(eventName, params);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doEventBeacon", t);
        }
    }

    public void doInViewBeacon(final String sec, final String slk) {
        doInViewBeacon(sec, slk, "");
    }

    public void doInViewBeacon(final String sec, final String slk, final String pos) {
        // A single link is built as a map with keys "sec", "slk" and "pos" and wrapped in a
        // one-element list, so single and batch in-view calls share addLinks.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sec", sec);
        params.put("slk", slk);
        params.put("pos", pos);
        ArrayList<HashMap<String, Object>> links = new ArrayList<HashMap<String, Object>>();
        links.add(params);
        doInViewsBeacon(links);
    }

    public void doInViewsBeacon(final ArrayList<HashMap<String, Object>> links) {
        try {
            // Links reported as in view are passed to the sender's addLinks; doOutViewsBeacon
            // passes the same shape of list to removeLinks.
            mBeaconer.addLinks(links);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doInViewsBeacon", t);
        }
    }

    public void doOutViewBeacon(final String sec, final String slk) {
        doOutViewBeacon(sec, slk, "");
    }

    public void doOutViewBeacon(final String sec, final String slk, final String pos) {
        // Same map shape as the in-view case, so a link reported in and then out uses matching
        // keys.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sec", sec);
        params.put("slk", slk);
        params.put("pos", pos);
        ArrayList<HashMap<String, Object>> links = new ArrayList<HashMap<String, Object>>();
        links.add(params);
        doOutViewsBeacon(links);
    }

    public void doOutViewsBeacon(final ArrayList<HashMap<String, Object>> links) {
        try {
            mBeaconer.removeLinks(links);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doOutViewsBeacon", t);
        }
    }

    public void doPageInBeacon() {
        try {
            // Pairs with doPageOutBeacon, which calls endTracking on the same sender.
            mBeaconer.recordViewStart();
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doPageInBeacon", t);
        }
    }

    public void doPageOutBeacon() {
        try {
            mBeaconer.endTracking();
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doPageOutBeacon", t);
        }
    }

    public void doScrollBeacon(final Point point) {
        // Null key and type mean the scroll is sent with no page key value.
        doScrollBeaconWithPageKeyValue(point, null, null);
    }

    public void doScrollBeaconWithPageKeyValue(final Point point, final String key, final String type) {
        try {
            mBeaconer.sendScroll(point, key, type);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doScrollBeaconWithPageKeyValue", t);
        }
    }

    public void doScrollBeaconWithSec(final Point point, final String sec) {
        // The section name is sent under the key "ltarget".
        doScrollBeaconWithPageKeyValue(point, "ltarget", sec);
    }

    public void doScrollBeaconWithStreamId(final Point point, final String streamId) {
        // The stream id is sent under the key "streamid".
        doScrollBeaconWithPageKeyValue(point, "streamid", streamId);
    }

    public void doStartBeacon() {
        doStartBeacon(null, null);
    }

    /**
     * Unlike the static form, this calls trackStart on this instance's sender.
     */
    public void doStartBeacon(String spaceId, HashMap contents) {
        try {
            mBeaconer.trackStart(spaceId, contents);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doStartBeacon", t);
        }
    }

    @Deprecated
    public void doViewBeacon(final String pageName) {
        try {
            // Each doViewBeacon overload reaches a different sender method: endPageView,
            // trackView, trackViewWithKeys, trackViewWithParams or trackViewWithMap, depending on
            // the argument types.
            mBeaconer.endPageView(pageName);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doViewBeacon", t);
        }
    }

    public void doViewBeacon(final String pageName, final YSSensList links) {
        try {
            mBeaconer.trackView(pageName, links);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doViewBeacon", t);
        }
    }

    public void doViewBeacon(final String pageName, final YSSensList links, final HashMap params) {
        try {
            mBeaconer.trackViewWithKeys(pageName, links, params);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doViewBeacon", t);
        }
    }

    @Deprecated
    public void doViewBeacon(final String pageName, final YSSensList links, final YSSensPageParams params) {
        try {
            mBeaconer.trackViewWithParams(pageName, links, params);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doViewBeacon", t);
        }
    }

    public void doViewBeacon(final String pageName, final YSSensMap params) {
        try {
            mBeaconer.trackViewWithMap(pageName, params);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.doViewBeacon", t);
        }
    }

    public void resetSession() {
        try {
            // The sender's reset is invoked; any failure is logged and not rethrown.
            mBeaconer.reset();
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.resetSession", t);
        }
    }

    @Deprecated
    public void setPublishListener(YSSensPublishListener publishListener) {
        try {
            mBeaconer.setPublishListener(publishListener);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBeaconer.setPublishListener", t);
        }
    }
}
