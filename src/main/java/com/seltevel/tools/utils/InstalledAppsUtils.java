/*
 * Lists every package that the package manager reports as installed, keeping only each package
 * name, in the order returned.
 */
package com.seltevel.tools.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.seltevel.tools.utils.DataStructures.AppData;

import java.util.ArrayList;

public class InstalledAppsUtils
{
    public static ArrayList<AppData> getAppList(Context context)
    {
        ArrayList<AppData> apps = new ArrayList<>();
        // Flag 0 asks for no extra metadata, since only packageName is read.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0))
        {
            apps.add(new AppData(info.packageName));
        }
        return apps;
    }
}
