/*
 * Tests the sensor library. YSmartSensor.start builds a SensorCore whose store is a SQLite or heap
 * event buffer, and YSSensBeaconer writes beacon records into it. Flush, or the upload thread,
 * hands the records to BatchLogSender, which posts them with the batch parameters to the
 * LogServer. Each test clears the static singletons with resetSensor and starts a new LogServer;
 * tearDown interrupts the UploadTask threads, and YSSensBucketTest reuses these helpers. Tests
 * read the buffer through buffered and wait with await for work done off the test thread. Refused
 * calls are checked through the ShadowLog messages under SensorUtils.TAG.
 */
package jp.co.weltalin.android.yssens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import jp.co.weltalin.android.yssens.server.LogServer;
import jp.co.weltalin.pv.lib.AdRequestTask;
import jp.co.weltalin.pv.server.PageViewServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class YSmartSensorTest {
    /**
     * All digits: records carry it parsed as a long.
     */
    private static final String SPACE_ID = "2080512345";
    private final Context context = RuntimeEnvironment.getApplication();
    private LogServer server;

    @Before
    public void setUp() throws Exception {
        resetSensor();
        server = new LogServer();
        // Clears the logs, so errors() sees only this test's messages.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        stopUploads();
    }

    /** The sensor's singletons outlive a test: each test starts from new ones. */
    static void resetSensor() throws Exception {
        // Clears the core, sender and sensor instances and the batch parameters. The sending flag
        // is lowered too, since a test may end while a send is still marked as running.
        SensorCore.instance = null;
        BatchLogSender.instance = null;
        YSmartSensor._instance = null;
        setStatic(YSmartSensor.class, "yssp", null);
        setStatic(BatchLogSender.class, "batchParams", null);
        BatchLogSender.setSending(false);
    }

    /** Ends the upload threads that the started sensors left running. */
    static void stopUploads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only UploadTask threads are interrupted; other threads are left alone.
            if (thread instanceof UploadTask) {
                thread.interrupt();
            }
        }
    }

    /**
     * Sets a private static field by reflection; passing null clears it.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The app's settings, pointed at the stand-in; pairs of key and value add to them. */
    private Properties config(String... pairs) {
        Properties config = new Properties();
        // Every config carries the space id, the LogServer address as production server, plain
        // transport and a 40-second flush frequency. Later pairs override any of these.
        config.setProperty(YSmartSensor.CONFIG_KEY_APP_SPACEID, SPACE_ID);
        config.setProperty(YSmartSensor.CONFIG_KEY_YQL_SERVER_PRODUCTION, server.getAddress());
        config.setProperty(YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT, "0");
        config.setProperty(YSmartSensor.CONFIG_KEY_FLUSH_FREQUENCY_SECONDS, "40");
        // pairs is read two at a time as key then value. An odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            config.setProperty(pairs[i], pairs[i + 1]);
        }
        return config;
    }

    private static SensorCore core() {
        return SensorCore.getInstance();
    }

    private YSmartSensor start(Properties config) {
        YSmartSensor sensor = YSmartSensor.getInstance();
        assertTrue(sensor.start(context, config));
        // The store may appear only after start returns, so the test waits for it.
        await(() -> core().getStore() != null);
        return sensor;
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to 10 seconds, then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The records the buffer holds, oldest first, as it would send them. */
    private static JSONArray buffered() {
        JSONArray records = new JSONArray();
        ((EventBuffer) core().getStore()).prepareToFlush(records, new ArrayList(), 0);
        return records;
    }

    private static List<String> eventNames(JSONArray records) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            // The event name sits in params._E; view and click records have an empty one.
            names.add(records.optJSONObject(i).optJSONObject("params").optString("_E"));
        }
        return names;
    }

    private static List<String> errors() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SensorUtils.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private LogServer.Post flushAndReceive(int posts) throws InterruptedException {
        assertTrue(YSmartSensor.getInstance().flush());
        // Waits until `posts` posts have arrived and returns the last of them, counting from 1.
        assertTrue(server.awaitPosts(posts, 10000));
        return server.getPosts().get(posts - 1);
    }

    @Test
    public void beaconsAreBufferedInSqliteAndReachTheServerOnFlush() throws Exception {
        YSmartSensor sensor = start(config());
        // With no buffer setting, the store is the SQLite buffer.
        assertTrue(core().getStore() instanceof SqliteEventBuffer);
        assertTrue(sensor.setBatchParam("service", "party"));
        assertTrue(sensor.setBatchParam("room", "7"));
        // "room" is unset before any send, so only "service" reaches the server.
        assertTrue(sensor.unsetBatchParam("room"));

        YSSensBeaconer beaconer = new YSSensBeaconer(context, "", SPACE_ID);
        YSSensList linkData = new YSSensList();
        // Link positions are counted from 1 in the sent record: "help", added second, goes out
        // with _p 2, while its own "1" goes out as pos.
        linkData.add(new YSSensLinkModuleCreator("menu").addLinks("start", "0").addLinks("help", "1").get());
        HashMap<String, String> keys = new HashMap<>();
        keys.put("pkgName", "party");
        // Nine beacons make eight records. Page-in and page-out each make a p_viewtime record, and
        // the in-view and out-view pair make one l_viewtime record.
        beaconer.doViewBeacon("", linkData, keys);
        beaconer.doClickBeacon("", "menu", "help", "1");
        HashMap<String, Object> stage = new HashMap<>();
        stage.put("stage", "3");
        beaconer.doEventBeacon("clear", stage);
        beaconer.doStartBeacon();
        beaconer.doPageInBeacon();
        beaconer.doScrollBeacon(new Point(0, 120));
        beaconer.doInViewBeacon("menu", "start", "0");
        beaconer.doOutViewBeacon("menu", "start", "0");
        beaconer.doPageOutBeacon();
        await(() -> buffered().length() == 8);
        assertEquals(List.of("", "", "clear", "start", "p_viewtime", "scrnpos", "l_viewtime", "p_viewtime"),
                eventNames(buffered()));

        // The page-out beacon flushes half a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(server.awaitPosts(1, 10000));
        LogServer.Post post = server.getPosts().get(0);
        // The batch is sent compressed, with the app's package name as aid.
        assertEquals("1", post.urlParams.get("yhlCompressed"));
        assertEquals(context.getPackageName(), post.urlParams.get("aid"));
        assertEquals("party", post.batchParams.getString("service"));
        assertFalse(post.batchParams.has("room"));
        assertEquals("android", post.batchParams.getString("_os"));

        JSONArray records = post.records;
        assertEquals(8, records.length());
        JSONObject view = records.getJSONObject(0);
        assertEquals("LINKVIEWS", view.getString("type"));
        assertEquals(Long.parseLong(SPACE_ID), view.getLong("spaceId"));
        assertEquals("party", view.getJSONObject("params").getString("pkgName"));
        assertEquals("on", view.getJSONObject("params").getString("_ol"));
        // The view record's A_sid appears again in the click record.
        String asid = view.getJSONObject("params").getString("A_sid");
        JSONObject module = view.getJSONArray("links").getJSONObject(0);
        assertEquals("menu", module.getString("sec"));
        JSONObject help = module.getJSONArray("links").getJSONObject(1);
        assertEquals("help", help.getString("slk"));
        assertEquals("2", help.getJSONObject("params").getString("_p"));

        JSONObject click = records.getJSONObject(1);
        assertEquals("CLICK", click.getString("type"));
        JSONObject context = click.getJSONObject("context");
        assertEquals(List.of("menu", "help", "2", "1"), List.of(context.getString("sec"),
                context.getString("slk"), context.getString("_p"), context.getString("pos")));
        assertEquals(asid, click.getJSONObject("params").getString("A_sid"));

        JSONObject clear = records.getJSONObject(2);
        assertEquals("EVENT", clear.getString("type"));
        assertEquals("3", clear.getJSONObject("params").getString("stage"));
        assertTrue(records.getJSONObject(5).getJSONObject("params").getString("scrnpos")
                .matches("#\\d+\\.\\d{3}@0:120~0"));
        assertTrue(records.getJSONObject(6).getJSONObject("params").getString("viewtime")
                .matches("\\+menu:1#[\\d.]+\\+menu:1~[\\d.]+"));

        // The sent rows leave the buffer.
        await(() -> !BatchLogSender.isSending());
        assertEquals(0, buffered().length());
    }

    @Test
    public void anObserverGetsTheServersStatusAndAnswer() throws Exception {
        YSmartSensor sensor = start(config());
        LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // Each answer the sensor passes to its observers is queued for the test to poll.
        sensor.addObserver((observable, answer) -> answers.offer(answer));
        new YSSensBeaconer(context, "", SPACE_ID).doEventBeacon("win", null);
        await(() -> buffered().length() == 1);
        flushAndReceive(1);
        JSONObject answer = (JSONObject) answers.poll(10, TimeUnit.SECONDS);
        // The answer holds the HTTP status as text and the server's response body as a JSON
        // string. Its query.count is 1 for the single event sent.
        assertEquals("200", answer.getString("status"));
        assertEquals(1, new JSONObject(answer.getString("response")).getJSONObject("query").getInt("count"));
    }

    @Test
    public void theFirstSendCarriesTheAdvertisingId() throws Exception {
        // The device's advertising-id service answers "ad-1", tracking not limited.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.google.android.gms";
        info.serviceInfo.name = "AdvertisingIdService";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        reply.writeNoException();
                        // Transaction 1 is answered with the id; any other transaction gets 0,
                        // which shows up below as "off".
                        if (code == 1) {
                            reply.writeString("ad-1");
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                });
        start(config());
        new YSSensBeaconer(context, "", SPACE_ID).doEventBeacon("win", null);
        await(() -> buffered().length() == 1);
        assertTrue(YSmartSensor.getInstance().flush());
        // The service connects through the main looper.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !server.getPosts().isEmpty();
        });
        JSONObject batchParams = server.getPosts().get(0).batchParams;
        // _diaidu carries the id and _diaidoo the opt-out state.
        assertEquals("ad-1", batchParams.getString("_diaidu"));
        assertEquals("off", batchParams.getString("_diaidoo"));
    }

    @Test
    public void refusedKeysAndAMissingSpaceIdAreLoggedAndLeftOut() throws Exception {
        YSmartSensor sensor = start(config());
        // Refused here: a key starting with "_", one starting with "A_", "viewtime", a key over 8
        // characters, and an empty value. Unsetting a key that was never set fails too.
        assertFalse(sensor.setBatchParam("_ver", "1"));
        assertFalse(sensor.setBatchParam("A_key", "1"));
        assertFalse(sensor.setBatchParam("viewtime", "1"));
        assertFalse(sensor.setBatchParam("longerkey", "1"));
        assertFalse(sensor.setBatchParam("service", ""));
        assertFalse(sensor.unsetBatchParam("service"));
        assertTrue(errors().contains("USAGE PRMCONTEXT ULTキーとしてアンダーバー「_」で始まる文字列（_ver）は設定できません。"));
        assertTrue(errors().contains("USAGE PRMCONTEXT ULTキーとして8文字より大きい文字列（longerkey）は設定できません。"));

        new YSSensBeaconer(context, "", "").doEventBeacon("lost", null);
        // The beacon with an empty space id is only logged: the buffer later holds just the view
        // record.
        assertTrue(errors().contains("SpaceID is empty. Beacon was not send."));

        HashMap<String, String> keys = new HashMap<>();
        keys.put("ok", "1");
        keys.put("A_x", "2");
        keys.put("scrnpos", "3");
        keys.put("toolongkey", "4");
        keys.put("ctl", "a\tb");
        // 300 characters is the longest value kept; 301 is dropped.
        keys.put("big", "x".repeat(301));
        keys.put("max", "y".repeat(300));
        new YSSensBeaconer(context, "", SPACE_ID).doViewBeacon("", new YSSensList(), keys);
        await(() -> buffered().length() == 1);
        // Refused keys are left out one by one, while the other keys of the same record are kept.
        JSONObject params = buffered().getJSONObject(0).getJSONObject("params");
        assertEquals("1", params.getString("ok"));
        assertEquals(300, params.getString("max").length());
        for (String refused : new String[] {"A_x", "scrnpos", "toolongkey", "ctl", "big"}) {
            assertFalse(refused, params.has(refused));
        }
        assertTrue(errors().contains("USAGE PRMCONTEXT ULTバリューとして制御文字（a\tb）は設定できません。"));
    }

    @Test
    public void aLogMadeBeforeTheBufferIsReadyIsSentAtOnce() throws Exception {
        start(config());
        // With the store released, a beacon is posted at once. Flush then has no store and returns
        // false.
        core().releaseStore();
        new YSSensBeaconer(context, "", SPACE_ID).doEventBeacon("early", null);
        assertTrue(server.awaitPosts(1, 10000));
        assertEquals(List.of("early"), eventNames(server.getPosts().get(0).records));
        assertFalse(YSmartSensor.getInstance().flush());
    }

    @Test
    public void aFailedDatabaseFallsBackToTheHeapBuffer() throws Exception {
        start(config());
        // A second connection drops the table under the open SQLite buffer.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(context.getDatabasePath("YSmartSensor").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        other.execSQL("DROP TABLE EventLog");
        other.close();
        YSSensBeaconer beaconer = new YSSensBeaconer(context, "", SPACE_ID);
        // This beacon meets the missing table and is lost, and the core moves to the heap buffer,
        // which takes the later beacons.
        beaconer.doEventBeacon("lost", null);
        await(() -> core().getStore() instanceof InMemoryEventBuffer);

        beaconer.doEventBeacon("kept", null);
        await(() -> buffered().length() == 1);
        assertEquals(List.of("kept"), eventNames(flushAndReceive(1).records));
        await(() -> !BatchLogSender.isSending());
        assertEquals(0, buffered().length());
    }

    @Test
    public void ysSensPvRequestSendsAPageViewAndGivesTheBCookie() throws Exception {
        PageViewServer pageViews = new PageViewServer();
        AdRequestTask.host = pageViews.getAddress();
        try {
            start(config());
            String given = YSSensBucketTest.pageView(context);
            // The B cookie the PageViewServer set is the one getBcookie returns, and the log post
            // later sends it as "B=" plus the cookie.
            String bcookie = pageViews.getPageViews().get(0).bcookie;
            assertEquals(bcookie, given);

            // The logs are sent with it.
            new YSSensBeaconer(context, "", SPACE_ID).doEventBeacon("seen", null);
            await(() -> buffered().length() == 1);
            assertEquals("B=" + bcookie, flushAndReceive(1).cookie);
        } finally {
            pageViews.stop();
        }
    }

    @Test
    public void buffersKeepTheNewestRowsWithinTheClampedLimit() throws Exception {
        // 3 rows is below the least, 5.
        start(config(YSmartSensor.CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS, "3"));
        YSSensBeaconer beaconer = new YSSensBeaconer(context, "", SPACE_ID);
        for (int i = 1; i <= 7; i++) {
            beaconer.doEventBeacon("e" + i, null);
        }
        await(() -> eventNames(buffered()).equals(List.of("e3", "e4", "e5", "e6", "e7")));

        // The heap buffer keeps the same limit.
        core().initMemoryStore();
        for (int i = 1; i <= 7; i++) {
            beaconer.doEventBeacon("h" + i, null);
        }
        await(() -> eventNames(buffered()).equals(List.of("h3", "h4", "h5", "h6", "h7")));
    }

    @Test
    public void configRangesHoldAndTheUploadThreadFlushesAtTheSetFrequency() throws Exception {
        // Frequency 41 comes out as 20 and compression 5 as -1. Without CONSOLE_LOG, the flush
        // call is not logged.
        start(config(YSmartSensor.CONFIG_KEY_FLUSH_FREQUENCY_SECONDS, "41",
                YSmartSensor.CONFIG_KEY_COMPRESSION, "5"));
        assertEquals(20, core().getFlushFrequency());
        assertEquals(-1, (int) core().getCompression());
        YSmartSensor.getInstance().flush();
        assertFalse(errors().contains("YSmartSensorのメソッド flush() が呼ばれました。"));

        server.stop();
        // setUp again gives a new sensor and LogServer within the same test.
        setUp();
        start(config(YSmartSensor.CONFIG_KEY_FLUSH_FREQUENCY_SECONDS, "0",
                YSmartSensor.CONFIG_KEY_COMPRESSION, "9",
                YSmartSensor.CONFIG_KEY_CONSOLE_LOG, "1"));
        // Frequency 0 and compression 9 are kept as given.
        assertEquals(0, core().getFlushFrequency());
        assertEquals(9, (int) core().getCompression());
        // The upload thread sends the buffer on its own.
        new YSSensBeaconer(context, "", SPACE_ID).doEventBeacon("auto", null);
        assertTrue(server.awaitPosts(1, 10000));
        YSmartSensor.getInstance().flush();
        assertTrue(errors().contains("YSmartSensorのメソッド flush() が呼ばれました。"));

        // A row count that is not a number is passed over: the settings after it still hold.
        server.stop();
        setUp();
        start(config(YSmartSensor.CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS, "many"));
        // The space id set before the bad row count is still in place.
        assertEquals(SPACE_ID, core().getSpaceId());
    }

    @Test
    public void callsOutOfOrderAndFailedSendsAreRefusedOrKept() throws Exception {
        YSmartSensor sensor = YSmartSensor.getInstance();
        // Before start, flush and setBatchParam return false and log an error naming the method.
        assertFalse(sensor.flush());
        assertFalse(sensor.setBatchParam("service", "party"));
        assertTrue(errors().get(0).endsWith("YSmartSensor.start() を実行してからメソッド flush() を呼んで下さい。"));
        // start fails with a null context. Once the sensor has started, another start also fails.
        assertFalse(sensor.start(null, config()));
        start(config());
        assertFalse(sensor.start(context, config()));

        // With the server gone the send fails and the rows stay for a later flush.
        new YSSensBeaconer(context, "", SPACE_ID).doEventBeacon("later", null);
        await(() -> buffered().length() == 1);
        server.stop();
        // Flush returns true even with the server stopped: the failed send shows only in the
        // buffer and the posts.
        assertTrue(sensor.flush());
        await(() -> !BatchLogSender.isSending());
        // The failed send leaves the row in the buffer, and no post reached the server.
        assertEquals(List.of("later"), eventNames(buffered()));
        assertTrue(server.getPosts().isEmpty());
    }
}
