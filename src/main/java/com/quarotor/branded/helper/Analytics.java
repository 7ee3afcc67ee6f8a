/*
 * Builds one Bundle per call and logs it as a Firebase Analytics event named streaming_player,
 * podcast or podcast_player. Each event carries the caller's action or event and its source, and
 * the podcast events also carry the episode title. getInstance creates the single instance lazily,
 * so every caller shares one FirebaseAnalytics handle.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/** Logs the players' events to Firebase Analytics, one event per call. */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PAUSE, AUDIO_PLAYBACK }

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that two first callers can't build two instances. The application context is
     * stored rather than the caller's, so the static field does not keep a short-lived activity or
     * service alive.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) instance = new Analytics(context.getApplicationContext());
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("podcast_title", podcast.getTitle());
        params.putString("source", source);
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        // The enum name is lowercased with the root locale, so AUDIO_PAUSE logs as audio_pause
        // whatever the device language.
        params.putString("event", event.name().toLowerCase(Locale.ROOT));
        params.putString("source", source);
        params.putString("podcast_title", podcast.getTitle());
        firebaseAnalytics.logEvent("podcast_player", params);
    }
}
