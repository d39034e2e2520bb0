/*
 * Backs up and restores calendar events and their reminders through the Android calendar content
 * provider. On backup, readDataForBackup opens one cursor over the non-deleted events. nextEntity
 * then turns each row into a GnCalendar and looks up that event's reminders as two comma-joined
 * strings, and destroyDataForBackup closes the cursor. The calls must come in that order, and the
 * resolver field must stay set while entities are read. On restore, writeEntity picks a target
 * calendar, skips events already present, then inserts the event followed by its reminder rows.
 */
package gn.com.android.backuprestore.business.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import gn.com.android.backuprestore.business.AbstractBackupManager;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.calendar.GnCalendar;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CalenderBackupManager extends AbstractBackupManager{

    /**
     * Set in readDataForBackup and cleared in destroyDataForBackup; getmiuAndmethod queries
     * reminders through it, so it must be non-null during every nextEntity call.
     */
    private ContentResolver cr;
    /**
     * Event cursor shared by nextEntity and getDataCount; it advances one row per nextEntity call.
     */
    private Cursor cur;
    private final String CALENDAR_URI="content://com.android.calendar/calendars";
    private final String CALENDAR_EVENT_URI="content://com.android.calendar/events";
    private final String CALENDAR_REMINDER_URI="content://com.android.calendar/reminders";
    /**
     * Index into the two-element array returned by getmiuAndmethod.
     */
    private static final int MINUTES = 0;
    private static final int METHOD = 1;
    /**
     * Fallback reminder method on restore; 1 equals CalendarContract.Reminders.METHOD_ALERT.
     */
    private static final int METHOD_REMIND =1;

    @Override
    protected void readDataForBackup(Context context)
    {
        cr = context.getContentResolver();
        // Only rows with deleted = 0 are read, so events marked for deletion are not backed up.
        cur = cr.query(Uri.parse(CALENDAR_EVENT_URI), null, "deleted = ?", new String[] { "0" }, null);
    }

    @Override
    protected void destroyDataForBackup()
    {
        // Nulling the cursor makes any later nextEntity call return null instead of reading a
        // closed cursor.
        if (cur!= null){
            cur.close();
            cur=null;
        }
        cr = null;
    }

    @Override
    protected Entity nextEntity() {
        // Stays null once the cursor is missing or exhausted, which tells the caller that the
        // backup data is used up.
        Entity calendarentity = null;
        GnCalendar gncalendar = null;
        if (null != cur && cur.moveToNext()) {
            gncalendar = new GnCalendar();

            gncalendar.setCalendarId(cur.getLong(cur.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));

            gncalendar.setAllDay(cur.getInt(cur.getColumnIndex(CalendarContract.Events.ALL_DAY)));

            gncalendar.setDescription(cur.getString(cur.getColumnIndex(CalendarContract.Events.DESCRIPTION)));

            gncalendar.setDtEnd(cur.getLong(cur.getColumnIndex(CalendarContract.Events.DTEND)));

            gncalendar.setDtStart(cur.getLong(cur.getColumnIndex(CalendarContract.Events.DTSTART)));

            gncalendar.setEventTimezone(cur.getString(cur.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)));

            gncalendar.setHasAlarm(cur.getInt(cur.getColumnIndex(CalendarContract.Events.HAS_ALARM)));

            gncalendar.setTitle(cur.getString(cur.getColumnIndex(CalendarContract.Events.TITLE)));

            gncalendar.setLastDate(cur.getLong(cur.getColumnIndex(CalendarContract.Events.LAST_DATE)));
            gncalendar.setOrganizer(cur.getString(cur.getColumnIndex(CalendarContract.Events.ORGANIZER)));

            gncalendar.setRrule(cur.getString(cur.getColumnIndex(CalendarContract.Events.RRULE)));

            gncalendar.setDuration(cur.getString(cur.getColumnIndex(CalendarContract.Events.DURATION)));

            // The event's own id is not stored in the entity; it is used only to look up
            // reminders, since restore gives the event a new id.
            int eventId = cur.getInt(cur.getColumnIndex(CalendarContract.Events._ID));
            String[] miuAndmethod =getmiuAndmethod(eventId);
            gncalendar.setMinutes(miuAndmethod[MINUTES]);
            gncalendar.setMethod(miuAndmethod[METHOD]);
            calendarentity=gncalendar;
        }
        return calendarentity;
    }
    /**
     * Reads every reminder row of one event and returns minutes at index MINUTES and methods at
     * index METHOD, each joined with commas in the same row order. An event with one reminder of
     * 15 minutes and method 1 yields {"15", "1"}.
     */
    private String[] getmiuAndmethod(int id) {
        ArrayList<String> minutesArry = new ArrayList<String>();
        ArrayList<String> methodArry = new ArrayList<String>();
        String minutesArryStr = null;
        String methodArryStr = null;
        String[] miuAndmethod = null;
        
        Cursor cursor = null;
        try {
            cursor = cr.query(Uri.parse(CALENDAR_REMINDER_URI), null,
                    "event_id = ?", new String[] { String.valueOf(id) }, null);
            // A failed query or a null cursor lands in the catch block, so the lists keep whatever
            // rows were already collected and the joined strings are still built.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Each value is turned into a string before it is added, because both lists
                    // are later joined into text.
                    String str = "";
                    int minutes = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.MINUTES));
                    str += minutes;
                    minutesArry.add(str);
                    
                    String method = "";
                    int method_got = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.METHOD));
                    method += method_got;
                    methodArry.add(method);
                }

            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e("游标关闭失败");
                    LogUtil.e(e);
                }
            }
        }
        minutesArryStr = Utils.buildStringWithToken(minutesArry, ",");
        methodArryStr = Utils.buildStringWithToken(methodArry, ",");
        miuAndmethod = new String[]{minutesArryStr,methodArryStr};
        return miuAndmethod;
    }
    
    /**
     * Unlike getmiuAndmethod, this matches the reminder's own _ID rather than event_id and keeps
     * only the last row's method, returning 0 when no row is found.
     */
    @Deprecated
    private int getmethod(int id) {
        Cursor cursor = null;
        int method = 0;
        try {
            cursor = cr.query(Uri.parse(CALENDAR_REMINDER_URI), null, "_ID = ?",
                    new String[] { String.valueOf(id) }, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    method = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.METHOD));
                }
            }
            return method;
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e("游标关闭失败");
                    LogUtil.e(e);
                }
            }
        }
        return method;
    }

    @Override
    protected void beforeWriteDataToSystem(Context context) {

    }

    @Override
    protected void writeEntity(Context context, Entity data) {
        // The cast assumes every restored entity of this module is a GnCalendar.
        GnCalendar gncalendar = (GnCalendar)data;
        String account_name = "";
        // Default target calendar id when the calendars query returns no rows or fails.
        long hasAName = 1;
        List<Long> idlist = new ArrayList<Long>();
        //read the first calendar's id and account name, and collect all calendar ids
        Cursor calu = null;
        ContentResolver cr = context.getContentResolver();
        try {
            calu=cr.query(Uri.parse(CALENDAR_URI), null, null, null, null); 
            if (calu.getCount() > 0) {
                calu.moveToFirst();
                hasAName = calu.getLong(calu.getColumnIndex(CalendarContract.Calendars._ID));
                account_name= calu.getString(calu.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
                idlist.add(hasAName);
                while (calu.moveToNext()) {
                    idlist.add(calu.getLong(calu.getColumnIndex(CalendarContract.Calendars._ID)));
                }
            }
        }catch (Exception e){
            LogUtil.e(e);
        } finally {
            if (calu != null) {
                try {
                    calu.close();
                } catch (Exception e) {
                    LogUtil.e("游标关闭失败");
                    LogUtil.e(e);
                }
            }
        }
        ContentValues event = new ContentValues();
        // If the backed-up calendar id exists on this device, the event keeps it and its
        // organizer. Otherwise it goes to the first calendar listed, with that calendar's account
        // name as organizer. With calendars 3 and 5 and a backed-up id of 7, the event is written
        // to calendar 3.
        if(idlist.contains(gncalendar.getCalendarId())){
            event.put(CalendarContract.Events.CALENDAR_ID, gncalendar.getCalendarId());
            event.put(CalendarContract.Events.ORGANIZER, gncalendar.getOrganizer());
        }else {
            event.put(CalendarContract.Events.CALENDAR_ID, hasAName);
            event.put(CalendarContract.Events.ORGANIZER, account_name);
        }
        event.put(CalendarContract.Events.TITLE, gncalendar.getTitle());
        event.put(CalendarContract.Events.DESCRIPTION, gncalendar.getDescription());
        event.put(CalendarContract.Events.DTSTART, gncalendar.getDtStart());
        event.put(CalendarContract.Events.HAS_ALARM, gncalendar.getHasAlarm());  
        event.put(CalendarContract.Events.EVENT_TIMEZONE, gncalendar.getEventTimezone());
        event.put(CalendarContract.Events.RRULE, gncalendar.getRrule());
        event.put(CalendarContract.Events.ALL_DAY, gncalendar.getAllDay());
        // Only one of DURATION and DTEND is written: the duration when the backup has one,
        // otherwise the fixed end time.
        if (gncalendar.getDuration() != null) {
            event.put(CalendarContract.Events.DURATION, gncalendar.getDuration());
        }else {
            event.put(CalendarContract.Events.DTEND, gncalendar.getDtEnd());
        }

        // Restoring the same backup twice does not duplicate events, and reminders are added only
        // for a newly inserted event.
        if (!isCalenderExist(cr,gncalendar)) {
            Uri newEvent = cr.insert(Uri.parse(CALENDAR_EVENT_URI), event);
            // The provider returns the new event's URI, whose last path segment is its row id,
            // used to link the reminders.
            long id = Long.parseLong(newEvent.getLastPathSegment());

            String minutesStr = gncalendar.getMinutes();
            String methodStr = gncalendar.getMethod();
            // An event backed up without reminders gets none.
            if (TextUtils.isEmpty(minutesStr)) {
                return;
            }
            // Minutes and methods are parallel comma-joined lists where index i of each describes
            // one reminder; "10,30" with "1,2" gives two reminder rows, 10 minutes as alert and 30
            // minutes as email.
            String[] minutesArry = minutesStr.split(",");
            String[] methodsArry = methodStr.split(",");
            // Methods are paired by index only when both lists have the same length. Otherwise
            // every reminder gets METHOD_REMIND, so "10,30" with "2" gives two rows that both use
            // method 1.
            if (minutesArry.length == methodsArry.length){
                for (int i = 0; i < minutesArry.length; i++) {
                    // The same ContentValues is reused for each reminder, so it is cleared to drop
                    // the event columns and the previous reminder's values.
                    event.clear();
                    event.put(CalendarContract.Reminders.EVENT_ID, id);
                    // An empty minutes entry leaves MINUTES out of the row, and the provider
                    // applies its own handling.
                    if( !TextUtils.isEmpty(minutesArry[i])){
                        event.put(CalendarContract.Reminders.MINUTES, minutesArry[i]);
                    }
                    if( !TextUtils.isEmpty(methodsArry[i])){
                        event.put(CalendarContract.Reminders.METHOD, methodsArry[i]);
                    }else {
                        event.put(CalendarContract.Reminders.METHOD, METHOD_REMIND);
                    }
                    cr.insert(Uri.parse(CALENDAR_REMINDER_URI), event);
                }
            }else {
                for (int i = 0; i < minutesArry.length; i++) {
                    event.clear();
                    event.put(CalendarContract.Reminders.EVENT_ID, id);
                    if( !TextUtils.isEmpty(minutesArry[i])){
                        event.put(CalendarContract.Reminders.MINUTES, minutesArry[i]);
                    }
                    event.put(CalendarContract.Reminders.METHOD, METHOD_REMIND);
                    cr.insert(Uri.parse(CALENDAR_REMINDER_URI), event);
                }
            }
        }
    }
    /**
     * An event counts as existing when a non-deleted row has the same start time, the same end
     * time and the same title; TextUtils.equals treats two null titles as equal. A failed query
     * leaves the result false, so the event is inserted.
     */
    private boolean isCalenderExist(ContentResolver cr,GnCalendar gncalendar) {
        boolean isExist = false;
        Cursor cursor = null;
        try {
            // Only dtstart and deleted are filtered in the query, and end time and title are
            // compared row by row in Java.
            cursor= cr.query(Uri.parse(CALENDAR_EVENT_URI), null, "dtstart=?and deleted = ?",
                    new String[] { String.valueOf(gncalendar.getDtStart()),"0" }, null);
            if (cursor != null && cursor.getCount() > 0) {
                // The loop keeps scanning after a match, but that does not change the result once
                // it is true.
                while (cursor.moveToNext()) {
                    long dtend = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
                    String originTitle = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                    if (dtend == gncalendar.getDtEnd() && TextUtils.equals(originTitle, gncalendar.getTitle())){
                        isExist = true;
                    }
                }
            } 
        }catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e("游标关闭失败");
                    LogUtil.e(e);
                }
            }
        }
        return isExist;
    }
    @Override
    protected void afterWriteAllToSystem(Context context) {

    }

    @Override
    public long getModule() {
        // Module id that pairs this manager with its section of the backup data.
        return ModuleName.MODULE_CALENDAR;
    }

    @Override
    protected int getDataCount()
    {
        // Must be called after readDataForBackup and before destroyDataForBackup, since it reads
        // the event cursor directly.
        return cur.getCount();
    }

}
