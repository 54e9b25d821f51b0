/*
 * Forwards playable-ad outcomes (error, completed, closed) to one listener held in a static field,
 * logging each one first. Every dispatch checks for a null listener, so events raised before
 * setListener, or after it is given null, are only logged.
 */
package com.seltevel.events;

import com.seltevel.utils.Logger;

public class EventDispatcher
{
    public interface Listener
    {
        void onPlayableError(String message);

        void onPlayableCompleted();

        void onPlayableClosed();
    }

    private static Listener listener;

    /**
     * Replaces any earlier listener, because only one can be registered at a time.
     */
    public static void setListener(Listener _listener)
    {
        listener = _listener;
    }

    public static void playableError(String message)
    {
        Logger.d("TutoAds", "EventDispatcher::playableError " + message);
        if (listener != null) listener.onPlayableError(message);
    }

    public static void playableCompleted()
    {
        Logger.d("TutoAds", "EventDispatcher::playableCompleted");
        if (listener != null) listener.onPlayableCompleted();
    }

    public static void playableClosed()
    {
        Logger.d("TutoAds", "EventDispatcher::playableClosed");
        if (listener != null) listener.onPlayableClosed();
    }
}
