package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored podcast playlist; its id is the media id Android Auto browses it by.
 */
public class PodcastPlaylist extends RealmObject
{
    public String id;
    public String title;
}
