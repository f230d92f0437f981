/*
 * Keeps one lock-status row per package in a single SQLite table and exposes it through a content
 * URI. AccessService and AppListAdapter query it with ALL_COLUMNS and read the columns by the
 * index constants. Insert acts as an upsert by deleting the package's existing row first, and both
 * insert and delete notify observers. The database is opened writable once in onCreate and reused
 * for every later call.
 */
package com.evdelia.applockmanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;

public class AppLockContentProvider extends ContentProvider {


    public static final String AUTHORITY = "com.evdelia.applockmanager.applockprovider";

    // The URI for the app lock table.
    public static final String URL = "content://" + AUTHORITY + "/app_lock_table";

    public static final String PACKAGE = "packagename";
    public static final String APP_NAME = "appname";
    public static final String LOCK_STATUS = "lockstatus";

    /**
     * These indexes follow the order of ALL_COLUMNS. Callers read cursors by index after querying
     * with that projection, so reordering either one breaks them.
     */
    public static final int PACKAGE_INDEX = 0;
    public static final int APP_NAME_INDEX = 1;
    public static final int LOCK_STATUS_INDEX = 2;

    public static final String APP_LOCK_TABLE_NAME="app_lock_table";


    public static String[] ALL_COLUMNS = new String[]{
            PACKAGE,        //0
            APP_NAME,       //1
            LOCK_STATUS     //2

    };


    static final String DB_NAME = "apkdb3";

    static final int DB_VERSION = 1;


    private SQLiteDatabase dbase;
    /**
     * The table has no key or unique constraint, so keeping one row per package depends on insert
     * deleting before it inserts.
     */
    static final String CREATE_DB_TABLE =

                " CREATE TABLE " + APP_LOCK_TABLE_NAME +
                        " ( " + PACKAGE + " TEXT NOT NULL," + "     "
                        + APP_NAME + " TEXT ," + "      "
                        + LOCK_STATUS + " TEXT NOT NULL);";



    //Create the database
    @Override
    public boolean onCreate() {
        // create the app database
        Context context = getContext();
        MyDatabaseHelper dbHelper = new MyDatabaseHelper(context);
        // Returns true once a writable database opens; MyDatabaseHelper.onCreate creates the table
        // on first open.
        dbase = dbHelper.getWritableDatabase();
        if (dbase != null) {
            return true;
        }


        return false;

    }

    //Query to get data from the database
    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor c = null;

        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            // The URI is not parsed: every query reads app_lock_table, and the URI is used only
            // for change notification.
            qb.setTables(APP_LOCK_TABLE_NAME);

            c = qb.query(
                    dbase,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);

            /**
             * register to watch a content URI for changes
             */
            c.setNotificationUri(getContext().getContentResolver(), uri);


        } catch (Exception e) {
            // On any failure this returns the cursor as it stands, which may be null, so callers
            // must handle a null cursor.
            return c;
        }
        return c;



    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    public static Uri getContentUri()
    {
        return Uri.parse(URL);
    }


    //Insert a record into the table, replacing any record for the same package
    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri lUri = null;
        try {
            // Removing the package's old row first keeps one row per package. For example,
            // inserting "locked" and then "unlocked" for the same package leaves only the
            // "unlocked" row.
            dbase.delete(APP_LOCK_TABLE_NAME, PACKAGE+"=?", new String[]{values.getAsString(PACKAGE)});
            long rowID = dbase.insert(APP_LOCK_TABLE_NAME, "", values);
            /**
             * If record is added successfully
             */
            if (rowID > 0) {
                // SQLiteDatabase.insert returns -1 on failure, so a URI is built and observers are
                // notified only for a real row id.
                lUri = ContentUris.withAppendedId(getContentUri(), rowID);
                getContext().getContentResolver().notifyChange(lUri, null);
            }
        } catch (Exception e) {
            return lUri;
        }

        return lUri;

    }

    //Delete records from the table; always reports 0
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int cnt = 0;
        // Passes the selection and its arguments straight to SQLite; a null selection removes
        // every row.
        dbase.delete(APP_LOCK_TABLE_NAME,
                selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }



    //Updates are not supported
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int cnt = 0;

        return cnt;
    }



    private static class MyDatabaseHelper extends SQLiteOpenHelper {

        MyDatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DB_TABLE);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table, so every stored lock status is lost when DB_VERSION
            // rises.
            db.execSQL("DROP TABLE IF EXISTS " + APP_LOCK_TABLE_NAME);
            onCreate(db);
        }
    }
}
