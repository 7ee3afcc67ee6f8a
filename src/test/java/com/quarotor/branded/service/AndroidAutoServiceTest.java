/*
 * Exercises AndroidAutoService through a bound MediaBrowserCompat and its session callback. The
 * tests cover the browse tree built from Realm, playing from a media id, transport controls routed
 * by the current player, the 30 s custom jumps, the play/pause media key, and the session callback
 * being cleared on destroy. Session calls only queue service starts. Each test runs those starts
 * with runStartedService, then checks the player, the shared flags, the session's playback state
 * and the analytics log.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.BrandedApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private MediaBrowserCompat browser;
    private MediaSessionCompat.Callback session;

    @Before
    public void setUp() throws Exception {
        reset();
        AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
        browser = connect(service);
        // Each test gets a fresh service bound to the browser, and its callback is read by
        // reflection.
        session = sessionCallback(service);
    }

    /** The service and action of the next start, such as "StreamService PLAY", without taking it. */
    private static String nextStart() {
        Intent intent = shadowOf(app()).peekNextStartedService();
        // Peeks rather than takes, so runStartedService can still run the start afterwards. The
        // greedy regex strips everything up to the last dot, leaving the simple class name.
        return intent == null ? null : intent.getComponent().getClassName().replaceAll(".*\\.", "") + " "
                + intent.getAction().replace("com.quarotor.wgrd.ACTION_PLAYER_", "");
    }

    private int playbackState() {
        // A controller on the browser's session token reads the state the service published.
        return new MediaControllerCompat(app(), browser.getSessionToken()).getPlaybackState().getState();
    }

    @Test
    public void browseTreeListsListenLivePodcastsPlaylistsAndEpisodes() {
        assertEquals(List.of("listenLiveMediaId=Listen Live"), children(browser, browser.getRoot()));
        savePlaylists();
        assertEquals(List.of("listenLiveMediaId=Listen Live", "podcastsMediaId=Podcasts/"), children(browser, browser.getRoot()));
        // p1 is expected before p2, although savePlaylists stores p2 first.
        assertEquals(List.of("p1=Morning Show/", "p2=Weekend/"), children(browser, "podcastsMediaId"));
        assertEquals(List.of("e1=Episode 1", "e2=Episode 2"), children(browser, "p1"));
        // A playlist with no episodes yields an empty list.
        assertEquals(List.of(), children(browser, "p2"));
    }

    @Test
    public void playFromMediaIdPlaysTheStreamOrTheEpisodeFromItsStart() throws Exception {
        session.onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals("StreamService PLAY", nextStart());
        runStartedService();
        assertEquals(STREAM + " playing at 0", played());

        savePlaylists();
        session.onPlayFromMediaId("e2", null);
        assertEquals("Episode 2", BrandedApplication.getContext().getSelectedPodcast().getTitle());
        // The selection now resolves to Episode 2, and the start is PLAY_REMOTE, which makes
        // PodcastService load the episode from its start.
        assertEquals("PodcastService PLAY_REMOTE", nextStart());
        runStartedService();
        assertEquals(EPISODE_2 + " playing at 0", played());

        session.onPlayFromMediaId("unknown", null);
        // An unknown media id queues no start at all.
        assertNull(nextStart());
        BrandedApplication.getContext().setSelectedPodcastURL("http://localhost:8000/unknown.mp3");
        assertNull(BrandedApplication.getContext().getSelectedPodcast());
    }

    @Test
    public void transportControlsFollowTheCurrentPlayerAndSetThePlaybackState() throws Exception {
        session.onPlay();
        runStartedService();
        assertTrue(BrandedApplication.getContext().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());
        assertEquals(List.of(), analytics());

        // Switching the shadow UI mode to car makes isCarUiMode true for the pause that follows,
        // whose event carries the source "android auto".
        shadowOf(app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        session.onPause();
        runStartedService();
        assertFalse(BrandedApplication.getContext().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState());
        assertEquals(List.of("streaming_player action=pause source=android auto"), analytics());
        session.onStop();
        assertNull(nextStart());

        savePlaylists();
        session.onPlayFromMediaId("e1", null);
        runStartedService();
        session.onStop();
        // The current player is now PODCASTS, so stop goes to PodcastService rather than to the
        // stream.
        assertEquals("PodcastService STOP", nextStart());
        runStartedService();
        assertFalse(BrandedApplication.getContext().isPodcastPlaying());
        session.onPlayFromSearch("anything", null);
        assertEquals("PodcastService PLAY", nextStart());
        runStartedService();
        // PLAY on the same prepared episode resumes the paused player, which had not moved from 0.
        assertEquals(EPISODE_1 + " playing at 0", played());
    }

    @Test
    public void customActionsJump30SecondsWithinTheEpisode() throws Exception {
        savePlaylists();
        session.onPlayFromMediaId("e1", null);
        runStartedService();
        String[] actions = {"jumpForward30", "jumpForward30", "jumpBack30", "jumpBack30"};
        // Expected positions on the 45 s episode: 0+30000 gives 30000; 60000 is capped at 45000;
        // then 15000; then −15000 is raised to 0.
        int[] positions = {30000, 45000, 15000, 0};
        for (int i = 0; i < actions.length; i++) {
            session.onCustomAction(actions[i], null);
            runStartedService();
            assertEquals(positions[i], player.getCurrentPosition());
        }
    }

    @Test
    public void playPauseKeyTogglesOnKeyDownOnly() throws Exception {
        session.onPlay();
        runStartedService();
        for (boolean playing : new boolean[] {false, true}) {
            // Only key-down toggles: the first press pauses the playing stream and the second
            // plays it again, each logged with the source lock screen.
            assertTrue(session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
            runStartedService();
            assertEquals(playing, BrandedApplication.getContext().isPlaying());
        }
        assertEquals(List.of("streaming_player action=pause source=lock screen", "streaming_player action=play source=lock screen"), analytics());
        // Key-up events and other keys are reported as unhandled and start nothing.
        assertFalse(session.onMediaButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertFalse(session.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertNull(nextStart());
    }

    @Test
    public void destroyedServiceIsNoLongerTheSharedSessionsCallback() throws Exception {
        Robolectric.buildService(AndroidAutoService.class).create().destroy();
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Method callback = impl.getType().getDeclaredMethod("getCallback");
        callback.setAccessible(true);
        // Reads the callback held by the session BrandedApplication shares; after destroy, the
        // service must have cleared it.
        assertNull(callback.invoke(impl.get(BrandedApplication.getContext().getmSession())));
    }

    private static Intent key(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }
}
