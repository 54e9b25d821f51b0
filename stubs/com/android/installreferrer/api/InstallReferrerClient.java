// Stand-in for the store's install-referrer service client, which only the store's own repository
// serves. It answers with the install details recorded for this app through recordInstall, and
// SERVICE_UNAVAILABLE when none were recorded.
package com.android.installreferrer.api;

import android.content.Context;

import java.util.HashMap;

public class InstallReferrerClient
{
    public static final class InstallReferrerResponse
    {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    public static final class Builder
    {
        private final Context context;

        private Builder(Context context)
        {
            this.context = context;
        }

        public InstallReferrerClient build()
        {
            return new InstallReferrerClient(context.getPackageName());
        }
    }

    private static final HashMap<String, ReferrerDetails> recorded = new HashMap<>();

    private final String package_name;

    private InstallReferrerClient(String package_name)
    {
        this.package_name = package_name;
    }

    // What the store recorded when it installed the app; null clears it
    public static void recordInstall(String package_name, ReferrerDetails details)
    {
        recorded.put(package_name, details);
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    public void startConnection(InstallReferrerStateListener listener)
    {
        listener.onInstallReferrerSetupFinished(recorded.get(package_name) != null
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() throws android.os.RemoteException
    {
        return recorded.get(package_name);
    }

    // Nothing stays bound to this stand-in between calls
    public void endConnection()
    {
    }
}
