/*
 * Immutable value object that carries one ad: its playable page link, its store and fallback web
 * links, its tracking links and its VAST data. Being Serializable lets it travel in an Intent
 * extra, which works only because TrackerModel and VastModel are Serializable too.
 */
package com.seltevel.ads.models;

import java.io.Serializable;

// One ad as the app hands it to an ad screen, in the Intent's "ad_model" extra
public class AdModel implements Serializable
{
    private final String playable_link;
    private final String click_through_link;
    private final String click_through_alternative_link;
    private final TrackerModel tracker;
    private final VastModel vast_model;

    /**
     * Stores the references as given, without checks, so any argument may be null and its getter
     * then returns null.
     */
    public AdModel(String playable_link, String click_through_link, String click_through_alternative_link,
                   TrackerModel tracker, VastModel vast_model)
    {
        this.playable_link = playable_link;
        this.click_through_link = click_through_link;
        this.click_through_alternative_link = click_through_alternative_link;
        this.tracker = tracker;
        this.vast_model = vast_model;
    }

    public String getPlayableLink()
    {
        return playable_link;
    }

    public String getClickThroughLink()
    {
        return click_through_link;
    }

    public String getClickThroughAlternativeLink()
    {
        return click_through_alternative_link;
    }

    public TrackerModel getTracker()
    {
        return tracker;
    }

    public VastModel getVastModel()
    {
        return vast_model;
    }
}
