// Stand-in for the store's install details (see InstallReferrerClient).
package com.android.installreferrer.api;

public class ReferrerDetails
{
    private final String install_referrer;
    private final long referrer_click_timestamp_seconds;
    private final long install_begin_timestamp_seconds;
    private final boolean google_play_instant;

    /**
     * Takes the four values directly, whereas the library's class reads them from a Bundle that
     * the store service returns.
     */
    public ReferrerDetails(String install_referrer, long referrer_click_timestamp_seconds,
                           long install_begin_timestamp_seconds, boolean google_play_instant)
    {
        this.install_referrer = install_referrer;
        this.referrer_click_timestamp_seconds = referrer_click_timestamp_seconds;
        this.install_begin_timestamp_seconds = install_begin_timestamp_seconds;
        this.google_play_instant = google_play_instant;
    }

    public String getInstallReferrer()
    {
        return install_referrer;
    }

    public long getReferrerClickTimestampSeconds()
    {
        return referrer_click_timestamp_seconds;
    }

    public long getInstallBeginTimestampSeconds()
    {
        return install_begin_timestamp_seconds;
    }

    public boolean getGooglePlayInstantParam()
    {
        return google_play_instant;
    }
}
