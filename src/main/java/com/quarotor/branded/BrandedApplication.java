/*
 * Keeps one process-wide instance, published in onCreate, through which services, receivers and
 * tests share playback state: the media session, a detached copy of the selected podcast, which
 * player is current, and separate playing flags for the live stream and for podcasts. The flags
 * and the current player are plain unsynchronised fields, so each holds whatever its setter last
 * wrote, and nothing here keeps them consistent with each other. Realm is initialised in onCreate,
 * so Realm use elsewhere depends on the application having been created first.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds the state shared by the services and receivers: the media session, the selected podcast
 * and which player is current and playing.
 */
public class BrandedApplication extends Application
{
    public enum PlayerType
    {
        LISTENLIVE, PODCASTS
    }

    /**
     * Set in onCreate and null before it, so getContext returns null if called before the
     * application exists.
     */
    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    private Podcast selectedPodcast;
    private PlayerType currentPlayer;
    private boolean playing;
    private boolean podcastPlaying;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext()
    {
        return context;
    }

    public MediaSessionCompat getmSession()
    {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession)
    {
        this.mSession = mSession;
    }

    public Podcast getSelectedPodcast()
    {
        return selectedPodcast;
    }

    /** Selects the stored podcast with this URL, or none. */
    public void setSelectedPodcastURL(String url)
    {
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", url).findFirst();
        // The managed result is invalid once the realm closes on the next line, so an unmanaged
        // copy is kept; a URL with no match clears the selection instead of keeping the previous
        // one.
        selectedPodcast = podcast == null ? null : realm.copyFromRealm(podcast);
        realm.close();
    }

    public PlayerType getCurrentPlayer()
    {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer)
    {
        this.currentPlayer = currentPlayer;
    }

    /** Whether the live stream plays. */
    public boolean isPlaying()
    {
        return playing;
    }

    public void setPlaying(boolean playing)
    {
        this.playing = playing;
    }

    public boolean isPodcastPlaying()
    {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying)
    {
        this.podcastPlaying = podcastPlaying;
    }
}
