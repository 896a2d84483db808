package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored podcast episode; playlistId names the PodcastPlaylist it belongs to.
 */
public class Podcast extends RealmObject
{
    public String podcastId;
    public String playlistId;
    public String title;
    public String podcastURL;

    public String getPodcastURL()
    {
        return podcastURL;
    }
}
