/*
 * Checks the round trip from a receiver to its player service and back through the notification. A
 * PLAY broadcast starts the service, tapping the notification's single action sends the opposite
 * broadcast, and running that start stops the stream or pauses the episode. The tests also check
 * the analytics events logged along the way, and each test resets the shared state first.
 */
package com.quarotor.branded.receiver;

import static com.quarotor.branded.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.quarotor.branded.BrandedApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {

    /**
     * Both receivers are sent this same broadcast; each one turns it into a start of its own
     * service.
     */
    private static final Intent PLAY = new Intent("com.quarotor.wgrd.BROADCAST_PLAYER_PLAY");

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Taps the one action of the service's notification: Android delivers its broadcast to the
     * receiver it names (Robolectric would deliver it to both).
     */
    private static void tapNotificationAction(Service service) throws Exception {
        // The pending intent keeps the intent Utility built, whose component names the target
        // receiver. That receiver is created and called directly.
        Intent intent = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        Class.forName(intent.getComponent().getClassName()).asSubclass(BroadcastReceiver.class)
                .getDeclaredConstructor().newInstance().onReceive(app(), intent);
    }

    @Test
    public void streamPlaysAndStopsFromTheNotification() throws Exception {
        new NotificationPlayerBroadcastReceiver().onReceive(app(), PLAY);
        tapNotificationAction(runStartedService());
        // Checked before the queued STOP runs: the tap only broadcast it, so the stream still
        // plays.
        assertEquals(STREAM + " playing at 0", played());
        runStartedService();
        assertFalse(BrandedApplication.getContext().isPlaying());
        assertEquals(List.of("streaming_player action=play source=lock screen", "streaming_player action=pause source=lock screen"), analytics());
    }

    @Test
    public void podcastPlaysAndPausesFromTheNotification() throws Exception {
        savePlaylists();
        BrandedApplication.getContext().setSelectedPodcastURL(EPISODE_1);
        new NotificationPodcastPlayerBroadcastReceiver().onReceive(app(), PLAY);
        tapNotificationAction(runStartedService());
        assertEquals(EPISODE_1 + " playing at 0", played());
        runStartedService();
        // The episode was paused, not released, so the same player still reports its URL, now
        // stopped at 0.
        assertEquals(EPISODE_1 + " stopped at 0", played());
        assertFalse(BrandedApplication.getContext().isPodcastPlaying());
        assertEquals(List.of("podcast action=play podcast_title=Episode 1 source=null",
                "podcast_player event=audio_playback podcast_title=Episode 1 source=lock screen",
                "podcast action=pause podcast_title=Episode 1 source=null",
                "podcast_player event=audio_pause podcast_title=Episode 1 source=lock screen"), analytics());
    }

    @Test
    public void podcastReceiverIgnoresTapsWithoutSelectedPodcast() {
        new NotificationPodcastPlayerBroadcastReceiver().onReceive(app(), PLAY);
        new NotificationPodcastPlayerBroadcastReceiver().onReceive(app(), new Intent("com.quarotor.wgrd.BROADCAST_PLAYER_STOP"));
        // After reset, Realm holds no podcasts, so getSelectedPodcast is null. Neither broadcast
        // may then start a service or log an event.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(List.of(), analytics());
    }
}
