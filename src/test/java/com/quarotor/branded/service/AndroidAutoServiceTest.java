/*
 * Checks the Android Auto service through its outward effects: browse results for each parent id,
 * the session callback's transport, custom actions and media buttons, playback-state toggling,
 * both notifications, and the analytics events. Each test gets a fresh service in setUp and reuses
 * AndroidAutoExample's helpers. Results are observed only through recorded started-service
 * intents, shared BrandedApplication state, the session controller and the count of FA log lines.
 */
package com.quarotor.branded.service;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.session.PlaybackStateCompat.*;
import static android.view.KeyEvent.*;
import static com.quarotor.branded.AndroidAutoExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest
{
    private BrandedApplication app;
    private AndroidAutoService service;
    private MediaSessionCompat.Callback callback;

    @Before
    public void setUp() throws Exception
    {
        app = BrandedApplication.getContext();
        service = Robolectric.setupService(AndroidAutoService.class);
        // Invoked directly in place of the car's controls.
        callback = callback(service);
        // Registers the stream URL so that tests which start the stream can prepare it.
        media(app.getString(R.string.stream_url));
    }

    /** The next started service and action, such as "StreamService PLAY", or null. */
    private String started()
    {
        Intent intent = shadowOf(app).getNextStartedService();
        // substring(9) removes the leading .service. from the short class name, and substring(36)
        // removes the action prefix ending in ACTION_PLAYER_. Each call consumes one recorded
        // intent, so successive calls see successive starts.
        return intent == null ? null : intent.getComponent().getShortClassName().substring(9) + " " + intent.getAction().substring(36);
    }

    private static int events()
    {
        // The analytics test shows one FA line per logged event, so this count is the number of
        // events logged so far.
        return ShadowLog.getLogsForTag("FA").size();
    }

    @Test
    public void rootHoldsPodcastsOnlyWhilePlaylistsAreStored()
    {
        // With nothing stored, the root holds only the playable listen-live item with an icon;
        // after a playlist is stored, a fresh connect also shows a browsable podcastsMediaId item
        // after it.
        List<MediaItem> root = children(connect(service), "rootMediaId");
        assertEquals(1, root.size());
        assertTrue(root.get(0).isPlayable());
        assertNotNull(root.get(0).getDescription().getIconBitmap());

        store("p1", "Weekly");
        root = children(connect(service), "rootMediaId");
        assertEquals("podcastsMediaId", root.get(1).getMediaId());
        assertTrue(root.get(1).isBrowsable());
    }

    @Test
    public void podcastsListsPlaylistsByTitle()
    {
        store("p1", "Weekly");
        store("p2", "Daily");
        List<MediaItem> playlists = children(connect(service), "podcastsMediaId");
        // p1 Weekly is stored before p2 Daily, yet Daily comes first, so the expected order is by
        // title, not by insertion.
        assertEquals("p2 p1", playlists.get(0).getMediaId() + " " + playlists.get(1).getMediaId());
        assertTrue(playlists.get(0).isBrowsable());
    }

    @Test
    public void playlistListsItsPodcastsAndAnUnknownIdNone()
    {
        store("p1", "Weekly", "News", "Sports");
        store("p2", "Daily", "Talk");
        List<MediaItem> podcasts = children(connect(service), "p1");
        assertEquals(2, podcasts.size());
        assertEquals("p1-News", podcasts.get(0).getMediaId());
        assertTrue(podcasts.get(0).isPlayable());
        // An id that names no stored playlist returns an empty list rather than failing.
        assertTrue(children(connect(service), "p3").isEmpty());
    }

    @Test
    public void listenLivePlaysTheStream() throws Exception
    {
        callback.onPlayFromMediaId("listenLiveMediaId", null);
        start(StreamService.class);
        // start has idled 100 ms, so the asynchronous prepare has completed and set the flag.
        assertTrue(app.isPlaying());
        assertEquals(PlayerType.LISTENLIVE, app.getCurrentPlayer());
    }

    @Test
    public void storedPodcastPlaysAndAnUnknownIdStartsNothing()
    {
        store("p1", "Weekly", "News");
        callback.onPlayFromMediaId("p1-Sports", null);
        // p1-Sports was never stored, so no service is started.
        assertNull(started());

        callback.onPlayFromMediaId("p1-News", null);
        start(PodcastService.class);
        assertTrue(app.isPodcastPlaying());
        assertEquals(PlayerType.PODCASTS, app.getCurrentPlayer());
        assertEquals("p1-News", app.getSelectedPodcast().podcastId);
    }

    @Test
    public void transportReachesTheCurrentPlayerAndLogsOnlyInTheCar()
    {
        // At first no player is current and nothing plays: pause starts nothing, while play falls
        // back to the stream.
        callback.onPause();
        assertNull(started());
        callback.onPlay();
        assertEquals("StreamService PLAY", started());

        app.setCurrentPlayer(PlayerType.LISTENLIVE);
        app.setPlaying(true);
        callback.onPause();
        assertEquals("StreamService STOP", started());
        callback.onStop();
        assertEquals("StreamService STOP", started());
        // With the stream current, a search play goes to StreamService.
        callback.onPlayFromSearch("news", null);
        assertEquals("StreamService PLAY", started());
        // Outside car mode none of these transport calls logs an event.
        assertEquals(0, events());

        app.setCurrentPlayer(PlayerType.PODCASTS);
        app.setPodcastPlaying(true);
        // Switching the shadow UiModeManager to car mode, which isCarUiMode reads, makes play and
        // pause below log one event each, hence 2.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        callback.onPlay();
        // With podcasts current, play and pause go to PodcastService even though the stream flags
        // set above are still true.
        assertEquals("PodcastService PLAY", started());
        callback.onPause();
        assertEquals("PodcastService STOP", started());
        assertEquals(2, events());
    }

    private int jump(ServiceController<PodcastService> podcast, String action) throws Exception
    {
        // Each custom action records a new start of PodcastService, run here on the same
        // controller so the player survives.
        callback.onCustomAction(action, null);
        podcast.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        return field(podcast.get(), "mediaPlayer", MediaPlayer.class).getCurrentPosition();
    }

    @Test
    public void jumpsMoveThirtySecondsWithinThePodcast() throws Exception
    {
        store("p1", "Weekly", "News");
        // Replaces the ten-minute info that store registered for this URL with a 45000 ms
        // duration, so the forward cap can be reached.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/p1-News.mp3"), new ShadowMediaPlayer.MediaInfo(45000, 100));
        callback.onPlayFromMediaId("p1-News", null);
        ServiceController<PodcastService> podcast = start(PodcastService.class);
        // Trace: a jump back from near the start clamps to 0, forward gives 30000, and forward
        // again would give 60000 but is capped at the 45000 ms duration.
        assertEquals(0, jump(podcast, "jumpBack30"));
        assertEquals(30000, jump(podcast, "jumpForward30"));
        assertEquals(45000, jump(podcast, "jumpForward30"));
    }

    private static Intent key(int action, int code)
    {
        // A media-button intent carrying a key event with the given action and key code.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
    }

    private boolean press(int code)
    {
        return callback.onMediaButtonEvent(key(ACTION_DOWN, code));
    }

    @Test
    public void mediaButtonsToggleResumeAndStop()
    {
        app.setCurrentPlayer(PlayerType.LISTENLIVE);
        app.setPlaying(true);
        // While the stream plays, play/pause, pause and stop each send STOP, and each press
        // returns true.
        assertTrue(press(KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("StreamService STOP", started());
        assertTrue(press(KEYCODE_MEDIA_PAUSE));
        assertEquals("StreamService STOP", started());
        assertTrue(press(KEYCODE_MEDIA_STOP));
        assertEquals("StreamService STOP", started());

        app.setPlaying(false);
        // With the flag cleared, play/pause sends PLAY instead.
        assertTrue(press(KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("StreamService PLAY", started());
        assertTrue(press(KEYCODE_MEDIA_PLAY));
        assertEquals("StreamService PLAY", started());
        // The presses so far produce two FA events in all.
        assertEquals(2, events());

        // A key-up event, an intent without a key event, and an intent of another action are all
        // left unhandled: false is returned and nothing starts.
        assertFalse(callback.onMediaButtonEvent(key(ACTION_UP, KEYCODE_MEDIA_PLAY)));
        assertFalse(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)));
        assertFalse(callback.onMediaButtonEvent(new Intent(Intent.ACTION_VIEW)));
        assertNull(started());
    }

    @Test
    public void mediaButtonReceiverAbortsTheOrderedBroadcast()
    {
        boolean[] reached = {false};
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                reached[0] = true;
            }
        }, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        // The receiver registered above is never reached, so a receiver earlier in the ordered
        // broadcast aborts it.
        app.sendOrderedBroadcast(key(ACTION_DOWN, KEYCODE_MEDIA_PLAY), null);
        shadowOf(getMainLooper()).idle();
        assertFalse(reached[0]);
    }

    @Test
    public void toggleSetsPlayingWithStopOrStoppedWithPlay()
    {
        // The playing state offers only ACTION_STOP and the stopped state only ACTION_PLAY, read
        // back through the service's controller.
        service.toggleMediaPlaybackState(true);
        assertEquals(STATE_PLAYING, service.mController.getPlaybackState().getState());
        assertEquals(ACTION_STOP, service.mController.getPlaybackState().getActions());
        service.toggleMediaPlaybackState(false);
        assertEquals(STATE_STOPPED, service.mController.getPlaybackState().getState());
        assertEquals(ACTION_PLAY, service.mController.getPlaybackState().getActions());
    }

    @Test
    public void streamNotificationStopsAndPlaysTheStream() throws Exception
    {
        callback.onPlayFromMediaId("listenLiveMediaId", null);
        ServiceController<StreamService> stream = start(StreamService.class);
        // The first press stops the stream, and the second plays it again once the 100 ms prepare
        // has run; the two presses log two events.
        pressNotification(stream.get());
        assertFalse(app.isPlaying());
        pressNotification(stream.get());
        assertTrue(app.isPlaying());
        assertEquals(2, events());
    }

    @Test
    public void podcastNotificationActsOnlyWithASelectedPodcast() throws Exception
    {
        // With no podcast selected, the receiver starts nothing and logs nothing.
        new NotificationPodcastPlayerBroadcastReceiver().onReceive(app, new Intent("com.quarotor.kord1027.BROADCAST_PLAYER_PLAY"));
        assertNull(started());
        assertEquals(0, events());

        store("p1", "Weekly", "News");
        callback.onPlayFromMediaId("p1-News", null);
        ServiceController<PodcastService> podcast = start(PodcastService.class);
        pressNotification(podcast.get());
        assertFalse(app.isPodcastPlaying());
        pressNotification(podcast.get());
        assertTrue(app.isPodcastPlaying());
        // Starting the podcast and the two presses log four FA events in all.
        assertEquals(4, events());
    }

    @Test
    public void analyticsLogsEachEventWithItsParameters()
    {
        Podcast podcast = new Podcast();
        podcast.podcastId = "p1-News";
        Analytics analytics = Analytics.getInstance(app);
        // Each call writes one FA line. The regexes check the name and parameters; the comma after
        // name=podcast keeps it from matching a longer event name.
        analytics.trackFirebaseStreamingPlayerEvent("play", "android auto", app);
        analytics.trackFirebasePodcastEvent("pause", podcast, null, app);
        analytics.trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", podcast, app);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FA");
        assertEquals(3, logs.size());
        assertTrue(logs.get(0).msg.matches(".*name=streaming_player.*action=play.*source=android auto.*"));
        assertTrue(logs.get(1).msg.matches(".*name=podcast,.*action=pause.*podcast_id=p1-News.*"));
        assertTrue(logs.get(2).msg.matches(".*name=audio_pause.*source=lock screen.*podcast_id=p1-News.*"));
    }
}
