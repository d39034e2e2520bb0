/*
 * Fills the providers with a fixed set of user data and reads some of it back as text. The seed
 * methods call the add methods, which all write through the given ContentResolver: a contact is
 * one raw-contact row plus name, number and optional photo rows keyed by its id, and an event's
 * reminders are linked by the id parsed from its insert URI. seedCalendarAndEmail adds the
 * calendar before the events, which all use calendar_id 1, and passes account JSON to the assist
 * service. events lists each event with its reminders, sorted by start time and then by minutes.
 */
package gn.com.android.backuprestore.device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import gn.com.android.backuprestore.serialize.entity.email.Account;
import gn.com.android.backuprestore.serialize.util.CommonUtil;

/**
 * Stand-in for what a user keeps on the phone: puts contacts, messages, calls, calendar events and
 * e-mail accounts into the stand-ins, as the phone's own contacts, messaging, dialer, calendar and
 * e-mail apps do.
 */
public class PhoneData {
    public static final Uri SMS = Uri.parse("content://sms");
    public static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
    public static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    public static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");

    /**
     * The start runner's set: 2 contacts (the first with a photo), 3 messages and 2 calls.
     */
    public static void seed(ContentResolver resolver, byte[] photo) {
        addContact(resolver, "Alice Green", "5550101", photo);
        addContact(resolver, "Bob Stone", "5550102", null);
        addSms(resolver, "5550101", "See you at noon", 1, 1700000000000L);
        addSms(resolver, "5550101", "On my way", 2, 1700000060000L);
        addSms(resolver, "5550102", "Call me back", 1, 1700000120000L);
        addCall(resolver, "5550101", CallLog.Calls.INCOMING_TYPE, 65, 1700000200000L);
        addCall(resolver, "5550102", CallLog.Calls.OUTGOING_TYPE, 12, 1700000300000L);
    }

    /**
     * A raw contact with a name row, a mobile number row and, when photo is not null, a photo row.
     */
    public static void addContact(ContentResolver resolver, String name, String number, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "Phone");
        values.put(RawContacts.ACCOUNT_TYPE, "Local Phone Account");
        long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));

        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        values.put(StructuredName.GIVEN_NAME, name.split(" ")[0]);
        values.put(StructuredName.FAMILY_NAME, name.split(" ")[1]);
        resolver.insert(Data.CONTENT_URI, values);

        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, values);

        if (photo != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            values.put(Photo.PHOTO, photo);
            resolver.insert(Data.CONTENT_URI, values);
        }
    }

    /**
     * A message; type 1 is received, 2 is sent.
     */
    public static void addSms(ContentResolver resolver, String address, String body, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("date", date);
        values.put("read", 1);
        resolver.insert(SMS, values);
    }

    public static void addCall(ContentResolver resolver, String number, int type, long duration, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.DATE, date);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * The phone's own calendar, with id 1.
     */
    public static void addCalendar(ContentResolver resolver) {
        ContentValues calendar = new ContentValues();
        calendar.put("account_name", "Phone");
        resolver.insert(CALENDARS, calendar);
    }

    /**
     * The start runner's set for a phone with calendar and e-mail: the calendar, 2 events (the
     * first with two reminders) and 2 e-mail accounts.
     */
    public static void seedCalendarAndEmail(ContentResolver resolver, AssistService assist) throws Exception {
        addCalendar(resolver);
        addEvent(resolver, "Dentist", 1700000000000L, 10, 1, 30, 2);
        addEvent(resolver, "Lunch", 1700100000000L, 15, 1);
        assist.writeEmailAccount(account("ann@example.com", "imap.example.com", 993));
        assist.writeEmailAccount(account("bob@example.org", "mail.example.org", 143));
    }

    /**
     * Adds an event to the phone's calendar, with reminders given as minutes and method pairs.
     */
    public static void addEvent(ContentResolver resolver, String title, long start, int... reminders) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", 1);
        event.put("title", title);
        event.put("dtstart", start);
        event.put("dtend", start + 3600000);
        event.put("eventTimezone", "UTC");
        event.put("hasAlarm", reminders.length > 0 ? 1 : 0);
        long id = Long.parseLong(resolver.insert(EVENTS, event).getLastPathSegment());
        for (int i = 0; i < reminders.length; i += 2) {
            ContentValues reminder = new ContentValues();
            reminder.put("event_id", id);
            reminder.put("minutes", reminders[i]);
            reminder.put("method", reminders[i + 1]);
            resolver.insert(REMINDERS, reminder);
        }
    }

    /**
     * Each event as "title start hasAlarm minutes/method...", in start order.
     */
    public static String events(ContentResolver resolver) {
        StringBuilder text = new StringBuilder();
        Cursor events = resolver.query(EVENTS, new String[] {"_id", "title", "dtstart", "hasAlarm"},
                null, null, "dtstart");
        while (events.moveToNext()) {
            text.append(text.length() > 0 ? ", " : "").append(events.getString(1)).append(' ')
                    .append(events.getLong(2)).append(' ').append(events.getInt(3));
            Cursor reminders = resolver.query(REMINDERS, new String[] {"minutes", "method"},
                    "event_id = ?", new String[] {events.getString(0)}, "minutes");
            while (reminders.moveToNext()) {
                text.append(' ').append(reminders.getInt(0)).append('/').append(reminders.getInt(1));
            }
            reminders.close();
        }
        events.close();
        return text.toString();
    }

    /**
     * The JSON of an account as the assist service gives it.
     */
    public static String account(String address, String server, int port) throws Exception {
        Account account = new Account();
        account.getAccountInfo().setEmailAddress(address);
        account.getAccountInfo().setSyncInterval(15);
        account.getImap().setAddress(server);
        account.getImap().setPort(port);
        account.getImap().setLogin(address);
        account.getStmp().setAddress(server);
        account.getStmp().setProtocol("smtp");
        return CommonUtil.getMapperInstance(false).writeValueAsString(account);
    }
}
