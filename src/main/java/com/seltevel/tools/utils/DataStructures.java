/*
 * Plain immutable value holders for the tools code: a package's bundle id and, grouped under
 * TutoAds, one stored ad click.
 */
package com.seltevel.tools.utils;

public class DataStructures
{
    /**
     * One installed package, identified by its package name.
     */
    public static class AppData
    {
        private final String bundle_id;

        public AppData(String bundle_id)
        {
            this.bundle_id = bundle_id;
        }

        public String getBundleID()
        {
            return bundle_id;
        }
    }

    public static class TutoAds
    {
        // An ad click stored by the app that showed the ad: referrer text and Unix seconds
        public static class Referrer
        {
            private final String referrer;
            private final long timestamp;

            /**
             * TutoAdsPrefsManager fills the timestamp from the provider's timestamp column, which
             * openStore writes in seconds.
             */
            public Referrer(String referrer, long timestamp)
            {
                this.referrer = referrer;
                this.timestamp = timestamp;
            }

            public String getReferrer()
            {
                return referrer;
            }

            public long getTimestamp()
            {
                return timestamp;
            }
        }
    }
}
