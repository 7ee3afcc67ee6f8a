/*
 * Turns the stop and play broadcasts from the live-stream notification into commands for
 * StreamService. Each one is sent as a foreground-service start with the matching player action,
 * and a pause or play event tagged "lock screen" is logged. Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context==null || intent==null) return;

        if (intent.getAction().equals("com.quarotor.wgrd.BROADCAST_PLAYER_STOP")) {
            Intent intentNotification = new Intent(context, StreamService.class);
            intentNotification.setAction("com.quarotor.wgrd.ACTION_PLAYER_STOP");
            // ContextCompat uses startForegroundService on Android 8.0 and later and plain
            // startService before that, so the command can start the service from a background
            // receiver.
            ContextCompat.startForegroundService(context, intentNotification);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause","lock screen",context);
        } else if (intent.getAction().equals("com.quarotor.wgrd.BROADCAST_PLAYER_PLAY")) {
            Intent intentNotification = new Intent(context, StreamService.class);
            intentNotification.setAction("com.quarotor.wgrd.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, intentNotification);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play","lock screen",context);
        }
    }
}
