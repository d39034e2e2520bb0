/*
 * The helper has no file name, so its tables live in an in-memory database that is lost with the
 * provider. An unmatched URI throws, and an insert that SQLite rejects returns null.
 */
package gn.com.android.backuprestore.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in base for the phone's simple providers: each path of the authority is one SQLite table,
 * queried, inserted, updated and deleted as the app asks. The tables start empty.
 */
public abstract class SqliteProvider extends ContentProvider {
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final String[] tables;
    private SQLiteOpenHelper helper;

    /**
     * paths[i] (null for the authority itself) is served by the table tables[i].
     */
    protected SqliteProvider(String authority, String[] paths, String... tables) {
        this.tables = tables;
        for (int i = 0; i < tables.length; i++) {
            matcher.addURI(authority, paths[i], i);
        }
    }

    protected abstract void createTables(SQLiteDatabase db);

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private String table(Uri uri) {
        int match = matcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return tables[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported, whereas the platform SMS provider reports one.
        return null;
    }
}
