/*
 * Defines only the schema; the constructor passes the authority and the table names on to
 * SqliteProvider.
 */
package gn.com.android.backuprestore.device;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar): the calendars,
 * events and reminders tables with the columns the app reads and writes, kept in SQLite. As on
 * the phone, deleting an event deletes its reminders.
 */
public class CalendarProvider extends SqliteProvider {
    public static final String AUTHORITY = "com.android.calendar";
    private static final String[] TABLES = {"calendars", "events", "reminders"};

    public CalendarProvider() {
        super(AUTHORITY, TABLES, TABLES);
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER,"
                + " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER,"
                + " duration TEXT, eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0,"
                + " hasAlarm INTEGER NOT NULL DEFAULT 0, lastDate INTEGER, organizer TEXT,"
                + " rrule TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON events"
                + " BEGIN DELETE FROM reminders WHERE event_id = old._id; END");
    }
}
