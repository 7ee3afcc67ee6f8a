/*
 * Does the same job as the live-stream receiver, but for podcast playback. The same stop and play
 * broadcast actions are forwarded to PodcastService, and each is followed by two analytics events:
 * a general podcast event and a player event tagged "lock screen". Both branches read the selected
 * podcast from the application object. If none is selected, they return before any service start
 * or tracking.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context==null || intent==null) return;

        if (intent.getAction().equals("com.quarotor.wgrd.BROADCAST_PLAYER_STOP")) {
            // This check comes before the service start, so with no podcast selected
            // PodcastService is not started and the analytics calls below are not reached.
            if (BrandedApplication.getContext().getSelectedPodcast() == null) return;

            Intent intentNotification = new Intent(context, PodcastService.class);
            intentNotification.setAction("com.quarotor.wgrd.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(context, intentNotification);
            Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            // The selected podcast is read from the application object again for each call rather
            // than being kept in a local.
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        } else if (intent.getAction().equals("com.quarotor.wgrd.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() == null) return;

            Intent intentNotification = new Intent(context, PodcastService.class);
            intentNotification.setAction("com.quarotor.wgrd.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, intentNotification);
            Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        }
    }
}
