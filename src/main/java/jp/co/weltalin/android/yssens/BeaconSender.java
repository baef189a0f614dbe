/*
 * Collects analytics beacons for an app and hands them to the shared YSmartSensor instance: page
 * views with module link lists, clicks, named events, app start, scroll positions and link view
 * times. Each sender keeps its own session id (A_sid), which is added to every beacon it sends,
 * and a space id; when the space id is below 1, nothing is sent. Scroll and view-time entries are
 * buffered as strings of up to 300 characters and sent when a buffer would overflow or when
 * endTracking runs. endTracking closes the open links, flushes both buffers and schedules a sensor
 * flush half a second later.
 */
package jp.co.weltalin.android.yssens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.conn.util.InetAddressUtils;

@SuppressWarnings("deprecation")
class BeaconSender {

    @SuppressLint("unused")
    private YSSensPublishListener publishListener = null;

    /**
     * Maps a scroll key built by makeScrollKey to the scroll entries recorded for it, joined into
     * one string. sendScroll appends to it and flushScrollPositions drains it.
     */
    private HashMap scrollPositions = new HashMap();

    /**
     * Maps a sec name to the list of link triples seen under it. A triple's 1-based position in
     * that list is the sequence number (_p) sent with the link.
     */
    private HashMap linkSequenceNumbers = new HashMap();
    /**
     * Link triples currently marked as shown. addLinks adds them and removeLinks removes them, so
     * each link is logged as shown once until it is hidden again.
     */
    private HashSet activeLinkTriples = new HashSet();

    /**
     * Map stored by setConfig and used as the view map by the next endPageView, which then clears
     * it.
     */
    private YSSensMap pendingParams;
    private Context context;
    private long spaceId;
    private String asid;
    private String siteId;
    /**
     * Package that started the Activity passed to the constructor; trackStart uses it as the
     * referrer when none is given.
     */
    private String callingPackage = "";
    /**
     * Link show/hide entries waiting for an l_viewtime beacon; appendViewTime keeps this to at
     * most 300 characters before adding more.
     */
    private String viewTimeBuffer = "";
    private SensorCore core;
    /**
     * Read by FlushTask to flush the sensor.
     */
    YSmartSensor sensor;

    /**
     * With no context, the package name lookup in generateAsid throws, and the session id falls
     * back to generateRandomAsid.
     */
    public BeaconSender() {
        initialize(null, "", "");
    }

    public BeaconSender(Context context, String secret) {
        initialize(context, secret, "");
    }

    public BeaconSender(Context context, String secret, String spaceId) {
        initialize(context, secret, spaceId);
    }

    /**
     * Stores the application context rather than the one passed in, after reading the Activity's
     * calling package from the original. The secret becomes siteId and a non-empty spaceId is
     * parsed right away. The session id is generated before the sensor is fetched, so it relies on
     * the context set here. The sensor is started with the application context if it is not
     * running yet. Returns -1 only when that start fails.
     */
    private int initialize(Context context, String secret, String spaceId) {
        Context appContext = null;
        if (context != null) {
            if (context instanceof Activity) {
                this.callingPackage = ((Activity) context).getCallingPackage();
            }
            appContext = context.getApplicationContext();
        }
        if (appContext != null) {
            this.setContext(appContext);
        }
        if (!YSmartSensor.isEmpty(secret)) {
            this.setSiteId(secret);
        }
        if (!YSmartSensor.isEmpty(spaceId)) {
            this.setSpaceId(spaceId);
        }
        this.generateAsid();
        this.sensor = YSmartSensor.getInstance();
        this.core = SensorCore.getInstance();
        if (!this.sensor.isStarted()) {
            if (!this.sensor.start(this.getContext(), null)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns the 1-based sequence number of (slk, position) under sec. A triple already in the
     * list keeps its index; a new one is appended and gets the new list size. For example, links a
     * then b under one sec get 1 and 2, and a later call for a returns 1 again. The first part
     * passed to each triple is always empty. Synchronized because clicks, views and link changes
     * all update this map.
     */
    private synchronized int registerLink(String sec, String slk, String position) {
        ArrayList list = (ArrayList) this.linkSequenceNumbers.get(sec);
        ValueTriple triple = new ValueTriple(this, "", slk, position);
        if (list == null) {
            list = new ArrayList();
        }
        if (list.contains(triple)) {
            return list.indexOf(triple) + 1;
        }
        list.add(triple);
        this.linkSequenceNumbers.put(sec, list);
        return list.size();
    }

    /**
     * A null pageKey shares one global bucket. Otherwise pageKey and prefix are joined with a
     * colon, for example "top" and "a" give "top:a", which flushScrollPositions splits apart
     * again.
     */
    private String makeScrollKey(String pageKey, String prefix) {
        if (pageKey == null) {
            return "_global_";
        }
        return pageKey + ":" + prefix;
    }

    /**
     * Validates view link data and returns a new list of modules in which each link carries a _p
     * sequence number from registerLink, keyed by the module name. Any malformed element logs an
     * error and makes the whole result null, which sendView then treats as an empty list. Each
     * element must be a map with a mod entry (a string, or a map whose name is used) and a
     * non-empty links list. Each link is either a string name or a map with a string name.
     */
    private YSSensList buildLinks(Object obj) {
        YSSensList list = new YSSensList();
        if (obj instanceof YSSensList) {
            YSSensList linkData = (YSSensList) obj;
            for (Object object : linkData) {
                if (!(object instanceof YSSensMap)) {
                    SensorUtils.logErrorMessage("SmartSensorError: Please check linkData's element.");
                    return null;
                }
                YSSensMap linkDataMap = (YSSensMap) object;
                YSSensMap link = new YSSensMap();
                String module = "";
                String position = "";
                // A mod map without a string name still passes, and an empty module name is then
                // used for sequence numbers.
                Object mod = linkDataMap.get("mod");
                if (mod != null) {
                    if (mod instanceof String) {
                        module = (String) mod;
                    } else if (mod instanceof YSSensMap) {
                        Object nameObj = ((YSSensMap) mod).get("name");
                        if (nameObj instanceof String) {
                            module = (String) nameObj;
                        }
                    }
                    link.put("mod", mod);
                    YSSensList linksListData = new YSSensList();
                    Object linksList = linkDataMap.get("links");
                    if (linksList instanceof YSSensList) {
                        YSSensList linksListVal = (YSSensList) linksList;
                        if (linksListVal.size() > 0) {
                            String slk = "";
                            for (Object linkObj : linksListVal) {
                                YSSensMap linkMap = new YSSensMap();
                                YSSensMap params = new YSSensMap();
                                if (linkObj instanceof String) {
                                    slk = (String) linkObj;
                                    linkMap.put("name", slk);
                                } else if (linkObj instanceof YSSensMap) {
                                    // The caller's link map is reused rather than copied, so it
                                    // receives the params entry set below. The _p entry goes into
                                    // the clone() of its params map.
                                    linkMap = (YSSensMap) linkObj;
                                    Object name = linkMap.get("name");
                                    if (name instanceof String) {
                                        slk = (String) name;
                                        Object paramsObj = linkMap.get("params");
                                        if (paramsObj instanceof YSSensMap) {
                                            params = (YSSensMap) ((YSSensMap) paramsObj).clone();
                                            Object pos = params.get("pos");
                                            if (pos instanceof String) {
                                                position = (String) pos;
                                            } else if (pos != null) {
                                                position = pos.toString();
                                            }
                                        }
                                    } else {
                                        SensorUtils.logErrorMessage("SmartSensorError: Please input link name with \"name\" key.");
                                        return null;
                                    }
                                }
                                params.put("_p", String.valueOf(registerLink(module, slk, position)));
                                linkMap.put("params", params);
                                linksListData.add(linkMap);
                            }
                            link.put("links", linksListData);
                            list.add(link);
                            // continue skips the mod error below, which is reached only when mod
                            // is null.
                            continue;
                        } else {
                            SensorUtils.logErrorMessage("SmartSensorError: Please check links key's value.");
                            return null;
                        }
                    } else {
                        SensorUtils.logErrorMessage("SmartSensorError: Please input \"links\" key.");
                        return null;
                    }
                }
                SensorUtils.logErrorMessage("SmartSensorError: Please check mod key's value.");
                return null;
            }
            return list;
        }
        SensorUtils.logErrorMessage("SmartSensorError: Please check linkData.");
        return null;
    }

    private void setContext(Context context) {
        this.context = context;
    }

	/**
	 * Builds a one-off sender with the core's space id and sends a single start beacon through it;
	 * that sender has its own session id.
	 */
	public static void sendStart(Context context, String referrer, @SuppressWarnings("rawtypes") HashMap map) {
        BeaconSender sender = new BeaconSender(context, "", SensorCore.getInstance().getSpaceId());
        sender.trackStart(referrer, map);
    }

    /**
     * Turns the validated link list into LinkModuleCreator params and logs a view through the
     * sensor. Page key values are sent as strings, with null becoming empty. Modules whose mod is
     * neither a string nor a map are skipped. A mod map with a string name and a params map also
     * sets module params. Links that are neither strings nor maps with a string name are dropped.
     */
    private void sendView(String pageName, YSSensMap keys, YSSensList linkData) {
        long spaceId = this.getSpaceId();
        if (spaceId < 1) {
            SensorUtils.logErrorMessage("SpaceID is empty. Beacon was not send.");
        } else {
            if (linkData == null) {
                linkData = new YSSensList();
            }
            YSSensPageParams pageParams = new YSSensPageParams();
            for (Object obj : keys.entrySet()) {
                Map.Entry entry = (Map.Entry) obj;
                pageParams.put((String) entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
            }
            pageParams._put("A_sid", this.getAsid());
            LinkList pageModules = new LinkList();
            for (Object object : linkData) {
                if (!(object instanceof YSSensMap)) {
                    continue;
                }
                YSSensMap module = (YSSensMap) object;
                
                LinkModuleCreator internalLinkModule = new LinkModuleCreator();
                Object name = module.get("mod");
                if (name instanceof String) {
                    internalLinkModule.setModuleName((String) name);
                }
                else if (name instanceof YSSensMap) {
                    YSSensMap nameMap = (YSSensMap) name;
                    name = nameMap.get("name");
                    if (name instanceof String) {
                        Object _params = nameMap.get("params");
                        if (_params instanceof YSSensMap) {
                            YSSensPageParams params = new YSSensPageParams();
                            for (Object paramObj : ((YSSensMap) _params).entrySet()) {
                                Map.Entry param = (Map.Entry) paramObj;
                                params.put((String) param.getKey(), param.getValue());
                            }
                            internalLinkModule.setModule((String) name, params);
                        }
                        else {
                            internalLinkModule.setModuleName((String) name);
                        }
                    }
                }
                else {
                    continue;
                }
                
                Object links = module.get("links");
                if (links instanceof YSSensList) {
                   for (Object link : (YSSensList) links) {
                       if (link instanceof String) {
                           internalLinkModule.addLink((String) link, null);
                       }
                       else if (link instanceof YSSensMap) {
                           YSSensMap linkMap = (YSSensMap) link;
                           Object linkName = linkMap.get("name");
                           if (linkName instanceof String) {
                               Object _params = linkMap.get("params");
                               if (_params instanceof YSSensMap) {
                                   YSSensPageParams params = new YSSensPageParams();
                                   for (Object paramObj : ((YSSensMap) _params).entrySet()) {
                                       Map.Entry param = (Map.Entry) paramObj;
                                       params.put((String) param.getKey(), param.getValue());
                                   }
                                   internalLinkModule.addLink((String) linkName, params);
                               }
                               else {
                                   internalLinkModule.addLink((String) linkName, null);
                               }
                           }
                       }
                   }
                }
                // A mod map without a string name still adds a module here, with no name set.
                pageModules.add(internalLinkModule.toParams());
            }
            sensor.logView(pageName, spaceId, pageParams, pageModules);
        }
    }

    /**
     * Sends the click with sec, slk and _p as the context's security keys, and copies the caller's
     * keys into the page params. pos is added only when non-empty; trackClick turns a null pos
     * into an empty string, so a missing pos never reaches the context.
     */
    private void sendClickBeacon(HashMap keys, HashMap triple) {
        long spaceId = this.getSpaceId();
        if (spaceId < 1) {
            SensorUtils.logErrorMessage("SpaceID is empty. Beacon was not send.");
        } else {
            YSSensPageParams pageParams = new YSSensPageParams();
            if (keys != null) {
                pageParams.putAll(keys);
            }
            pageParams._put("A_sid", this.getAsid());
            ContextInfo contextInfo = new ContextInfo();
            @SuppressWarnings("unchecked")
            final HashMap<String,String> tripleS = (HashMap<String,String>) triple;
            contextInfo.putSecurityKeys(tripleS.get("sec"), tripleS.get("slk"), tripleS.get("_p"));
            if (triple.get("pos") != null && !"".equals(triple.get("pos")))
                contextInfo.put("pos", tripleS.get("pos"));
            sensor.logClick(spaceId, pageParams, contextInfo);
        }
    }

    private void setSiteId(String secret) {
        this.siteId = secret;
    }

    private void putScrollPosition(String key, String value) {
        this.scrollPositions.put(key, value);
    }

    private void setPendingParams(YSSensMap params) {
        this.pendingParams = params;
    }

    /**
     * A non-numeric value makes Long.parseLong throw NumberFormatException. An empty value keeps
     * the previous id, which starts at 0 and so blocks sending.
     */
    private void setSpaceId(String spaceId) {
        if (YSmartSensor.isEmpty(spaceId)) {
            SensorUtils.logErrorMessage("SpaceID is empty.");
        } else {
            this.spaceId = Long.parseLong(spaceId);
        }
    }

    /**
     * Posts a LogToast to the main thread's Looper, so it can be called from any thread. Nothing
     * happens unless the core is started and log reporting is on.
     */
    private void postBeacon(String key, String value) {
        if (this.core.isStarted() && this.core.isLogReport()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new LogToast(this.context, this.spaceId, key, value));
        }
    }

    /**
     * Shared path for every beacon other than views and clicks. It copies the given map, adds
     * A_sid and logs the result as an event named by key; the caller's map is only read.
     */
    private void sendBeacon(String key, @SuppressWarnings("rawtypes") HashMap map) {
        long spaceId = this.getSpaceId();
        if (spaceId < 1) {
            SensorUtils.logErrorMessage("SpaceID is empty. Beacon was not send.");
        } else {
            YSSensPageParams params = new YSSensPageParams();
            if (map != null) {
                params.putAll(map);
            }
            params._put("A_sid", this.getAsid());
            sensor.logEvent(key, spaceId, params);
        }
    }

    private void setAsid(String asid) {
        this.asid = asid;
    }

    private String getScrollPosition(String key) {
        return (String) this.scrollPositions.get(key);
    }

    private YSSensMap getPendingParams() {
        return this.pendingParams;
    }

    private Context getContext() {
        return this.context;
    }

    private void removeScrollPosition(String key) {
        this.scrollPositions.remove(key);
    }

    private long getSpaceId() {
        return this.spaceId;
    }

    private void setViewTime(String time) {
        this.viewTimeBuffer = time;
    }

    private String getAsid() {
        return this.asid;
    }

    /**
     * If the new text would push the buffer past 300 characters, the current buffer is sent first
     * and the text starts a new one. For example, 290 buffered characters plus 15 new ones make
     * 305, so the 290 are flushed and the buffer then holds the 15. A single text longer than 300
     * is still stored whole.
     */
    private synchronized void appendViewTime(String text) {
        String time = getViewTime();
        if (time.length() + text.length() > 300) {
            flushViewTime();
            time = "";
        }
        setViewTime(time + text);
    }

    private String getViewTime() {
        return this.viewTimeBuffer;
    }

    /**
     * Sends the buffer as one l_viewtime beacon and empties it; an empty buffer sends nothing.
     * Java monitors are reentrant, so appendViewTime can call this while holding the same lock.
     */
    private synchronized void flushViewTime() {
        if (!YSmartSensor.isEmpty(getViewTime())) {
            @SuppressWarnings("rawtypes")
            HashMap val = new HashMap();
            val.put("viewtime", getViewTime());
            sendBeacon("l_viewtime", val);
            setViewTime("");
        }
    }

    /**
     * Sends one scrnpos beacon per stored key and then clears them all. Keys other than the global
     * one are split at the first colon into a pageKey parameter whose value is the prefix,
     * matching what sendScroll sends on overflow.
     */
    private synchronized void flushScrollPositions() {
        for (Object obj : this.scrollPositions.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            String id = (String) entry.getKey();
            @SuppressWarnings("rawtypes")
            HashMap scrnpos = new HashMap();
            scrnpos.put("scrnpos", entry.getValue());
            if (!"_global_".equals(id)) {
                String[] split = id.split(":", 2);
                if (split.length == 2) {
                    scrnpos.put(split[0], split[1]);
                }
            }
            sendBeacon("scrnpos", scrnpos);
        }
        this.scrollPositions.clear();
    }

    /**
     * Builds a 24-character session id. A seed made of the current time, the SHA-1 digests of the
     * package name and app version, and the device IPv4 value feeds a SHA1PRNG. Six draws then
     * each give four characters from the 62-character alphabet. Without a context the package
     * lookup throws; that lands in the generic catch and leads to generateRandomAsid.
     */
    @SuppressLint("TrulyRandom")
    private void generateAsid() {
        String asid = "";
        try {
            PRNGFixes.apply();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeLong(System.currentTimeMillis());
            // digest() resets the MessageDigest, so the same instance hashes the version on its
            // own.
            dataOutputStream.write(messageDigest.digest(getPackageName().getBytes()));
            dataOutputStream.write(messageDigest.digest(getAppVersion().getBytes()));
            dataOutputStream.writeInt(getDeviceIp());
            dataOutputStream.close();
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(byteArrayOutputStream.toByteArray());
            char[] alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
            int draws = 0;
            String id = "";
            // Each draw is written as four base-62 digits, least significant first. A value of 125
            // gives 125 % 62 = 1 ('b'), then 2 ('c'), then 0 ('a') twice, so "bcaa". Draws can
            // exceed 62^4 (14,776,336), so only the low four digits are used.
            while (draws < 6) {
                draws++;
                int value = random.nextInt(Integer.MAX_VALUE);
                int length = alphabet.length;
                int digits = 0;
                while (digits < 4) {
                    digits++;
                    int index = value % length;
                    value /= length;
                    id = id + String.valueOf(alphabet[index]);
                }
            }
            asid = id;
        } catch (SecurityException e) {
            // falls back to the random ASID below
        } catch (NoSuchAlgorithmException e) {
            // falls back to the random ASID below
        } catch (Exception e) {
            SensorUtils.logException("YSSensBeaconerImple.genAsid", e);
        }
        // Any failure above leaves asid as "", and that falls back to the time-based random id.
        if (asid == null || YSmartSensor.isEmpty(asid)) {
            asid = generateRandomAsid();
        }
        setAsid(asid);
    }

    /**
     * Fallback id: the current time in milliseconds as decimal digits, followed by 24 characters
     * from java.util.Random using the same four-digits-per-draw scheme. If drawing fails, the bare
     * time string is returned.
     */
    private String generateRandomAsid() {
        String asid = String.valueOf(System.currentTimeMillis());
        try {
            Random random = new Random();
            char[] alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
            int draws = 0;
            String id = asid;
            while (draws < 6) {
                draws++;
                int index;
                int value = random.nextInt(Integer.MAX_VALUE);
                int length = alphabet.length;
                int digits = 0;
                while (digits < 4) {
                    digits++;
                    index = value % length;
                    value /= length;
                    id = id + String.valueOf(alphabet[index]);
                }
            }
            asid = id;
        } catch (Exception e) {
            SensorUtils.logException("YSSensBeaconerImple.genAsidWithRandom", e);
        }
        return asid;
    }

    private String getPackageName() {
        return getContext().getPackageName();
    }

    /**
     * Returns versionName, or an empty string when versionName is null or the package is not
     * found.
     */
    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (packageInfo.versionName != null) {
                version = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SensorUtils.logException("YSSensBeaconerImple.getApplicationVersion", e);
        }
        return version;
    }

    /**
     * Prefers the Wi-Fi connection address when ACCESS_WIFI_STATE is granted and a context is set;
     * the permission check uses SensorCore's context, not this one. A result of 0 falls back to
     * scanning network interfaces. Exceptions are logged, and a value still 0 at the end is
     * replaced by the fixed fallback below.
     */
    private int getDeviceIp() {
        int ip = 0;
        try {
            if (Integer.valueOf(SensorCore.getInstance().context
                    .getPackageManager()
                    .checkPermission(
                            "android.permission.ACCESS_WIFI_STATE",
                            SensorCore.getInstance().context.getPackageName()))
                    .intValue() != PackageManager.PERMISSION_GRANTED || this.context == null) {
                ip = 0;
            } else {
                WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    ip = 0;
                } else {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    ip = connectionInfo == null ? 0 : connectionInfo.getIpAddress();
                }
            }
            if (ip == 0) {
                ip = getIpAddress();
            }
        } catch (Exception e) {
            SensorUtils.logException("YSSensBeaconerImple.getDeviceIP", e);
        }
        // fixed fallback value when no address is available
        return ip == 0 ? 0x01010101 : ip;
    }

    private int getIpAddress() {
        int ip = 0;
        try {
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null) {
                while (networkInterfaces.hasMoreElements()) {
                    Enumeration inetAddresses = ((NetworkInterface) networkInterfaces.nextElement()).getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
                        if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            String[] split = inetAddress.getHostAddress().split("\\.");
                            ip = ((Integer.valueOf(split[0]).intValue() << 0)
                                    | (Integer.valueOf(split[1]).intValue() << 8)
                                    | (Integer.valueOf(split[2]).intValue() << 16)) | (Integer.valueOf(split[3])
                                    .intValue() << 24);
                        }
                    }
                }
            }
        } catch (SocketException e) {
        } catch (Exception e2) {
            SensorUtils.logException("YSSensBeaconerImple.getIPAddress", e2);
        }
        return ip;
    }

    /**
     * Starts a new session: drops the id, the scroll buffers, the sequence numbers and the active
     * links, then generates a new id. The view-time buffer and pending params are left as they
     * are.
     */
    public void reset() {
        setAsid(null);
        this.scrollPositions.clear();
        this.linkSequenceNumbers.clear();
        this.activeLinkTriples.clear();
        generateAsid();
    }

    public synchronized void sendScroll(Point point, String pageKey, String prefix) {
        if (point == null) {
            SensorUtils.logErrorMessage("point is invalid. Beacon was not send.");
        } else if (pageKey == null || pageKey.length() <= 8) {
            int landscape = 0;
            if (prefix == null) {
                prefix = "";
            }
            try {
                // If the orientation can't be read, the exception is logged and 0 is used.
                landscape = getContext().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
            } catch (Exception e) {
                SensorUtils.logException("YSSensBeaconerImple.doScrollBeacon", e);
            }
            String entry = "#" + getTimestamp() + "@" + String.valueOf(point.x) + ":" + String.valueOf(point.y)
                    + "~" + landscape;
            String scrollKey = makeScrollKey(pageKey, prefix);
            String scrollPosition = getScrollPosition(scrollKey);
            if (scrollPosition == null) {
                scrollPosition = "";
            }
            if (scrollPosition.length() + entry.length() > 300) {
                @SuppressWarnings("rawtypes")
                HashMap<String,String> scrnpos = new HashMap<String,String>();
                // The global buffer's beacon carries no page key, matching flushScrollPositions.
                if (pageKey != null) {
                    scrnpos.put(pageKey, prefix);
                }
                scrnpos.put("scrnpos", scrollPosition);
                sendBeacon("scrnpos", scrnpos);
                removeScrollPosition(scrollKey);
                scrollPosition = "";
            }
            putScrollPosition(scrollKey, scrollPosition + entry);
        } else {
            SensorUtils.logErrorMessage("pageKey is invalid. Beacon was not send.");
        }
    }

    /**
     * Sends the view described by the map from setConfig, so that map is read for linkData and
     * keys entries. With no config, buildLinks logs a linkData error and a view without keys or
     * links is sent. The pending map is cleared afterwards, so it is used only once.
     */
    public void endPageView(String pageName) {
        trackViewWithMap(pageName, getPendingParams());
        setPendingParams(null);
    }

    /**
     * Requires non-null sec and slk. Invalid keys are removed from the caller's map in place. The
     * click's _p comes from registerLink under sec, so repeated clicks on the same link share a
     * number.
     */
    public void trackClick(String pageName, String sec, String slk, String pos, HashMap keys) {
        if (sec == null) {
            SensorUtils.logErrorMessage("SmartSensorError: Please check sec.");
        } else if (slk == null) {
            SensorUtils.logErrorMessage("SmartSensorError: Please check slk.");
        } else {
            if (pos == null) {
                pos = "";
            }
            if (keys != null) {
                Iterator iterator = keys.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    if (!UltUtil.isValidPageParamKey(key)) {
                        iterator.remove();
                    }
                }
            }
            @SuppressWarnings("rawtypes")
            HashMap<String,String> triple = new HashMap<String,String>();
            triple.put("sec", sec);
            triple.put("slk", slk);
            triple.put("pos", pos);
            triple.put("_p", String.valueOf(registerLink(sec, slk, pos)));
            if (this.core.isLogReport()) {
                postBeacon("Click", LogToast.describeClick(sec, slk, pos, keys));
            }
            sendClickBeacon(keys, triple);
        }
    }

    /**
     * Only a null name is rejected, so an empty name is still sent. Invalid keys are removed from
     * the caller's map itself, and a null map sends only A_sid.
     */
    public void trackEvent(String eventName, @SuppressWarnings("rawtypes") HashMap keys) {
        if (eventName == null) {
            SensorUtils.logErrorMessage("eventName is empty. Beacon was not sent.");
        } else {
            if (keys != null) {
                Iterator iterator = keys.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    if (!UltUtil.isValidPageParamKey(key)) {
                        iterator.remove();
                    }
                }
            }
            if (this.core.isLogReport()) {
                postBeacon("Event", LogToast.describeEvent(eventName, keys));
            }
            sendBeacon(eventName, keys);
        }
    }

    /**
     * Wraps linkData in the map shape that trackViewWithMap expects, with no page keys.
     */
    public void trackView(String pageName, YSSensList linkData) {
        YSSensMap keys = new YSSensMap();
        keys.put("linkData", linkData);
        trackViewWithMap(pageName, keys);
    }

    /**
     * Copies keys into a YSSensMap under "keys". Each non-null value is cast to String, so other
     * types throw ClassCastException; null becomes empty.
     */
    @SuppressWarnings("rawtypes")
    public void trackViewWithKeys(String pageName, YSSensList linkData, HashMap keys) {
        HashMap hashMap = keys == null ? new HashMap() : keys;
        YSSensMap keyMap = new YSSensMap();
        for (Object obj : hashMap.entrySet()) {
            Map.Entry e = (Map.Entry) obj;
            keyMap.put(e.getKey(), e.getValue() != null ? (String) e.getValue() : "");
        }
        YSSensMap map = new YSSensMap();
        map.put("linkData", linkData);
        map.put("keys", keyMap);
        trackViewWithMap(pageName, map);
    }

    @Deprecated
    public void trackViewWithParams(String pageName, YSSensList linkData, YSSensPageParams keys) {
        YSSensPageParams params = keys == null ? new YSSensPageParams() : keys;
        YSSensMap keyMap = new YSSensMap();
        for (Object obj : params.entrySet()) {
            Map.Entry e = (Map.Entry) obj;
            keyMap.put(e.getKey(), e.getValue());
        }
        YSSensMap map = new YSSensMap();
        map.put("linkData", linkData);
        map.put("keys", keyMap);
        trackViewWithMap(pageName, map);
    }

	/**
	 * Entry point for every view beacon. linkDataKeys may hold "linkData", which buildLinks
	 * validates, and "keys", a YSSensMap of page keys. Invalid keys are removed from that map in
	 * place before it is passed on. A null map or bad linkData still sends a view, just without
	 * links.
	 */
	public void trackViewWithMap(String pageName, YSSensMap linkDataKeys) {
        if (this.core.isLogReport()) {
            postBeacon("View", LogToast.describeLinkData(linkDataKeys));
        }
        YSSensMap params = new YSSensMap();
        if (linkDataKeys == null) {
            linkDataKeys = new YSSensMap();
        }
        Object linkDataKeysKeys = linkDataKeys.get("keys");
        if (linkDataKeysKeys instanceof YSSensMap) {
            params = (YSSensMap) linkDataKeysKeys;
            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) ((Map.Entry) iterator.next()).getKey();
                if (!UltUtil.isValidPageParamKey(key)) {
                    iterator.remove();
                }
            }
        }
        sendView(pageName, params, buildLinks(linkDataKeys.get("linkData")));
    }

    /**
     * Marks links as shown; each element must be a HashMap of strings with non-empty sec and slk.
     * A triple that is not already active is recorded and appended to the view-time buffer as
     * "+sec:n#timestamp", for example "+top:2#12.345". One already active is ignored, so repeated
     * calls don't log it twice. All entries in one call share one timestamp.
     */
    public void addLinks(ArrayList linkData) {
        if (linkData != null) {
            String timestamp = getTimestamp();
            for (Object aLinkData : linkData) {
                @SuppressWarnings("unchecked")
                final HashMap<String, String> aLinkDataHashMap = (HashMap<String, String>) aLinkData;
                String sec = aLinkDataHashMap.get("sec");
                String slk = aLinkDataHashMap.get("slk");
                if (YSmartSensor.isEmpty(sec) || YSmartSensor.isEmpty(slk)) {
                    SensorUtils.logErrorMessage("Some sec(s) or slk(s) are empty. Beacon was not send.");
                } else {
                    String pos = aLinkDataHashMap.get("pos");
                    if (pos == null) {
                        pos = "";
                    }
                    ValueTriple valueTriple = new ValueTriple(this, sec, slk, pos);
                    if (!this.activeLinkTriples.contains(valueTriple)) {
                        this.activeLinkTriples.add(valueTriple);
                        int sequenceNumber = registerLink(sec, slk, pos);
                        appendViewTime(String.format(Locale.getDefault(), "+%s:%s%s%s", sec, String.valueOf(sequenceNumber),
                                "#", timestamp));
                    }
                }
            }
        }
    }

    /**
     * Only a String spaceId updates the space id, but the whole map is always kept for
     * endPageView.
     */
    public void setConfig(YSSensMap params) {
        Object spaceId = params.get("spaceId");
        if (spaceId instanceof String) {
            setSpaceId(spaceId.toString());
        }
        setPendingParams(params);
    }

    public void setPublishListener(YSSensPublishListener listener) {
    }

    /**
     * Sends the "#timestamp" p_viewtime mark; endTracking sends the matching "~timestamp" mark.
     */
    public void recordViewStart() {
        String timestamp = getTimestamp();
        @SuppressWarnings("rawtypes")
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("viewtime", "#" + timestamp);
        sendBeacon("p_viewtime", map);
    }

    /**
     * Removes invalid keys from the caller's map in place and sets _R to the referrer, or to the
     * calling package when the referrer is empty. It then sends a start beacon.
     */
    @SuppressWarnings("rawtypes")
    public void trackStart(String referrer, HashMap keys) {
        HashMap params = keys != null ? keys : new HashMap();
        Iterator iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            if (!UltUtil.isValidPageParamKey(key)) {
                iterator.remove();
            }
        }
        if (!YSmartSensor.isEmpty(referrer)) {
            params.put("_R", referrer);
        } else if (!YSmartSensor.isEmpty(this.callingPackage)) {
            params.put("_R", this.callingPackage);
        }
        sendBeacon("start", params);
    }

    /**
     * Counterpart to addLinks. Only an active triple is removed and logged, with "~" in place of
     * "#", for example "+top:2~12.345". registerLink returns the same number that addLinks got for
     * that sec, slk and pos.
     */
    public void removeLinks(ArrayList linkData) {
        if (linkData != null) {
            String timestamp = getTimestamp();
            for (Object aLinkData : linkData) {
                @SuppressWarnings("unchecked")
                final HashMap<String, String> aLinkDataHashMap = (HashMap<String, String>) aLinkData;
                String sec = aLinkDataHashMap.get("sec");
                String slk = aLinkDataHashMap.get("slk");
                if (YSmartSensor.isEmpty(sec) || YSmartSensor.isEmpty(slk)) {
                    SensorUtils.logErrorMessage("Some sec(s) or slk(s) are empty. Beacon was not send.");
                } else {
                    String pos = aLinkDataHashMap.get("pos");
                    if (pos == null) {
                        pos = "";
                    }
                    ValueTriple valueTriple = new ValueTriple(this, sec, slk, pos);
                    if (this.activeLinkTriples.contains(valueTriple)) {
                        this.activeLinkTriples.remove(valueTriple);
                        int sequenceNumber = registerLink(sec, slk, pos);
                        appendViewTime(String.format(Locale.getDefault(), "+%s:%s%s%s", sec, String.valueOf(sequenceNumber),
                                "~", timestamp));
                    }
                }
            }
        }
    }

    /**
     * Closes the page. It hides every active link, flushes the scroll and view-time buffers, sends
     * the closing p_viewtime mark and asks the sensor to flush 500 ms later. new Handler() binds
     * to the calling thread's Looper, so this must run on a thread that has one, such as the main
     * thread.
     */
    public void endTracking() {
        if (this.activeLinkTriples.size() > 0) {
            // Active triples are copied into a list first because removeLinks removes them from
            // the set being iterated.
            ArrayList links = new ArrayList();
            for (ValueTriple valueTriple : (HashSet<ValueTriple>) this.activeLinkTriples) {
                HashMap<String,String> values = new HashMap<String,String>();
                values.put("sec", valueTriple.firstPart);
                values.put("slk", valueTriple.secondPart);
                values.put("pos", valueTriple.thirdPart);
                links.add(values);
            }
            removeLinks(links);
        }
        flushScrollPositions();
        flushViewTime();
        String timestamp = getTimestamp();
        @SuppressWarnings("rawtypes")
        HashMap<String, String> map = new HashMap<String,String>();
        map.put("viewtime", "~" + timestamp);
        sendBeacon("p_viewtime", map);
        new Handler().postDelayed(new FlushTask(this), 500L);
    }

    /**
     * Seconds since the epoch with three millisecond digits; for example, 1234567890123 ms gives
     * "1234567890.123".
     */
    String getTimestamp() {
        long currentTimeMillis = System.currentTimeMillis();
        int seconds = (int) (currentTimeMillis / 1000);
        return String.format(Locale.getDefault(), "%d.%03d", seconds, (int) (currentTimeMillis % 1000));
    }
}
