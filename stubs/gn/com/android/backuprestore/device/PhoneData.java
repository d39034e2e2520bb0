package gn.com.android.backuprestore.device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * Stand-in for what a user keeps on the phone: puts contacts, messages and calls into the provider
 * stand-ins through the ContentResolver, as the phone's own contacts, messaging and dialer apps
 * do.
 */
public class PhoneData {
    public static final Uri SMS = Uri.parse("content://sms");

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
}
