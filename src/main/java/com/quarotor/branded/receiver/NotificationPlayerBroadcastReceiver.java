/*
 * Turns the player stop and play broadcasts into stop and play commands for StreamService, and
 * logs a pause or play analytics event tagged as coming from the lock screen.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing context or intent makes the broadcast a no-op, and actions other than the two
		// compared below are ignored.
		if (context == null || intent == null)
			return;

		if (intent.getAction().equals("com.quarotor.kord1027.BROADCAST_PLAYER_STOP"))
		{
			Intent svcIntent = new Intent(context, StreamService.class);
			svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_STOP");
			// ContextCompat uses startForegroundService on API 26 and later and plain startService
			// below that.
			ContextCompat.startForegroundService(context, svcIntent);

			Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
		}
		else if (intent.getAction().equals("com.quarotor.kord1027.BROADCAST_PLAYER_PLAY"))
		{
			Intent svcIntent = new Intent(context, StreamService.class);
			svcIntent.setAction("com.quarotor.kord1027.ACTION_PLAYER_PLAY");
			ContextCompat.startForegroundService(context, svcIntent);

			Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
		}
	}

}
