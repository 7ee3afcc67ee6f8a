/*
 * Runs the podcast MediaPlayer in a foreground service driven by intent actions. Each start
 * command reads the selected podcast from BrandedApplication, applies the action, then reposts the
 * notification from the shared podcastPlaying flag. mediaPlayer, loadedURL and prepared describe
 * one loaded episode, and release resets all three together. The prepared listener reads
 * podcastPlaying, so a pause that arrives during preparation keeps the episode silent. The static
 * helpers turn Realm records into Android Auto browse lists and send them through the given
 * result.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/**
 * Plays the selected podcast in the foreground: PLAY_REMOTE from its start, PLAY resumes it (or
 * loads it), STOP pauses it, BACKWARD / FORWARD jump 30 s within it.
 */
public class PodcastService extends Service {

    private static final int NOTIFICATION_ID = 2;
    private static final int JUMP_MS = 30000;

    private MediaPlayer mediaPlayer;
    private String loadedURL;
    private boolean prepared;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives "" and a null action gives "null". Neither matches a case, so only
        // the notification is reposted.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        switch (action) {
            case "com.quarotor.wgrd.ACTION_PLAYER_PLAY_REMOTE":
                play(podcast, true);
                break;
            case "com.quarotor.wgrd.ACTION_PLAYER_PLAY":
                play(podcast, false);
                break;
            case "com.quarotor.wgrd.ACTION_PLAYER_STOP":
                pause();
                break;
            case "com.quarotor.wgrd.ACTION_PLAYER_BACKWARD":
                jump(-JUMP_MS);
                break;
            case "com.quarotor.wgrd.ACTION_PLAYER_FORWARD":
                jump(JUMP_MS);
                break;
        }
        // Posted after the action so that the icon and the Stop/Play action show the state it
        // left. With no selected podcast, the app name serves as the title.
        Utility.startPlayerForeground(this, NOTIFICATION_ID, podcast == null ? getString(R.string.app_name) : podcast.getTitle(),
                BrandedApplication.getContext().isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void play(Podcast podcast, boolean fromStart) {
        if (podcast == null) return;
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);

        // Reloads when asked to start over, when nothing is loaded, or when a different URL is
        // selected. Otherwise a prepared player resumes where it paused, and an unprepared one is
        // left to its prepared listener.
        if (fromStart || mediaPlayer == null || !podcast.getPodcastURL().equals(loadedURL)) {
            load(podcast.getPodcastURL());
        } else if (prepared) {
            mediaPlayer.start();
        }
        // Set after load because load's release clears the flag. It stays false only when load
        // failed and dropped the player. For the same unprepared episode, setting this flag is
        // what lets the prepared listener start it.
        BrandedApplication.getContext().setPodcastPlaying(mediaPlayer != null);
    }

    /** Starts preparing url; playback begins once prepared, unless paused meanwhile. */
    private void load(String url) {
        release();
        mediaPlayer = new MediaPlayer();
        loadedURL = url;
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            // Starts only if no pause arrived while preparing. For example, a STOP before this
            // callback leaves the episode loaded but not playing.
            if (BrandedApplication.getContext().isPodcastPlaying()) player.start();
        });
        // Completion clears the flag but keeps the episode loaded, so the next PLAY of the same
        // URL calls start instead of reloading.
        mediaPlayer.setOnCompletionListener(player -> pause());
        // Returning true marks the error as handled, so the completion listener is not called as
        // well.
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            release();
            return true;
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            release();
        }
    }

    private void pause() {
        // A player that is still preparing can't be paused; clearing the flag is what stops its
        // prepared listener from starting it.
        if (prepared) mediaPlayer.pause();
        BrandedApplication.getContext().setPodcastPlaying(false);
    }

    /** Moves the position by deltaMs, kept between the start and the end of the episode. */
    private void jump(int deltaMs) {
        if (!prepared) return;
        // Clamped to the range 0 to duration. On a 45 s episode at 30 s, +30 s gives 60000, which
        // is capped to 45000; at 15 s, −30 s gives −15000, which is raised to 0.
        mediaPlayer.seekTo(Math.max(0, Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + deltaMs)));
    }

    private void release() {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        loadedURL = null;
        prepared = false;
        BrandedApplication.getContext().setPodcastPlaying(false);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /** Lists the saved playlists, in the order given, as browsable items; closes the realm and sends the list. */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> savedPodcasts, List<MediaItem> mediaItemList, Context context) {
        for (PodcastPlaylist playlist : savedPodcasts) {
            mediaItemList.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItemList);
    }

    /** Lists the episodes of playlist parentId as playable items; closes the realm and sends the list. */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaItem>> result, Realm realm,
                                                       String parentId, List<MediaItem> mediaItemList, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItemList.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaItem.FLAG_PLAYABLE));
        }
        // Closed only after the loop, because the queried episodes belong to this realm and can't
        // be read once it is closed.
        realm.close();
        result.sendResult(mediaItemList);
    }

    private static MediaItem mediaItem(String mediaId, String title, int flags) {
        return new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
