/*
 * Serializable holder for the single referrer string an ad carries.
 */
package com.seltevel.ads.models;

import java.io.Serializable;

public class VastModel implements Serializable
{
    private final String referrer;

    public VastModel(String referrer)
    {
        this.referrer = referrer;
    }

    public String getReferrer()
    {
        return referrer;
    }
}
