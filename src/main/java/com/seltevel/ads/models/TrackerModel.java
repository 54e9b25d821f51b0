/*
 * Serializable wrapper around a map from tracking event name to link.
 */
package com.seltevel.ads.models;

import java.io.Serializable;
import java.util.HashMap;

// The ad's tracking links by event name
public class TrackerModel implements Serializable
{
    private final HashMap<String, String> event_links;

    public TrackerModel(HashMap<String, String> event_links)
    {
        this.event_links = event_links;
    }

    /**
     * Null for a name that has no entry in the map.
     */
    public String getEventLink(String name)
    {
        return event_links.get(name);
    }
}
