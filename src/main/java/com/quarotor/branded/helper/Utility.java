/*
 * Provides two helpers for the player services: a check for car UI mode, and the routine that
 * posts a player's foreground notification. Both services call startPlayerForeground at the end of
 * every start command with their current playing flag. As a result, the single Stop or Play action
 * always matches the state that command left.
 */
package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;

public class Utility {

    /**
     * Both players share this one low-importance channel. On Android O and later it must exist
     * before a notification is posted to it, and creating it again with the same id does not add a
     * second channel.
     */
    private static final String CHANNEL_ID = "player";

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Keeps a player service in the foreground with a notification whose one action is stop while
     * playing and play while stopped, broadcast to that player's own receiver.
     */
    public static void startPlayerForeground(Service service, int id, String title, boolean playing,
                                             Class<? extends BroadcastReceiver> receiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The broadcast asks for the opposite of the current state. setClass pins it to the given
        // receiver, so the stream's receiver and the podcast's receiver each get only their own
        // taps.
        Intent intent = new Intent(playing ? "com.quarotor.wgrd.BROADCAST_PLAYER_STOP" : "com.quarotor.wgrd.BROADCAST_PLAYER_PLAY");
        intent.setClass(service, receiver);
        // The notification id doubles as the request code, which keeps the two players' pending
        // intents apart. FLAG_UPDATE_CURRENT swaps in the new action whenever the state flips.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(service, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Stop" : "Play", pendingIntent)
                .build();
        service.startForeground(id, notification);
    }
}
