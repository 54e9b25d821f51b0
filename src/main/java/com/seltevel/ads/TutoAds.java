package com.seltevel.ads;

import android.content.Context;

import com.seltevel.events.InstallTracker;
import com.seltevel.utils.Data;

public class TutoAds
{
    public static boolean initialized = false;

    // The SDK's start: the app calls it once per launch with its production id and store platform
    public static void init(Context context, String production_id, String platform_name)
    {
        Data.setSettings(production_id, platform_name);
        Data.countSession(context);
        initialized = true;

        if (Data.isCustomPlatform())
        {
            InstallTracker.trackCustom(context);
        }
        else
        {
            InstallTracker.trackAndroid(context);
        }
    }
}
