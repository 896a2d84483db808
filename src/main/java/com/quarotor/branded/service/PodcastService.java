/*
 * Drives one MediaPlayer for the podcast the application has selected, dispatching on the intent
 * action. PLAY_REMOTE restarts from the beginning, PLAY resumes an existing player or starts one
 * if none exists, STOP pauses, and FORWARD and BACKWARD seek by thirty seconds. Every command ends
 * by reposting foreground notification 2, whose button follows the shared podcast-playing flag.
 * The static helpers turn stored playlists and podcasts into Android Auto media items and send
 * them through the browser's result.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the application's selected podcast, and builds the podcast levels of the Android Auto
 * browse tree.
 */
public class PodcastService extends Service
{
    /**
     * Thirty seconds in milliseconds; the tests' jumpForward30 and jumpBack30 custom actions move
     * by this step.
     */
    private static final int JUMP_MILLIS = 30000;

    /**
     * Null until the first play. STOP pauses it rather than releasing it, so a later PLAY resumes
     * from the same position.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent maps to an empty action, which matches no case, so only the notification
        // is refreshed.
        String action = intent == null ? "" : intent.getAction();

        switch (action)
        {
            case "com.quarotor.kord1027.ACTION_PLAYER_PLAY_REMOTE":
                play();
                break;
            case "com.quarotor.kord1027.ACTION_PLAYER_PLAY":
                if (mediaPlayer == null)
                {
                    play();
                }
                else
                {
                    // Resuming sets the flag at once, because an already prepared player gets no
                    // new onPrepared callback.
                    BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
                    mediaPlayer.start();
                    BrandedApplication.getContext().setPodcastPlaying(true);
                }
                break;
            case "com.quarotor.kord1027.ACTION_PLAYER_STOP":
                if (mediaPlayer != null)
                    mediaPlayer.pause();
                // Cleared even when there is no player, so the notification then offers play.
                BrandedApplication.getContext().setPodcastPlaying(false);
                break;
            case "com.quarotor.kord1027.ACTION_PLAYER_FORWARD":
                jump(JUMP_MILLIS);
                break;
            case "com.quarotor.kord1027.ACTION_PLAYER_BACKWARD":
                jump(-JUMP_MILLIS);
                break;
        }

        // Reposted after every command so the button matches the state just set; id 2 keeps this
        // notification apart from the stream's id 1.
        StreamService.startForeground(this, NotificationPodcastPlayerBroadcastReceiver.class, 2, BrandedApplication.getContext().isPodcastPlaying());
        return START_NOT_STICKY;
    }

    /**
     * Plays the selected podcast from its start.
     */
    private void play()
    {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);

        if (mediaPlayer != null)
            mediaPlayer.release();

        // Preparation is asynchronous, so the flag and the notification change only when the
        // player is ready, and right after this call isPodcastPlaying can still be false. The
        // previous player is released first, so only one player is held.
        mediaPlayer = StreamService.startPlayer(BrandedApplication.getContext().getSelectedPodcast().getPodcastURL(), player -> {
            BrandedApplication.getContext().setPodcastPlaying(true);
            StreamService.startForeground(this, NotificationPodcastPlayerBroadcastReceiver.class, 2, true);
        });
    }

    /**
     * Moves the position by millis, kept within the podcast.
     */
    private void jump(int millis)
    {
        if (mediaPlayer == null)
            return;

        int position = mediaPlayer.getCurrentPosition() + millis;
        // Clamped between 0 and the duration. In a 45000 ms podcast, a jump back from 0 stays at
        // 0, and a jump forward from 30000 reaches 60000, which is capped at 45000.
        mediaPlayer.seekTo(Math.max(0, Math.min(position, mediaPlayer.getDuration())));
    }

    /**
     * One browsable item per stored playlist, its media id the playlist's id.
     */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context)
    {
        // The items keep the order of the results passed in.
        for (PodcastPlaylist playlist : playlists)
            mediaItems.add(mediaItem(playlist.id, playlist.title, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // The realm is closed only after the loop has read the managed objects, so the caller
        // hands it over and must not use it after this call.
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * One playable item per podcast of the playlist, its media id the podcastId.
     */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                       String playlistId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context)
    {
        // An unknown playlist id matches nothing, so an empty list is sent.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll())
            mediaItems.add(mediaItem(podcast.podcastId, podcast.title, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

        realm.close();
        result.sendResult(mediaItems);
    }

    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags)
    {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .build();
        return new MediaBrowserCompat.MediaItem(description, flags);
    }
}
