/*
 * Holds the ad taken from the launching Intent and turns screen events into calls of the ad's
 * tracking links through InstallTracker.callUrl. The link and referrer fields start as null and
 * are assigned nowhere in this class; trackEvent and openStore only read them, and a link that is
 * null or empty is simply not called. openStore reports the click first, then records it through
 * the content resolver under the advertised package id, and only then opens the store, or the web
 * link when no app handles the store link.
 */
package com.seltevel.ads.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltevel.ads.models.AdModel;
import com.seltevel.events.InstallTracker;
import com.seltevel.providers.TutoProvider;
import com.seltevel.utils.Data;
import com.seltevel.utils.Logger;

// The ad screens' base: the ad from the launching Intent, its links, event tracking and the store click
public class AdActivityBase extends Activity
{
    /**
     * Key of the Intent extra holding the serialized AdModel; whoever starts an ad screen must put
     * the model under this key.
     */
    public static final String EXTRA_AD_MODEL = "ad_model";

    /**
     * Null when the launching Intent carries no extra under EXTRA_AD_MODEL.
     */
    protected AdModel ad_model;

    /**
     * url_store must parse into a Uri whose id query parameter names the advertised package, since
     * openStore stores that value with the click.
     */
    protected String url_store;
    protected String url_web;
    protected String event_impression;
    protected String event_open;
    protected String event_close;
    protected String event_error;
    protected String event_click;
    /**
     * Referrer text stored with each click in openStore.
     */
    protected String referrer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException if the extra holds some other Serializable type.
        ad_model = (AdModel) getIntent().getSerializableExtra(EXTRA_AD_MODEL);
    }

    // event: 1 impression, 2 open, 3 close
    protected void trackEvent(int event, int ad_type)
    {
        String link = null;
        // Any event code other than 1, 2 or 3 leaves link null, so only the log line runs and
        // nothing is called; trackEvent(2, t), for example, calls event_open.
        switch (event)
        {
            case 1:
                link = event_impression;
                break;
            case 2:
                link = event_open;
                break;
            case 3:
                link = event_close;
                break;
        }
        Logger.d("TutoAds", "AdActivityBase::trackEvent " + event + " ad_type " + ad_type);
        callLink(link);
    }

    protected void openStore(int ad_type)
    {
        Logger.d("TutoAds", "AdActivityBase::openStore ad_type " + ad_type);
        // The click is reported before anything else, so it goes out even if no activity can show
        // the store link.
        callLink(event_click);

        // The advertised app finds this click in our TutoProvider once it is installed
        Uri store_uri = Uri.parse(url_store);
        ContentValues values = new ContentValues();
        values.put(TutoProvider.TABLE_REFERRERS_ROW_BUNDLE_ID, store_uri.getQueryParameter("id"));
        values.put(TutoProvider.TABLE_REFERRERS_ROW_PRODUCTION_APP_ID, Data.getProductionID());
        values.put(TutoProvider.TABLE_REFERRERS_ROW_REFERRER, referrer);
        // Seconds, not milliseconds: 5000 ms stored here becomes 5.
        values.put(TutoProvider.TABLE_REFERRERS_ROW_TIMESTAMP, System.currentTimeMillis() / 1000L);
        // The row is written before the store activity starts, so it already exists when the user
        // lands in the store.
        getContentResolver().insert(TutoProvider.CONTENT_URI_AD_CLICKS, values);

        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, store_uri));
        }
        catch (ActivityNotFoundException e)
        {
            // Reached only when no activity resolves the store Uri; the web link is opened with
            // the same ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_web)));
        }
    }

    private void callLink(String link)
    {
        // Null and empty links are skipped, so a tracker entry that is absent or blank produces no
        // request.
        if (link != null && !link.isEmpty())
        {
            InstallTracker.callUrl(link, "");
        }
    }
}
