package gn.com.android.backuprestore.device;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the phone's messages provider (authority sms), backed by SQLite: one table of
 * messages with the columns the app reads and writes, at content://sms/.
 */
public class SmsProvider extends SqliteProvider {
    public static final String AUTHORITY = "sms";

    public SmsProvider() {
        super(AUTHORITY, new String[] {null}, "sms");
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
                + " date INTEGER, read INTEGER NOT NULL DEFAULT 0,"
                + " status INTEGER NOT NULL DEFAULT -1, type INTEGER, subject TEXT,"
                + " body TEXT, locked INTEGER NOT NULL DEFAULT 0,"
                + " error_code INTEGER NOT NULL DEFAULT 0)");
    }
}
