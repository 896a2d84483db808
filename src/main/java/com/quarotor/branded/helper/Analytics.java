/*
 * Wraps FirebaseAnalytics in a lazily created singleton and turns each tracking call into exactly
 * one logged event with a Bundle of string parameters. Streaming events carry action and source.
 * Podcast events carry action plus the podcast's id and title. Player events are named after the
 * lower-cased enum constant and carry source and podcast id.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

/**
 * Logs player and podcast events to Firebase Analytics.
 */
public class Analytics
{
    public enum PodcastPlayerEvent
    {
        AUDIO_PLAYBACK, AUDIO_PAUSE
    }

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context)
    {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the application context
     * is kept, and the context passed to any later call is ignored.
     */
    public static synchronized Analytics getInstance(Context context)
    {
        if (instance == null)
            instance = new Analytics(context.getApplicationContext());
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context)
    {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, PodcastPlaylist playlist, Context context)
    {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("podcast_id", podcast.podcastId);
        params.putString("podcast_title", podcast.title);
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context)
    {
        Bundle params = new Bundle();
        params.putString("source", source);
        params.putString("podcast_id", podcast.podcastId);
        // The event name comes from the constant, so AUDIO_PAUSE is logged as audio_pause.
        firebaseAnalytics.logEvent(event.name().toLowerCase(), params);
    }
}
