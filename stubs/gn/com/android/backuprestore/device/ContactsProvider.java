/*
 * A SQLiteOpenHelper with no file name keeps both tables in memory for the life of the provider.
 * The static block maps the paths and builds raw_contact_entities as a left join, so a raw contact
 * with no data rows still gives one row, with null data columns.
 */
package gn.com.android.backuprestore.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), backed by SQLite:
 * raw contacts and their data rows. Each raw contact is its own aggregated contact, so a contact id
 * is its raw contact id. Paths: contacts, contacts/#/display_photo (the photo data row's blob),
 * raw_contacts, raw_contacts/#/data, data and raw_contact_entities.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int DISPLAY_PHOTO = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int RAW_CONTACT_DATA = 4;
    private static final int DATA = 5;
    private static final int RAW_CONTACTS_ENTITY = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final HashMap<String, String> CONTACTS_COLUMNS = new HashMap<>();
    private static final String ENTITY_TABLE;

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#/" + ContactsContract.Contacts.Photo.DISPLAY_PHOTO, DISPLAY_PHOTO);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACT_DATA);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "raw_contact_entities", RAW_CONTACTS_ENTITY);
        for (String column : new String[] {"_id", "display_name", "starred", "has_phone_number"}) {
            CONTACTS_COLUMNS.put(column, column);
        }
        StringBuilder entity = new StringBuilder("(SELECT r._id AS _id, r._id AS contact_id,"
                + " r.account_name AS account_name, r.account_type AS account_type,"
                + " r.starred AS starred, d._id AS data_id,"
                + " d.mimetype AS mimetype, d.is_primary AS is_primary,"
                + " d.is_super_primary AS is_super_primary");
        for (int i = 1; i <= 15; i++) {
            entity.append(", d.data").append(i).append(" AS data").append(i);
        }
        ENTITY_TABLE = entity.append(" FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id)")
                .toString();
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_name TEXT, account_type TEXT, display_name TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0,"
                        + " has_phone_number INTEGER NOT NULL DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(", data15 BLOB)").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                builder.setTables("raw_contacts");
                // Unlike the phone's provider, the contacts path offers only these four columns,
                // and SQLiteQueryBuilder rejects any other column in the projection.
                builder.setProjectionMap(CONTACTS_COLUMNS);
                break;
            case RAW_CONTACTS:
                builder.setTables("raw_contacts");
                break;
            case DATA:
                builder.setTables("data");
                break;
            case RAW_CONTACTS_ENTITY:
                builder.setTables(ENTITY_TABLE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /**
     * Raw contacts go to raw_contacts; data rows to data (raw_contact_id from the values, or from
     * the path of raw_contacts/#/data). A name row sets the raw contact's display name and a phone
     * row marks it as having a number, as the real provider keeps them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, row));
            case RAW_CONTACT_DATA:
                row.put(Data.RAW_CONTACT_ID, Long.parseLong(uri.getPathSegments().get(1)));
                break;
            case DATA:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insertOrThrow("data", null, row);
        String rawContactId = row.getAsString(Data.RAW_CONTACT_ID);
        String mimetype = row.getAsString(Data.MIMETYPE);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)
                && row.getAsString(StructuredName.DISPLAY_NAME) != null) {
            db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
                    new Object[] {row.getAsString(StructuredName.DISPLAY_NAME), rawContactId});
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            db.execSQL("UPDATE raw_contacts SET has_phone_number = 1 WHERE _id = ?",
                    new Object[] {rawContactId});
        }
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
    }

    /**
     * The contact's display photo: the blob of its photo data row, handed out as a file. A contact
     * without one gives FileNotFoundException, as on the phone.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != DISPLAY_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT data15 FROM data"
                        + " WHERE raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                new String[] {uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE});
        byte[] photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        if (photo == null) {
            throw new FileNotFoundException("No photo for " + uri);
        }
        try {
            File file = File.createTempFile("photo", ".jpg", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(photo);
            out.close();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The phone's provider updates rows, but any update here throws.
        throw new UnsupportedOperationException("The app does not update contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The phone's provider deletes rows, but any delete here throws.
        throw new UnsupportedOperationException("The app does not delete contacts");
    }

    @Override
    public String getType(Uri uri) {
        // The phone's provider reports a MIME type for each of its paths, but here every URI gives
        // null.
        return null;
    }
}
