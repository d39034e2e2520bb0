/*
 * Defines only the schema, and a call counts as new unless the insert sets the flag.
 */
package gn.com.android.backuprestore.device;

import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;

/**
 * Stand-in for the phone's call log provider (authority call_log), backed by SQLite: the calls
 * table with the columns the app reads and writes, at CallLog.Calls.CONTENT_URI.
 */
public class CallLogProvider extends SqliteProvider {

    public CallLogProvider() {
        super(CallLog.AUTHORITY, new String[] {"calls"}, "calls");
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " date INTEGER, duration INTEGER, type INTEGER,"
                + " new INTEGER NOT NULL DEFAULT 1)");
    }
}
