/*
 * Handles the same stop and play broadcast actions as the streaming receiver but sends them to
 * PodcastService, and only while the application holds a selected podcast. Each accepted command
 * starts the service with the matching player action and records two analytics events: a general
 * podcast event naming the selected podcast and a player event tagged with a lock screen source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context == null || intent == null)
			return;

		if (intent.getAction().equals("com.quarotor.kord1027.BROADCAST_PLAYER_STOP"))
		{
			// With no selected podcast the broadcast is dropped entirely: neither the service
			// command nor either analytics event is sent.
			if (BrandedApplication.getContext().getSelectedPodcast() != null) {

				Intent svcIntent = new Intent(context, PodcastService.class);
				svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_STOP");
				ContextCompat.startForegroundService(context, svcIntent);

				// The general event gets null as its third argument, while the player event uses
				// the PodcastPlayerEvent value AUDIO_PAUSE.
				Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
				Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
			}
		}
		else if (intent.getAction().equals("com.quarotor.kord1027.BROADCAST_PLAYER_PLAY"))
		{
			if (BrandedApplication.getContext().getSelectedPodcast() != null) {

				Intent svcIntent = new Intent(context, PodcastService.class);
				svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_PLAY");
				ContextCompat.startForegroundService(context, svcIntent);

				// Same steps as the stop branch, with the play action and AUDIO_PLAYBACK.
				Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
				Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
			}
		}

	}

}
