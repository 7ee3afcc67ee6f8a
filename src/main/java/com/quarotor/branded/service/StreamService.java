/*
 * Runs the live stream's MediaPlayer in a foreground service. PLAY creates and prepares a player
 * unless one exists, STOP releases it, and every start command reposts the notification from the
 * shared playing flag. Because stop releases the player rather than pausing it, the next play
 * reconnects to the stream.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream in the foreground: ACTION_PLAYER_PLAY connects and plays it,
 * ACTION_PLAYER_STOP stops it, so the next play is live again.
 */
public class StreamService extends Service {

    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.wgrd.ACTION_PLAYER_PLAY".equals(action)) {
            play();
        } else if ("com.quarotor.wgrd.ACTION_PLAYER_STOP".equals(action)) {
            stop();
        }
        Utility.startPlayerForeground(this, NOTIFICATION_ID, "Listen Live",
                BrandedApplication.getContext().isPlaying(), NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void play() {
        // Set before the early return, so a PLAY while the stream already runs still makes the
        // live stream the current player.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        if (mediaPlayer != null) return;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            stop();
            return true;
        });
        try {
            mediaPlayer.setDataSource(getString(R.string.stream_url));
        } catch (IOException e) {
            // A failed data source releases the player and returns before setPlaying, so the flag
            // stays false.
            stop();
            return;
        }
        mediaPlayer.prepareAsync();
        // The flag turns true before preparation finishes, so the notification posted right after
        // already shows Stop while the stream connects.
        BrandedApplication.getContext().setPlaying(true);
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        BrandedApplication.getContext().setPlaying(false);
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
