/*
 * Gathers the ad clicks that other installed apps recorded for the running app. It walks the
 * installed package list, builds each package's provider authority, and queries its referrers
 * table for rows whose bundle id equals this app's package name. The rows become Referrer objects
 * in the order found, app by app. A package whose query throws only adds a log line, so one
 * failing provider does not stop the scan.
 */
package com.seltevel.tools.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.seltevel.providers.TutoProvider;
import com.seltevel.tools.utils.DataStructures.AppData;
import com.seltevel.tools.utils.DataStructures.TutoAds.Referrer;
import com.seltevel.tools.utils.InstalledAppsUtils;
import com.seltevel.tools.utils.Logger;

import java.util.ArrayList;

public class TutoAdsPrefsManager
{
    // The ad clicks for this app that the installed apps' TutoProviders stored
    public static ArrayList<Referrer> getReferrers(Context context)
    {
        ArrayList<Referrer> referrers = new ArrayList<>();
        for (AppData data : InstalledAppsUtils.getAppList(context))
        {
            String bundle_id = data.getBundleID();
            if (bundle_id.indexOf("air.") == 0)
                bundle_id = bundle_id.substring(4);
            Uri uri = Uri.parse("content://" + bundle_id + ".tutoprovider/" + TutoProvider.TABLE_NAME_REFERRERS);
            // An app without the provider gives no cursor
            try (Cursor c = context.getContentResolver().query(
                    uri,
                    new String[]{TutoProvider.TABLE_REFERRERS_ROW_REFERRER, TutoProvider.TABLE_REFERRERS_ROW_TIMESTAMP},
                    TutoProvider.TABLE_REFERRERS_ROW_BUNDLE_ID + "=?",
                    new String[]{context.getPackageName()},
                    null))
            {
                // The indexes follow the projection: 0 is the referrer and 1 is the timestamp.
                while (c != null && c.moveToNext())
                {
                    referrers.add(new Referrer(c.getString(0), c.getLong(1)));
                }
            }
            catch (Exception e)
            {
                Logger.d("Tools", "TutoAdsPrefsManager:getReferrers " + data.getBundleID() + " " + e.getMessage());
            }
        }
        // Empty when no provider holds a click for this package.
        return referrers;
    }
}
