/*
 * Opens the "YSmartSensor" database at schema version 1. Creating it runs
 * SqliteEventBuffer.initSql in array order. An upgrade only drops the RowCount table and two
 * triggers, and leaves EventLog as it is.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class EventDbHelper extends SQLiteOpenHelper {


    public EventDbHelper(Context context) {
        super(context, "YSmartSensor", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        for (int i = 0; i < SqliteEventBuffer.initSql.length; i++) {
            database.execSQL(SqliteEventBuffer.initSql[i]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS RowCount;");
        database.execSQL("DROP TRIGGER IF EXISTS test_trigger_update;");
        database.execSQL("DROP TRIGGER IF EXISTS test_trigger_del;");
    }
}
