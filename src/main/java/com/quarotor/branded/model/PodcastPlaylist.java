package com.quarotor.branded.model;

import io.realm.RealmObject;

/** A saved playlist; its episodes are the Podcasts with its playlistId. */
public class PodcastPlaylist extends RealmObject {

    private String playlistId;
    private String title;

    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }
}
