/*
 * Keeps referrer records in one SQLite table and serves them through a content provider whose
 * authority is the processed bundle id plus ".tutoprovider". onCreate has to run first: it fills
 * the static authority, URI matcher and content URI that insert, query and delete all depend on,
 * and opens the writable database through the nested SQLiteOpenHelper. Insert, query and delete
 * act only on the "referrers" path; other URIs get null or a zero count. Update does nothing and
 * returns 0, and getType throws for every URI.
 */
package com.seltevel.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.seltevel.utils.Data;

public class TutoProvider extends ContentProvider
{
    /**
     * Code that uri_matcher returns for the referrers path; any other URI gives
     * UriMatcher.NO_MATCH.
     */
    private static final int INDEX_REFERRER = 1;

    private static final String DATABASE_NAME = "seltevel";
    /**
     * Raising this makes databaseManager.onUpgrade drop and recreate the table, so every stored
     * referrer is lost.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These are static but set in onCreate, so they stay null until the provider has been created
     * in this process.
     */
    private static String PROVIDER_NAME;
    private static String URL_BASE;

    public static final String TABLE_REFERRERS_ROW_BUNDLE_ID = "bundle_id";
    public static final String TABLE_REFERRERS_ROW_PRODUCTION_APP_ID = "production_app_id";
    public static final String TABLE_REFERRERS_ROW_REFERRER = "referrer";
    public static final String TABLE_REFERRERS_ROW_TIMESTAMP = "timestamp";
    public static final String TABLE_NAME_REFERRERS = "referrers";
    /**
     * The table has no declared key, so a repeated bundle id still adds a new row; each row gets
     * SQLite's implicit rowid, which insert returns.
     */
    private static final String CREATE_DB_TABLE_AD_CLICKS =
            "CREATE TABLE " + TABLE_NAME_REFERRERS + " ("
                    + TABLE_REFERRERS_ROW_BUNDLE_ID + " TEXT (256)  NOT NULL, "
                    + TABLE_REFERRERS_ROW_PRODUCTION_APP_ID + " INT (10)  NOT NULL, "
                    + TABLE_REFERRERS_ROW_REFERRER + "  TEXT (512)  NOT NULL, "
                    + TABLE_REFERRERS_ROW_TIMESTAMP + " BIGINT (15) NOT NULL);";

    //---for ads clicks---
    public static Uri CONTENT_URI_AD_CLICKS;

    /**
     * Built in onCreate rather than here, because the authority is only known once a Context
     * exists.
     */
    private static UriMatcher uri_matcher;

    //---for databases---
    private SQLiteDatabase database;


    public boolean onCreate()
    {
        // For example, the bundle id "air.com.a.b" gives the authority "com.a.b.tutoprovider".
        PROVIDER_NAME = getProcessedBundleId(getContext()) + ".tutoprovider";
        URL_BASE = "content://" + PROVIDER_NAME + "/";

        // Matcher
        uri_matcher = new UriMatcher(UriMatcher.NO_MATCH);
        uri_matcher.addURI(PROVIDER_NAME, TABLE_NAME_REFERRERS, INDEX_REFERRER);

        // URI
        CONTENT_URI_AD_CLICKS = Uri.parse(URL_BASE + TABLE_NAME_REFERRERS);

        //---get a writable database---
        try
        {
            Context context = getContext();
            databaseManager dbManager = new databaseManager(context);
            // The first open runs databaseManager.onCreate, which creates the referrers table.
            database = dbManager.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            //---return null if fail to open database---
            database = null;
        }

        //---return true if database is opened OK---
        return (database != null);
    }

    //---Insert a record---
    public Uri insert(Uri uri, ContentValues values)
    {
        // An unmatched URI skips the database and falls through to return null.
        if (uri_matcher.match(uri) == INDEX_REFERRER)
        {
            // database.insert yields the new rowid, or -1 on failure. Only a positive id produces
            // a result URI; otherwise the method returns null.
            long id;
            Uri click_uri;

            //---add a new click---
            id = database.insert(TABLE_NAME_REFERRERS, null, values);

            //---if added successfully---
            if (id > 0)
            {
                //---append the click id to the URI---
                click_uri = ContentUris.withAppendedId(CONTENT_URI_AD_CLICKS, id);
                getContext().getContentResolver().notifyChange(click_uri, null);
                return click_uri;
            }
        }

        return null;
    }

    //---Query records---
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // Any path other than "referrers" yields a null cursor rather than an exception.
        if (uri_matcher.match(uri) != INDEX_REFERRER)
        {
            return null;
        }

        sqLiteQueryBuilder.setTables(TABLE_NAME_REFERRERS);
        // There is no grouping or having clause, and projection, selection and sort go straight to
        // SQLite. A null projection therefore returns all four columns.
        Cursor cursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the queried URI, so notifyChange calls from insert or delete can
        // signal it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    //---Update a record---
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs)
    {
        // Rows can only be added or deleted here; every update reports 0 rows.
        return 0;
    }


    //---delete the matching referrers---
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int cnt = 0;

        // Only the referrers path deletes anything; a null selection there removes every row.
        switch (uri_matcher.match(uri))
        {
            case INDEX_REFERRER:
                cnt = database.delete(TABLE_NAME_REFERRERS, selection, selectionArgs);
                break;

            default:
                break;
        }

        // This runs for matched and unmatched URIs alike, even when cnt is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    //---no type is supported for any URI---
    public String getType(Uri uri)
    {
        // The matched case has no body, so both branches reach the throw below.
        switch (uri_matcher.match(uri))
        {
            case INDEX_REFERRER:
        }

        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    private static class databaseManager extends SQLiteOpenHelper
    {

        databaseManager(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        //---creates the database table---
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(CREATE_DB_TABLE_AD_CLICKS);
        }

        //---upgrades the database delete old data---
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            // Drops every row before the empty table is recreated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_REFERRERS);
            onCreate(db);
        }
    }

    private String getProcessedBundleId(Context context)
    {
        String bundle_id = Data.getBundleID(context);
        // Strips "air." only when it is a prefix (index 0), so "air.com.x" becomes "com.x"; an id
        // that contains it elsewhere is kept unchanged.
        if (bundle_id.indexOf("air.") == 0)
            bundle_id = bundle_id.substring(4);
        return bundle_id;
    }
}
