/*
 * Keeps sensor events in an SQLite EventLog table for batch sending, bounded by a row limit. The
 * constructor opens the database through EventDbHelper and precompiles the insert and count
 * statements. persist writes a record, trim drops the oldest rows beyond the limit, prepareToFlush
 * reads up to 40 rows oldest first into JSON and collects their IDs, and deleteEvents removes
 * those IDs afterwards. Each operation first checks isReady, and a caught failure in delete, read,
 * trim or insert calls cleanup and then flush, leaving the database null so later calls do
 * nothing.
 */
package jp.co.weltalin.android.yssens;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SqliteEventBuffer extends EventBuffer {

    /** SQLデータベース初期化用のSQL文.*/
    static final String[] initSql = {
            "DROP TABLE IF EXISTS RowCount;",
            "DROP TRIGGER IF EXISTS test_trigger_update;",
            "DROP TRIGGER IF EXISTS test_trigger_del;",
            "CREATE TABLE IF NOT EXISTS EventLog (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "TIMESTAMP INTEGER, " +
                    "TIMESTAMP_MS INTEGER, " +
                    "ETYPE INTEGER, " +
                    "SPACEID INTEGER, " +
                    "PAGEPARAMS TEXT, " +
                    "LINKDATA TEXT, " +
                    "CLICKINFO TEXT, " +
                    "LOGLEVEL INTEGER, " +
                    "RESERVED TEXT" +
                    ");",
            "CREATE INDEX IF NOT EXISTS eventlog_ts_idx ON EventLog (timestamp ASC);"};


    /** SQLデータベース. */
    private SQLiteDatabase database = null;

    /** SQLiteOpenHelperの派生クラス. */
    private EventDbHelper dbHelper = null;

    /** バッファ中に保持する最大ログ数. 5以上256以下の値をとる. */
    private int maxRows = 256;

    /** SQLのprecompileByteCode - INSERT文 */
    private SQLiteStatement insertStatement = null;

    /** SQLのprecompileByteCode - COUNT文 */
    private SQLiteStatement countStatement = null;

    /** SQLite InsertStatement/CountStatement の準備ができたかどうかのフラグ.*/
    private boolean prepared = false;

    /**
     * コンストラクタ.
     *
     * @param maxrows バッファ中に保持する最大ログ数
     */
    public SqliteEventBuffer(int maxrows) {
        try {
            if (database != null) {
                SensorUtils.logDebug("dbpointer 作成済み");
            } else {
                // maxrows is clamped to the range 5 to 256: 3 becomes 5, 1000 becomes 256, and 100
                // stays 100.
                maxRows = maxrows;
                if (maxRows < 5) {
                    maxRows = 5;
                }
                if (maxRows > 256) {
                    maxRows = 256;
                }

                // The helper, the database and both statements are set up under the object lock,
                // and prepared turns true only after both statements have compiled.
                synchronized(this) {
                    dbHelper = new EventDbHelper(SensorCore.getInstance().context);
                    database = dbHelper.getWritableDatabase();
                    insertStatement = database.compileStatement(
                            "INSERT INTO EventLog (ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, " +
                                    "SPACEID, PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED)" +
                                    " VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    countStatement = database.compileStatement("SELECT COUNT(id) FROM EventLog");
                    prepared = true;
                }

                // The thread is started only after the database and statements exist. If any step
                // above throws, the catch leaves database null and running false, so isReady
                // reports false and the buffer stays unusable.
                this.running = true;
                startThread();
            }
        } catch (Exception e) {
            // 何があってもdbPointerはnullに戻す
            database = null;
            this.running = false;
            SensorUtils.logException("YSSensSQLiteEventBuffer.YSSensSQLiteEventBuffer", e);
        }
    }


    /**
     * キューを空にしてデータベースを閉じる.
     */
    @Override
    public void cleanup() {
        try {
            // running is cleared before anything is closed, and the queue is emptied so pending
            // in-memory events are dropped.
            this.running = false;
            if (queue != null) {
                queue.clear();
            }

            // After the clear, a DUMMY record is offered through enqueue, so the queue holds that
            // record instead of being empty.
            EventRecord event = new EventRecord();
            event.setup(EventType.DUMMY, 0, null, null, null);
            enqueue(event);

            // Both statements are closed before the database they were compiled on.
            if (insertStatement != null) {
                insertStatement.close();
            }
            if (countStatement != null) {
                countStatement.close();
            }
            if (database != null && database.isOpen()) {
                database.close();
            }
            // The statements, prepared, database and dbHelper are reset even if the database was
            // already closed, so isReady reports false afterwards.
            insertStatement = null;
            countStatement = null;
            prepared = false;
            database = null;
            dbHelper = null;
        } catch (Exception e) {
            SensorUtils.logException("YSSensSQLiteEventBuffer.cleanup", e);
        }
    }

    /**
     * ログを削除する.
     *
     * @param deleteIDs 削除対象のログのID
     */
    @Override
    public void deleteEvents(ArrayList deleteIDs) {
        try {
            if (isReady()) {
                // The IDs are joined into an IN list; for IDs 3, 7 and 9 the clause is rowid IN
                // (3,7,9), which matches EventLog.ID because an INTEGER PRIMARY KEY column is the
                // rowid.
                String joined = SensorUtils.joinWithSeparator(deleteIDs, ',');
                String whereClause = "rowid IN (" + joined + ")";
                database.delete("EventLog", whereClause, null);
            }
        } catch (Exception e) {
            // On failure the database is closed and nulled, and the error is reported through
            // flush; later calls then fail isReady and do nothing.
            cleanup();
            flush();
            SensorUtils.logException("YSSensSQLiteEventBuffer.delete", e);
        }
    }

    /**
     * イベントをエンキューする.
     *
     * @param event イベント
     */
    @Override
    public void enqueue(EventRecord event) {
        // A missing queue or a null event is dropped without logging.
        if (this.queue == null) {
            return;
        }
        if (event == null) {
            return;
        }
        this.queue.offer(event);
    }

    /**
     * ログをJSONArray形式で取り出す.
     * 本メソッドを使用すると、引数で渡されたArrayListにバッファから取り出されたログのIDを追加する.
     *
     * @param array      イベントをJSONArray形式にして格納するリスト
     * @param deleteID   取り出したログのIDを格納するリスト
     * @param charLength 未使用
     */
    @Override
    public void prepareToFlush(JSONArray array, ArrayList deleteID, int charLength) {
        Cursor c = null;
        try {
            // When the database is unavailable, array and deleteID are left unchanged.
            if (!isReady()) {
                return;
            }
            String sql =
                    "SELECT ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, SPACEID, PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED" +
                    " FROM EventLog ORDER BY ID ASC";

            // Rows come back in insertion order by autoincrement ID, and the loop takes at most 40
            // per call. Each call starts from the first row again, so a table of 100 rows needs
            // three calls, each followed by deleteEvents, to drain.
            c = database.rawQuery(sql, null);
            if (c != null) {
                // For an empty result isAfterLast is already true, so nothing is added.
                c.moveToFirst();
                for (int ix = 0; !c.isAfterLast() && ix < 40; ix++) {
                    // Column indexes follow the SELECT list, so 8 is LOGLEVEL and 9 is RESERVED,
                    // whatever order the values are read in here.
                    long id = c.getLong(0);
                    long seconds = c.getLong(1);
                    int mills = c.getInt(2);
                    long etype = c.getLong(3);
                    long spaceid = c.getLong(4);
                    long loglevel = c.getLong(8);
                    String pageParamsJSON = c.getString(5);
                    String linkParam = c.getString(6);
                    String clickParamJSON = c.getString(7);
                    String reservedJSON = c.getString(9);

                    // The parsed object is discarded and a parse failure is only logged, so the
                    // row is still emitted.
                    if (reservedJSON != null) {
                        try {
                            // 予約カラムがJSONとして読めるかを確認する
                            JSONObject js = new JSONObject(reservedJSON);
                        } catch (JSONException je) {
                            SensorUtils.logException("YSSensSQLiteEventBuffer.prepareToFlush(1st)", je);
                        }
                    }

                    // A stored ETYPE outside the EventType ordinal range falls back to EVENT, so a
                    // bad value cannot index past values().
                    int ietype = (int) etype;
                    if (ietype < 0 || ietype > EventType.values().length - 1) {
                        ietype = EventType.EVENT.ordinal();
                    }
                    // These are rebuilt from the JSON text appendToDb wrote; a part that was
                    // missing at insert time was stored as an empty string.
                    YSSensPageParams pageParams = YSSensPageParams.fromJSON(pageParamsJSON);
                    LinkList links = LinkList.fromJson(linkParam);
                    ContextInfo clickinfo = ContextInfo.fromJson(clickParamJSON);

                    EventRecord se = new EventRecord();
                    se.setup(EventType.values()[ietype], spaceid, pageParams, links, clickinfo);
                    // Timestamps stored as INTEGER are handed back as decimal strings; for
                    // example, 12345 and 250 become "12345" and "250".
                    se.timeSeconds = String.valueOf(seconds);
                    se.timeMillis = String.valueOf(mills);
                    array.put(se.toJson());
                    // The ID is recorded only after the record reached array, so a row that throws
                    // while being rebuilt is never queued for deletion.
                    deleteID.add((int) id);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            // This is also reached when a row fails to rebuild; array and deleteID may then
            // already hold the rows read before it.
            cleanup();
            flush();
            SensorUtils.logException("YSSensSQLiteEventBuffer.prepareToFlush(2nd)", e);
        } finally {
            // Closed on every path, also when a row fails to parse.
            if (c != null) {
                c.close();
            }
        }
    }


    @Override
    public void trim() {
        try {
            if (isReady()) {
                // With maxRows 256 and 260 rows, diff is 4, and the four rows with the smallest
                // TIMESTAMP seconds are deleted; ordering is by timestamp, not by ID.
                int diff = getRowCount() - maxRows;
                if (diff > 0) {
                    // バッファから古いデータを削除する
                    String sql = "rowid IN (SELECT rowid FROM EventLog ORDER BY timestamp ASC LIMIT " + diff + ")";
                    database.delete("EventLog", sql, null);
                }
            }
        } catch (Exception e) {
            cleanup();
            flush();
            SensorUtils.logException("YSSensSQLiteEventBuffer.trim", e);
        }
    }


    @Override
    public void persist(EventRecord sev) {
        appendToDb(sev);
    }


    /**
     * This is synchronized like getRowCount, so the shared insertStatement is rebound and executed
     * as one step per call.
     */
    public synchronized void appendToDb(EventRecord sev) {
        try {
            if (isReady() && insertStatement != null) {

                // timeSeconds, timeMillis and eventId are parsed with Long.valueOf. Non-numeric
                // text throws NumberFormatException, which the SQLException catch below does not
                // take, so it reaches the caller.
                insertStatement.bindLong(1, Long.valueOf(sev.timeSeconds));
                insertStatement.bindLong(2, Long.valueOf(sev.timeMillis));
                // The event type is stored as its ordinal, which prepareToFlush maps back through
                // EventType.values().
                insertStatement.bindLong(3, sev.kind.ordinal());
                insertStatement.bindLong(4, Long.valueOf(sev.eventId)); // SpaceID

                String pageParams, clickinfo, reserved, linkData;
                // Missing page params, links or context info are stored as empty strings rather
                // than NULL.
                pageParams = sev.pageParams != null ? sev.pageParams.toJSON() : "";
                linkData = sev.links != null ? sev.links.toJson().toString() : "";
                clickinfo = sev.contextInfo != null ? sev.contextInfo.toJSON() : "";
                reserved = eventToJson(sev);

                insertStatement.bindString(5, pageParams);
                insertStatement.bindString(6, linkData);
                insertStatement.bindString(7, clickinfo);
                insertStatement.bindString(9, reserved);
                insertStatement.executeInsert();

                SensorUtils.logDebug("SQLite への INSERT 完了");
            }
        } catch (SQLException e) {
            cleanup();
            flush();
            SensorUtils.logException("YSSensSQLiteEventBuffer.appendToDB", e);
        }
    }

    /**
     * バッファが満杯かどうかを返す.
     *
     * @return バッファが満杯のときtrue、そうでないときfalse
     */
    @Override
    public boolean isFull() {
        // When the database is unavailable getRowCount gives 0, so the buffer reads as not full.
        // With maxRows 5 it is full at 5 rows.
        return getRowCount() >= maxRows;
    }

    /**
     * SQLが使用可能かどうかをチェックする.
     *
     * @return SQLが使用可能なときtrue、そうでないときfalse
     */
    @Override
    public boolean isReady() {
        // A closed or never-opened database logs this error on every call, so after cleanup each
        // guarded method logs once per attempt.
        if ((database == null) || !database.isOpen()) {
            SensorUtils.logErrorMessage("SQLite not open but attempt to access made.");
            return false;
        }
        return true;
    }

    @Override
    public void flush() {
        // The table is not touched here; the only effect is the call to config.onBufferError.
        config.onBufferError();
    }

    /**
     * 行数取得.
     *
     * @return EventLog テーブルの行数を返す
     */
    synchronized int getRowCount() {
        // A failing count query is logged and reported as 0 rows, the same as an unavailable
        // database, so trim deletes nothing and isFull returns false.
        int rows = 0;
        if (isReady() && countStatement != null) {
            try {
                rows = (int) countStatement.simpleQueryForLong();
            } catch (SQLiteException e) {
                SensorUtils.logException("YSSensSQLiteEventBuffer.getRowCount", e);
            }
        }
        return rows;
    }

    /**
     * Returns the text of an empty JSON object, "{}", for every record, so RESERVED always holds
     * {} for rows written by appendToDb.
     */
    private static String eventToJson(EventRecord sev) {
        return new JSONObject().toString();
    }
}
