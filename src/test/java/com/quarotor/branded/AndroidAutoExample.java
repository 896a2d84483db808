/*
 * Runs the whole Android Auto path under Robolectric and prints each step. It writes Realm rows
 * and registers their URLs with ShadowMediaPlayer, binds a MediaBrowserCompat to the service and
 * subscribes level by level, and invokes session callbacks directly. Started services are only
 * recorded here, not run, so each play or notification press is followed by taking the next
 * started intent, running onStartCommand with it, and idling the main looper so the asynchronous
 * prepare completes. AndroidAutoServiceTest imports these static helpers, so changing them affects
 * both.
 */
package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays Android Auto's part. Stores two playlists of two podcasts, browses the tree as
 * the car does, then plays Listen Live and a podcast from it and presses their notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoExample
{
    @Test
    public void run() throws Exception
    {
        // Sends log output, including lines under the FA tag, to standard out.
        ShadowLog.stream = System.out;
        // Robolectric has already created the application, so onCreate has set the static context
        // and initialised Realm.
        BrandedApplication app = BrandedApplication.getContext();
        store("p1", "Morning Show", "Traffic", "Weather");
        store("p2", "Evening Talk", "Callers", "Sports");
        // Registers the stream URL before anything plays it, because the shadow player needs media
        // info for each data source it is given.
        media(app.getString(R.string.stream_url));

        AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);
        MediaBrowserCompat browser = connect(service);
        print(browser.getRoot(), children(browser, browser.getRoot()));
        // The service answers this parent id with the stored playlists, whose media ids are
        // playlist ids.
        List<MediaBrowserCompat.MediaItem> playlists = children(browser, "podcastsMediaId");
        print("podcastsMediaId", playlists);
        // With playlists ordered by title, as AndroidAutoServiceTest checks, index 0 is p2,
        // Evening Talk.
        String playlistId = playlists.get(0).getMediaId();
        List<MediaBrowserCompat.MediaItem> podcasts = children(browser, playlistId);
        print(playlistId, podcasts);

        // The callback only records a start of StreamService; start then runs that command, and
        // after the 100 ms idle the prepared player has set the playing flag.
        callback(service).onPlayFromMediaId("listenLiveMediaId", null);
        ServiceController<StreamService> stream = start(StreamService.class);
        System.out.println("stream playing: " + app.isPlaying() + ", player " + app.getCurrentPlayer());
        pressNotification(stream.get());
        System.out.println("notification's stop, stream playing: " + app.isPlaying());

        // The first podcast's media id is its podcastId, built by store as playlistId-title.
        callback(service).onPlayFromMediaId(podcasts.get(0).getMediaId(), null);
        ServiceController<PodcastService> podcast = start(PodcastService.class);
        System.out.println("podcast playing: " + app.isPodcastPlaying() + ", player " + app.getCurrentPlayer() + ", " + app.getSelectedPodcast().getPodcastURL());
        callback(service).onCustomAction("jumpForward30", null);
        // The jump arrives as a new start intent and is run on the same controller with start id
        // 2, so the existing player is kept; its position is then read by reflection.
        podcast.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        System.out.println("after jumpForward30, position " + field(podcast.get(), "mediaPlayer", MediaPlayer.class).getCurrentPosition() + " ms");
        // While the podcast plays, the notification's button sends stop, so this press pauses the
        // podcast and clears its flag.
        pressNotification(podcast.get());
        System.out.println("notification's stop, podcast playing: " + app.isPodcastPlaying());
    }

    static void print(String parentId, List<MediaBrowserCompat.MediaItem> items)
    {
        // One line per item: parent id, media id, quoted title, and playable or browsable.
        for (MediaBrowserCompat.MediaItem item : items)
            System.out.println(parentId + " > " + item.getMediaId() + " \"" + item.getDescription().getTitle() + "\"" + (item.isPlayable() ? " playable" : " browsable"));
    }

    /** Stores a playlist and its podcasts; the simulated player knows each podcast's URL. */
    public static void store(String playlistId, String title, String... podcastTitles)
    {
        Realm realm = Realm.getDefaultInstance();
        // Everything is written in one transaction, and copyToRealm stores managed copies, so the
        // local objects stay unmanaged.
        realm.executeTransaction(r -> {
            PodcastPlaylist playlist = new PodcastPlaylist();
            playlist.id = playlistId;
            playlist.title = title;
            r.copyToRealm(playlist);
            for (String podcastTitle : podcastTitles)
            {
                Podcast podcast = new Podcast();
                // The id is playlistId-title, for example p1-News, which later serves as the
                // playable media id; the URL is derived from that id.
                podcast.podcastId = playlistId + "-" + podcastTitle;
                podcast.playlistId = playlistId;
                podcast.title = podcastTitle;
                podcast.podcastURL = "http://localhost:8000/" + podcast.podcastId + ".mp3";
                r.copyToRealm(podcast);
                // Registered inside the loop so the shadow player can prepare any stored podcast.
                media(podcast.podcastURL);
            }
        });
        realm.close();
    }

    /** Host set-up: the simulated MediaPlayer plays the URL, 10 minutes long. */
    public static void media(String url)
    {
        // 600000 ms is the ten-minute duration and 100 is the preparation delay in ms, which is
        // why the helpers below idle the looper for 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 100));
    }

    /** Binds a MediaBrowserCompat to the service, as the car does. */
    public static MediaBrowserCompat connect(AndroidAutoService service)
    {
        BrandedApplication app = BrandedApplication.getContext();
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // bindService for this component is answered with the binder from the service's own
        // onBind, so the connection stays in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connection callbacks are posted to the main looper, and idling delivers them before the
        // browser is used.
        shadowOf(getMainLooper()).idle();
        // Clearing the recorded starts makes later getNextStartedService calls return only intents
        // caused after connecting.
        shadowOf(app).clearStartedServices();
        return browser;
    }

    public static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId)
    {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback()
        {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items)
            {
                children.addAll(items);
            }
        });
        // Subscription results arrive through the looper, so the list is empty until this idle; a
        // parent with no children leaves it empty.
        shadowOf(getMainLooper()).idle();
        return children;
    }

    /** The session's callback, which the car's controls reach on a device. */
    public static MediaSessionCompat.Callback callback(AndroidAutoService service) throws Exception
    {
        return field(service, "mMediaSessionCallback", MediaSessionCompat.Callback.class);
    }

    public static <T> T field(Object owner, String name, Class<T> type) throws Exception
    {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }

    /** Runs the service that was started last, as Android would, and lets its player prepare. */
    public static <T extends Service> ServiceController<T> start(Class<T> serviceClass)
    {
        Intent intent = shadowOf(BrandedApplication.getContext()).getNextStartedService();
        // Creates the service and runs one onStartCommand with start id 1 using the recorded
        // intent. Idling 100 ms matches the preparation delay, so onPrepared has run by the time
        // this returns.
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /** Taps the foreground notification's one action, then runs the command it starts. */
    public static void pressNotification(Service service) throws Exception
    {
        // actions[0] is the only button startForeground adds. Sending its PendingIntent broadcasts
        // to the receiver, whose reaction is recorded as a started service and taken two lines
        // below.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        // Runs the command on the same service instance rather than on a new one, so its existing
        // player is kept.
        service.onStartCommand(shadowOf(service).getNextStartedService(), 0, 3);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
