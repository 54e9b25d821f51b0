/*
 * Stores string preferences as pref_key/pref_value rows in a local SQLite table and serves them
 * through a content provider. Its authority is the package name plus ".toolsprovider", the same
 * address ToolsDataManager builds for each installed app. onCreate has to run before any other
 * call: it sets the static authority, URI matcher and content URI, and opens the writable database
 * through the nested helper. Query, insert, update and delete act only on the "tools" path and
 * notify the resolver after writes. getType returns null.
 */
package com.seltevel.tools.providers;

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
import android.util.Log;

public class ToolsProvider extends ContentProvider
{
    private static final int INDEX_TOOLS = 1;

    private static final String DATABASE_NAME = "seltevel_tools";
    private static final int DATABASE_VERSION = 1;

    private static String AUTHORITY;
    private static String URL_BASE;

    public static final String TABLE_TOOLS_ROW_PREF_KEY = "pref_key";
    public static final String TABLE_TOOLS_ROW_PREF_VALUE = "pref_value";
    public static final String TABLE_NAME_TOOLS = "tools";
    /**
     * pref_key has no unique constraint, so one row per key holds only if callers check before
     * inserting, as ToolsDataManager.setPrefValue does.
     */
    public static final String CREATE_DB_TABLE_TOOLS =
            "CREATE TABLE " + TABLE_NAME_TOOLS + " ("
                    + TABLE_TOOLS_ROW_PREF_KEY + " TEXT (256) NOT NULL, "
                    + TABLE_TOOLS_ROW_PREF_VALUE + " TEXT (1024) NOT NULL);";

    /**
     * Stays null until onCreate has run in this process.
     */
    public static Uri CONTENT_URI_TOOLS;

    private static UriMatcher uri_matcher;

    //---for databases---
    private SQLiteDatabase database;


    public boolean onCreate()
    {
        // For example, the package "com.a.b" gives the authority "com.a.b.toolsprovider".
        AUTHORITY= getContext().getPackageName() + ".toolsprovider";
        URL_BASE = "content://" + AUTHORITY + "/";

        // Matcher
        uri_matcher = new UriMatcher(UriMatcher.NO_MATCH);
        uri_matcher.addURI(AUTHORITY, TABLE_NAME_TOOLS, INDEX_TOOLS);

        // URI
        CONTENT_URI_TOOLS = Uri.parse(URL_BASE + TABLE_NAME_TOOLS);

        //---get a writable database---
        try
        {
            Context context = getContext();
            databaseManager dbManager = new databaseManager(context);
            // The first open creates the tools table through databaseManager.onCreate.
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

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // selectionArgs is concatenated as an array, so the log shows its reference, not its
        // values.
        Log.d("Tools", "ToolsProvider:query uri:" + uri.toString() + " selection:" + selection  + " " + selectionArgs);
        // Only the tools path builds a query; any other URI returns null.
        switch (uri_matcher.match(uri))
        {
            case INDEX_TOOLS:
                sqLiteQueryBuilder.setTables(TABLE_NAME_TOOLS);
                break;

            default:
                return null;
        }

        Cursor cursor = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for the notifyChange calls that insert, update and delete make on
        // this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        if (cursor!=null)
            Log.d("Tools", "ToolsProvider:query count:" + cursor.getCount());
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        Log.d("Tools", "ToolsProvider:insert uri:" + uri.toString() + " path:" + uri.getPath());
        if (uri_matcher.match(uri) == INDEX_TOOLS)
        {
            long row_id;
            Uri content_uri;

            //---add a new pref row---
            row_id = database.insert(TABLE_NAME_TOOLS, null, contentValues);
            // row_id is -1 when the insert failed, and then no URI is returned.
            Log.d("Tools", "ToolsProvider:insert row_id:" + row_id);
            //---if added successfully---
            if (row_id > 0)
            {
                //---append the row id to the URI---
                content_uri = ContentUris.withAppendedId(CONTENT_URI_TOOLS, row_id);
                // Notifies observers of the row URI, for example .../tools/3 for rowid 3.
                getContext().getContentResolver().notifyChange(content_uri, null);
                return content_uri;
            }
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs)
    {
        Log.d("Tools", "ToolsProvider:update uri:" + uri.toString() + " path:" + uri.getPath());
        // Returns the number of rows changed, or 0 for an unmatched URI or no matching rows. It
        // notifies only when at least one row changed.
        if (uri_matcher.match(uri) == INDEX_TOOLS)
        {
            int cnt;

            //---update the matching pref rows---
            cnt = database.update(TABLE_NAME_TOOLS, contentValues, selection, selectionArgs);
            Log.d("Tools", "ToolsProvider:update cnt:" + cnt);
            //---if updated successfully---
            if (cnt > 0)
            {
                getContext().getContentResolver().notifyChange(uri, null);
                return cnt;
            }
        }
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int cnt = 0;

        switch (uri_matcher.match(uri))
        {
            case INDEX_TOOLS:
                cnt = database.delete(TABLE_NAME_TOOLS, selection, selectionArgs);
                break;

            default:
                break;
        }

        // Notifies whatever the match or the count, even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return cnt;
    }

    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported for any URI.
        return null;
    }

    private static class databaseManager extends SQLiteOpenHelper
    {

        databaseManager(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        //---creates the database tool---
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(CREATE_DB_TABLE_TOOLS);
        }

        //---upgrades the database, drops the old table and recreates it---
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Dropping the table loses every stored preference whenever DATABASE_VERSION rises.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TOOLS);
            onCreate(db);
        }
    }
}
