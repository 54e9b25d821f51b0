// Stand-in for the store's install-referrer service callback (see InstallReferrerClient).
package com.android.installreferrer.api;

public interface InstallReferrerStateListener
{
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
