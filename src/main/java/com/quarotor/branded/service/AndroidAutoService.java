/*
 * Exposes the live stream and stored podcasts to media browser clients such as Android Auto, and
 * turns their transport commands into intents for StreamService or PodcastService. onCreate builds
 * or reuses one MediaSessionCompat kept on the application object, hands its token to the browser
 * framework and installs a callback for play, pause, stop, custom seek and media-button events.
 * onLoadChildren serves a browse tree read from Realm: the root lists Listen Live and, when
 * playlists exist, a Podcasts folder, while deeper levels are delegated to PodcastService helpers.
 * The service chosen for resume and stop depends on the application's current player type and
 * playing flags.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat
{

    /**
     * Browse root id returned by onGetRoot; onLoadChildren compares parentId against it and
     * PODCASTS_MEDIA_ID to pick a level, treating any other id as a playlist.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    /**
     * Id of the playable live item; playAndroidAuto treats any other id as a podcastId to look up.
     */
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    /**
     * Custom action strings compared in onCustomAction, each mapped to the PodcastService forward
     * or backward action.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    /**
     * Shared through BrandedApplication, so it may already exist when this service starts, in
     * which case it is reused instead of created.
     */
    protected MediaSessionCompat mSession;

    private MediaSessionCompat.Token mSessionToken;
    /**
     * Built on the session's own token; stays null if its constructor throws RemoteException.
     */
    protected MediaControllerCompat mController;

    /**
     * The session is set up during creation so the browser service holds its token by the time
     * clients connect.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        setupMediaSession();
    }

    /**
     * The session is obtained first, then flags and active state are set, the token is published
     * and the callback attached; each step after the branch relies on mSession being non-null.
     */
    private void setupMediaSession()
    {

        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing pending intent is
        // reused with its extras replaced.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0,
                new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);

        // Reuse the application-wide media session if one already exists
        if (BrandedApplication.getContext().getmSession() == null)
        {
            // Stored on the application so later instances take the else branch; a reused session
            // does not get the receiver or pending intent built above.
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, pendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        }
        else
        {
            mSession = BrandedApplication.getContext().getmSession();
        }

        try {
            mController = new MediaControllerCompat(this, mSession.getSessionToken());
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        // Runs in both branches, so a reused session has its flags reset and is reactivated each
        // time this service is created.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);
        // Replaces any callback already on the shared session, so transport commands reach this
        // instance's callback.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Every client, whatever its package or uid, receives the same root with no extras; none is
     * refused, since refusal would need a null return.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    /**
     * Opens a Realm instance on every call and loads all playlists sorted by title, even for
     * levels that do not use them. Only the root branch closes the realm and sends the result
     * here; the other branches pass both on unclosed and unsent.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        //Setup media items
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();

        RealmResults<PodcastPlaylist> playlistResults = realm.where(PodcastPlaylist.class)
                .findAll()
                .sort("title", Sort.ASCENDING);

        if (parentId.equals(ROOT_MEDIA_ID))
        {
            //then this is the root and we should return the items
            //at the top level. In this case: listen live & podcasts

            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            // Listen Live is FLAG_PLAYABLE, so selecting it reaches onPlayFromMediaId with
            // LISTEN_LIVE_MEDIA_ID.
            builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            builder.setTitle("Listen Live");
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(item);

            // The Podcasts folder is FLAG_BROWSABLE and listed only when at least one playlist
            // exists; with zero playlists the root holds just the live item.
            if (playlistResults.size() > 0)
            {
                builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(PODCASTS_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                builder.setTitle("Podcasts");
                item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);
            }

            realm.close();
            result.sendResult(mediaItems);
        }
        else if (parentId.equals(PODCASTS_MEDIA_ID))
        {
            // playlistResults is a Realm query result tied to realm, so the realm has to stay open
            // while the helper reads it.
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlistResults, mediaItems, this);
        }
        else
        {
            //then they have clicked one of the playlists. We'll want to show a list of the items in the playlist for the user
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    /**
     * Handlers forward to playAndroidAuto, resumeAndroidAuto or stopAndroidAuto, then log
     * analytics with an android auto source only when Utility.isCarUiMode reports car mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback()
    {
        @Override
        public void onPlay()
        {
            super.onPlay();
            System.out.println("PLAY");

            //play the station
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                // If in the car, update analytics
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause()
        {
            super.onPause();
            System.out.println("PAUSE");

            //stop the station
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                // If in the car, update analytics
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        // Stop is handled exactly like pause, including the pause analytics label.
        @Override
        public void onStop()
        {
            super.onStop();
            System.out.println("STOP");

            //stop the station
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                // If in the car, update analytics
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            //mediaId is either the listen live item or the id of a stored podcast
            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                // If in the car, update analytics
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // The query and extras are ignored; a search request simply resumes whichever player is
        // current.
        @Override
        public void onPlayFromSearch(String query, Bundle extras)
        {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");

            //resume whichever player is current
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                // If in the car, update analytics
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // Both seek actions go to PodcastService whatever player is current; any other action
        // string does nothing.
        @Override
        public void onCustomAction(String action, Bundle extras)
        {
            super.onCustomAction(action, extras);
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD))
            {
                //Let's go back 30 seconds.
                Intent svcIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, svcIntent);
            }
            else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD))
            {
                Intent svcIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, svcIntent);
            }

        }

        // super is never called, so keys not matched below get no default handling and false is
        // returned. Only ACTION_DOWN events are acted on, so one press triggers once rather than
        // on both down and up.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent)
        {
            if (mSession != null)
            {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()))
                {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    if (event == null)
                        return false;

                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;

                    switch (event.getKeyCode())
                    {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // The toggle decides from the application's isPlaying flag, while
                            // stopAndroidAuto and resumeAndroidAuto choose their service from
                            // getCurrentPlayer.
                            if (BrandedApplication.getContext().isPlaying())
                            {
                                stopAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            }
                            else
                            {
                                resumeAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            return true;

                        // Explicit play, pause and stop keys send no analytics, unlike the toggle.
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumeAndroidAuto();
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            stopAndroidAuto();
                            return true;
                    }
                }
            }

            return false;
        }
    };

    /**
     * Static nested class, so it can be instantiated on its own as the media button component
     * given to the session. It only reads and prints the key event and aborts the broadcast; it
     * starts no playback itself.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver
    {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
                return;

            // Each delivery overwrites the stored event before it is read.
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                System.out.println(event.getAction());
            } catch (Exception e) {
            }

            // abortBroadcast only has an effect when the broadcast is ordered.
            this.abortBroadcast();
        }


    }

    /**
     * Any id other than the live id is looked up as a podcastId in Realm; an unknown id does
     * nothing beyond opening and closing the realm.
     */
    private void playAndroidAuto(String mediaId)
    {
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID))
        {
            System.out.println("SHOULD PLAY LISTEN LIVE");

            //then we play the listen live radio station
            Intent svcIntent = new Intent(AndroidAutoService.this, StreamService.class);
            svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, svcIntent);
        }
        else
        {
            Realm realm = Realm.getDefaultInstance();

            Podcast selected = realm.where(Podcast.class)
                    .equalTo("podcastId", mediaId)
                    .findFirst();

            if (selected != null)
            {
                //the selection doesn't come from local storage,
                // so the podcast service is asked to play it as remote
                BrandedApplication.getContext().setSelectedPodcastURL(selected.getPodcastURL());

                if(BrandedApplication.getContext().getSelectedPodcast() != null)
                {
                    System.out.println("SHOULD PLAY PODCAST");

                    Intent svcIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    // Uses the remote play action, not the plain play action that
                    // resumeAndroidAuto sends.
                    svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, svcIntent);
                }
            }

            // Closed only after the URL was read, since selected is a managed object readable only
            // while the realm is open.
            realm.close();
        }
    }

    /**
     * With PODCASTS as current player PodcastService is resumed; any other player type starts the
     * live stream.
     */
    private void resumeAndroidAuto()
    {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS)
        {
            Intent svcIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, svcIntent);
        }
        else
        {
            Intent svcIntent = new Intent(AndroidAutoService.this, StreamService.class);
            svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, svcIntent);
        }
    }

    /**
     * A stop is sent only to a player that is both current and reporting playing; in every other
     * combination no intent is sent.
     */
    private void stopAndroidAuto()
    {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying())
        {
            // PODCAST
            Intent svcIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, svcIntent);
        }
        else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying())
        {
            // STREAM
            Intent svcIntent = new Intent(AndroidAutoService.this, StreamService.class);
            svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, svcIntent);
        }
    }

    /**
     * Publishes a minimal state: while playing only ACTION_STOP is offered, otherwise only
     * ACTION_PLAY, with position always 0 and speed 1.0. Requires setupMediaSession to have run so
     * mSession is set.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying)
    {
        PlaybackStateCompat newState;

        if (isPlaying)
        {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING,
                            0L, 1.0f)
                    .build();
        }
        else
        {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED,
                            0L, 1.0f)
                    .build();
        }
        mSession.setPlaybackState(newState);
    }
}
