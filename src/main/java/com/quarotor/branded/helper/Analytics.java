/*
 * Turns player actions into Firebase Analytics events. Each public tracker picks an event name
 * (streaming_player, podcast or podcast_player) and hands its action, optional referrer and
 * optional podcast to log, which builds the parameter bundle. One lazily created instance serves
 * every caller and keeps no state; the Context is used only inside each call to reach
 * FirebaseAnalytics.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/**
 * Logs player events to Firebase Analytics, one event a call.
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK, AUDIO_PAUSE
    }

    private static Analytics instance;

    /**
     * Synchronized so that two threads calling at once can't each create an instance.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String referrer, Context context) {
        log("streaming_player", action, referrer, null, context);
    }

    /** The referrer is left out when null. */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String referrer, Context context) {
        log("podcast", action, referrer, podcast, context);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String referrer, Podcast podcast, Context context) {
        // The enum constant's name is the action, so the logged value is AUDIO_PLAYBACK or
        // AUDIO_PAUSE.
        log("podcast_player", event.name(), referrer, podcast, context);
    }

    private void log(String name, String action, String referrer, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        // A null referrer or podcast adds no key, so streaming events carry only action and
        // referrer.
        if (referrer != null) {
            params.putString("referrer", referrer);
        }
        if (podcast != null) {
            params.putString("podcast", podcast.getTitle());
        }
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }
}
