package com.seltevel.ads.models;

import android.webkit.JavascriptInterface;

import com.seltevel.ads.activity.Playable;

/**
 * The playable page's bridge, added to the page as "nativeBridge". The page calls
 * nativeBridge.openStore(); the SDK calls the page's window.dapiEvent(name, data) with
 * "ready" {viewable, width, height}, "viewableChange" {viewable} and "sizeChange" {width, height}.
 */
public class DapiBridge
{
    private final Playable playable;

    private boolean ready = false;
    private boolean viewable = false;
    private int width = 0;
    private int height = 0;
    private volatile boolean destroyed = false;

    public DapiBridge(Playable playable)
    {
        this.playable = playable;
    }

    // The first ready call hands the page the state so far and starts the countdown
    public void setReady(boolean ready)
    {
        if (destroyed || !ready || this.ready) return;
        this.ready = true;
        sendEvent("ready", "{\"viewable\":" + viewable + ",\"width\":" + width + ",\"height\":" + height + "}");
        playable.startTimer();
    }

    public void setViewable(boolean viewable)
    {
        if (this.viewable == viewable) return;
        this.viewable = viewable;
        if (ready) sendEvent("viewableChange", "{\"viewable\":" + viewable + "}");
    }

    public void resize(int width, int height)
    {
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        if (ready) sendEvent("sizeChange", "{\"width\":" + width + ",\"height\":" + height + "}");
    }

    // Called by the page on the bridge's own thread
    @JavascriptInterface
    public void openStore()
    {
        playable.runOnUiThread(() -> {
            if (!destroyed) playable.openStoreLinkFromJavascript();
        });
    }

    public void destroy()
    {
        destroyed = true;
    }

    private void sendEvent(String name, String data)
    {
        if (destroyed) return;
        playable.getWebView().evaluateJavascript("window.dapiEvent && dapiEvent('" + name + "', " + data + ");", null);
    }
}
