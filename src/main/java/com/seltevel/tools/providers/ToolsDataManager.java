package com.seltevel.tools.providers;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.seltevel.tools.utils.DataStructures.AppData;
import com.seltevel.tools.utils.InstalledAppsUtils;
import com.seltevel.tools.utils.Logger;

public class ToolsDataManager
{
    public static void setPrefValue(Context context, String pref_key, String pref_value)
    {
        // The same values serve both insert and update, so an update also rewrites the key column
        // with the same key.
        ContentValues values = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        values.put(ToolsProvider.TABLE_TOOLS_ROW_PREF_KEY, pref_key);
        values.put(ToolsProvider.TABLE_TOOLS_ROW_PREF_VALUE, pref_value);
        Logger.d("Tools", "ToolsDataManager:setPrefValue with pref_key " + pref_key + " value " + pref_value);
        // Every listed app gets its own copy of the value. An app whose provider cannot be reached
        // is skipped after logging.
        for (AppData data : InstalledAppsUtils.getAppList(context))
        {
            ContentProviderClient client = null;
            Cursor c = null;
            try
            {
                Uri uri = Uri.parse("content://" + data.getBundleID() + ".toolsprovider/tools");
                // With no provider for this authority the client is null, so the query throws; the
                // catch below logs it and the loop moves to the next app.
                client = context.getContentResolver().acquireContentProviderClient(uri);
                c = client.query(
                        uri,
                        new String[]{ToolsProvider.TABLE_TOOLS_ROW_PREF_VALUE},
                        ToolsProvider.TABLE_TOOLS_ROW_PREF_KEY+"=?",
                        new String[]{pref_key},
                        null);
                if (c!=null)
                {
                    // With no row for this key the value is inserted. Otherwise every row with
                    // this key is updated, so duplicate rows all get the new value.
                    if (c.getCount()==0)
                    {
                        resolver.insert(uri, values);
                    }
                    else
                    {
                        // Writes go through the resolver, while the acquired client is used only
                        // for the query.
                        resolver.update(uri, values, ToolsProvider.TABLE_TOOLS_ROW_PREF_KEY+"=?", new String[]{pref_key});
                    }
                }
                else
                {
                    Logger.d("Tools", "ToolsDataManager:setPrefValue query failed");
                }
            }
            catch (Exception e)
            {
                Logger.d("Tools", "ToolsDataManager:setPrefValue " + e.getMessage());
            }
            finally
            {
                if (c != null) c.close();
                if (client != null) client.release();
            }
        }
    }

    /**
     * Returns the value from the first app, in list order, whose provider holds the key; apps that
     * fail or lack it are skipped. Returns "" when no app has it, so a stored empty value and a
     * missing key look the same.
     */
    public static String getPrefValue(Context context, String pref_key)
    {
        for (AppData data : InstalledAppsUtils.getAppList(context))
        {
            ContentProviderClient client = null;
            Cursor c = null;
            try
            {
                Uri uri = Uri.parse("content://" + data.getBundleID() + ".toolsprovider/tools");
                client = context.getContentResolver().acquireContentProviderClient(uri);
                c = client.query(
                        uri,
                        new String[]{ToolsProvider.TABLE_TOOLS_ROW_PREF_VALUE},
                        ToolsProvider.TABLE_TOOLS_ROW_PREF_KEY+"=?",
                        new String[]{pref_key},
                        null);
                if (c!=null)
                {
                    // moveToFirst is false when there are zero rows; with several matching rows
                    // only the first is read.
                    if (c.moveToFirst())
                    {
                        // After moveToFirst the position is 0, so this reads column 0, which is
                        // pref_value as the only projected column.
                        int pos = c.getPosition();
                        return c.getString(pos);
                    }
                    else
                    {
                        Logger.d("Tools", "ToolsDataManager.getPrefValue pref_key not found " + data.getBundleID());
                    }
                }
                else
                {
                    Logger.d("Tools", "ToolsDataManager.getPrefValue query failed " + data.getBundleID());
                }
            }
            catch (Exception e)
            {
                Logger.d("Tools", "ToolsDataManager.getPrefValue " + e.getMessage());
            }
            finally
            {
                // Also runs after the early return, so the matching app's cursor and client are
                // released.
                if (c != null) c.close();
                if (client != null) client.release();
            }
        }
        // Reached when the app list is empty or no app returned the key.
        return "";
    }

    /**
     * Deletes every row with this key in each app that holds at least one.
     */
    public static void removePref(Context context, String pref_key)
    {
        ContentResolver resolver = context.getContentResolver();
        for (AppData data : InstalledAppsUtils.getAppList(context))
        {
            ContentProviderClient client = null;
            Cursor c = null;
            try
            {
                Uri uri = Uri.parse("content://" + data.getBundleID() + ".toolsprovider/tools");
                client = context.getContentResolver().acquireContentProviderClient(uri);
                c = client.query(
                        uri,
                        new String[]{ToolsProvider.TABLE_TOOLS_ROW_PREF_VALUE},
                        ToolsProvider.TABLE_TOOLS_ROW_PREF_KEY+"=?",
                        new String[]{pref_key},
                        null);
                if (c!=null)
                {
                    // Checking first means delete is sent only to providers that hold the key.
                    if (c.moveToFirst())
                    {
                        resolver.delete(uri, ToolsProvider.TABLE_TOOLS_ROW_PREF_KEY+"=?", new String[]{pref_key});
                    }
                }
                else
                {
                    Logger.d("Tools", "ToolsDataManager.clearPref query failed");
                }
            }
            catch (Exception e)
            {
                Logger.d("Tools", "ToolsDataManager:clearPref " + e.getMessage());
            }
            finally
            {
                if (c != null) c.close();
                if (client != null) client.release();
            }
        }
    }
}
