/*
 * Holds the SDK-wide settings and provides device helpers. The production id and platform name set
 * at start live in static fields, while a launch counter and boolean flags live in private
 * SharedPreferences. The launch counter decides isFirstSession. The remaining methods read
 * package, screen and process state from the Context on each call.
 */
package com.seltevel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class Data
{
    /**
     * One preferences file holds both the session counter and any keys written with setKeyValue,
     * so a caller's key named "session_count" would collide with the counter.
     */
    private static final String PREFS_NAME = "seltevel_sdk";
    private static final String KEY_SESSION_COUNT = "session_count";

    private static String production_id;
    private static String platform_name;

    /**
     * Both values stay null until this runs, and isCustomPlatform reports true while the platform
     * name is null.
     */
    public static void setSettings(String _production_id, String _platform_name)
    {
        production_id = _production_id;
        platform_name = _platform_name;
    }

    public static String getProductionID()
    {
        return production_id;
    }

    public static String getPlatformName()
    {
        return platform_name;
    }

    // Every platform but Google Play ("android") is a custom store
    public static boolean isCustomPlatform()
    {
        // The match is exact and case-sensitive, so "Android" or a null platform name counts as
        // custom.
        return !"android".equals(platform_name);
    }

    public static void countSession(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        // Starts from 0, so the first call stores 1. apply writes to disk in the background but
        // updates the in-memory value at once, so a following isFirstSession already sees the new
        // count.
        prefs.edit().putInt(KEY_SESSION_COUNT, prefs.getInt(KEY_SESSION_COUNT, 0) + 1).apply();
    }

    public static boolean isFirstSession(Context context)
    {
        // True for a count of 0 (never counted) or 1 (the first launch); a second countSession
        // makes it false.
        return getPrefs(context).getInt(KEY_SESSION_COUNT, 0) <= 1;
    }

    public static boolean getBooleanValue(Context context, String key, boolean default_value)
    {
        return getPrefs(context).getBoolean(key, default_value);
    }

    public static void setKeyValue(Context context, String key, boolean value)
    {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getBundleID(Context context)
    {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Null when the package manager does not know this package.
            return null;
        }
    }

    public static boolean inForeground(Context context)
    {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Checks only this process's own importance, not which activity is in front.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isTablet(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Compares the masked size class with LARGE, so large and xlarge screens both count as
        // tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenHeight(Context context)
    {
        // Pixel height taken from the resources' current display metrics.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
