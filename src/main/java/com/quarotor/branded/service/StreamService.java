/*
 * Plays the stream_url string in a single MediaPlayer: PLAY creates and prepares a player only if
 * none exists, and STOP releases the player and clears the shared playing flag. PodcastService
 * also calls the static startPlayer and startForeground, so the two services share the
 * notification channel and the prepare-then-start sequence. They differ only in notification id
 * and receiver class.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the station's live stream. Each command ends in startForeground with a notification whose
 * action stops or plays the stream through NotificationPlayerBroadcastReceiver.
 */
public class StreamService extends Service
{
    private static final String CHANNEL_ID = "player";

    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null action matches neither constant, because equals is called on the constant, so any
        // other action only refreshes the notification.
        String action = intent == null ? null : intent.getAction();

        if ("com.quarotor.kord1027.ACTION_PLAYER_PLAY".equals(action))
            play();
        else if ("com.quarotor.kord1027.ACTION_PLAYER_STOP".equals(action))
            stop();

        startForeground(this, NotificationPlayerBroadcastReceiver.class, 1, BrandedApplication.getContext().isPlaying());
        return START_NOT_STICKY;
    }

    private void play()
    {
        // The stream becomes current even if it already plays, so a second PLAY leaves the player
        // alone but still switches the current player.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);

        if (mediaPlayer != null)
            return;

        mediaPlayer = startPlayer(getString(R.string.stream_url), player -> {
            BrandedApplication.getContext().setPlaying(true);
            startForeground(this, NotificationPlayerBroadcastReceiver.class, 1, true);
        });
    }

    private void stop()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            // Released and nulled rather than paused, so the next PLAY builds and prepares a fresh
            // player.
            mediaPlayer = null;
        }
        BrandedApplication.getContext().setPlaying(false);
    }

    /** Prepares a player for the URL, which starts it and runs onStarted. */
    static MediaPlayer startPlayer(String url, MediaPlayer.OnPreparedListener onStarted)
    {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Playback starts before onStarted runs, so the callers' flags and notifications change
        // only once audio is running.
        mediaPlayer.setOnPreparedListener(player -> {
            player.start();
            onStarted.onPrepared(player);
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return mediaPlayer;
    }

    /** Runs the service in the foreground; the notification's action sends STOP while playing, else PLAY. */
    static void startForeground(Service service, Class<?> receiver, int id, boolean playing)
    {
        // Notification channels exist only from Android O on; creating a channel whose id already
        // exists does not add a second one, so this is repeated on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            service.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, service.getString(R.string.player_channel), NotificationManager.IMPORTANCE_LOW));
        }

        Intent intent = new Intent(service, receiver);
        intent.setAction(playing ? "com.quarotor.kord1027.BROADCAST_PLAYER_STOP" : "com.quarotor.kord1027.BROADCAST_PLAYER_PLAY");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(service.getString(R.string.app_name))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        service.getString(playing ? R.string.stop : R.string.play), pendingIntent)
                .build();
        // Reusing the same id on each call replaces the notification rather than adding another.
        service.startForeground(id, notification);
    }
}
