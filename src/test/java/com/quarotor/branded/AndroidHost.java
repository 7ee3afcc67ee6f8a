/*
 * Stands in for Android in the tests. reset clears Realm and registers the shadow media.
 * runStartedService takes the app's next queued start and runs it on one service instance per
 * class. idle drains the main looper so that async prepares and browser callbacks complete.
 * connect and children drive a MediaBrowserCompat against AndroidAutoService, while played and
 * analytics read back the results. Callers run reset first so that earlier saved data and service
 * instances are dropped.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the tests and the start: runs each intent the app starts a service with
 * on the one instance of that service, binds a media browser as Android Auto does, and keeps the
 * last MediaPlayer the app created. Saves two playlists, one with two episodes.
 */
public final class AndroidHost {

    public static final String STREAM = "http://localhost:8000/live";
    public static final String EPISODE_1 = "http://localhost:8000/podcasts/e1.mp3";
    public static final String EPISODE_2 = "http://localhost:8000/podcasts/e2.mp3";
    /**
     * These are the only URLs the shadow player has media info for, and the only ones played can
     * name.
     */
    private static final String[] MEDIA = {STREAM, EPISODE_1, EPISODE_2};

    /**
     * The create listener sets this to the MediaPlayer the app made most recently.
     */
    public static MediaPlayer player;
    private static final Map<String, ServiceController<?>> services = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets what an earlier test saved, started and played; the episodes last 45 s. */
    public static void reset() {
        Realm.getDefaultInstance().deleteAll();
        services.clear();
        // Each URL gets a duration of 45000 ms and no preparation delay, so preparation finishes
        // once the looper idles, and jumps clamp at 45000.
        for (String url : MEDIA) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(45000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    public static void savePlaylists() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new PodcastPlaylist("p2", "Weekend"));
        realm.copyToRealm(new PodcastPlaylist("p1", "Morning Show"));
        realm.copyToRealm(new Podcast("e1", EPISODE_1, "Episode 1", "p1"));
        realm.copyToRealm(new Podcast("e2", EPISODE_2, "Episode 2", "p1"));
        realm.commitTransaction();
    }

    public static Service runStartedService() throws Exception {
        // Takes the oldest queued start off the queue. With none queued, the intent is null and
        // reading its component throws.
        Intent intent = shadowOf(app()).getNextStartedService();
        String name = intent.getComponent().getClassName();
        // One controller per service class, created on the first start, so later intents reach the
        // same instance and its MediaPlayer.
        if (!services.containsKey(name)) services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        services.get(name).withIntent(intent).startCommand(0, 1);
        // Lets the listeners posted by the command, such as the prepared listener, run before the
        // caller inspects the player.
        idle();
        return services.get(name).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The URL the last player was given, whether it plays, and where. */
    public static String played() {
        String url = null;
        // The URLs are compared as DataSource values, the form the shadow records. A player given
        // any other URL leaves url null; for example, EPISODE_1 paused at its start reads
        // ".../e1.mp3 stopped at 0".
        for (String candidate : MEDIA) if (DataSource.toDataSource(candidate).equals(shadowOf(player).getDataSource())) url = candidate;
        return url + (player.isPlaying() ? " playing at " : " stopped at ") + player.getCurrentPosition();
    }

    public static List<String> analytics() {
        List<String> events = new ArrayList<>();
        // Each log message under the FirebaseAnalytics tag becomes one entry, in logging order,
        // such as "streaming_player action=play source=lock screen".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        return events;
    }

    public static MediaBrowserCompat connect(AndroidAutoService service) {
        ComponentName name = new ComponentName(app(), AndroidAutoService.class);
        // Registers this service's own binder for its component, so the browser's bind reaches
        // this instance instead of a new one.
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app(), name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        // Drops any starts queued while connecting, so later nextStart and runStartedService calls
        // see only what the caller triggered.
        shadowOf(app()).clearStartedServices();
        return browser;
    }

    /** The children of parentId, as "mediaId=title", with "/" after a browsable one. */
    public static List<String> children(MediaBrowserCompat browser, String parentId) {
        List<String> children = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> items) {
                for (MediaItem item : items) children.add(item.getMediaId() + "=" + item.getDescription().getTitle() + (item.isBrowsable() ? "/" : ""));
            }
        });
        // The children arrive through the looper, so the list stays empty until this idle.
        idle();
        // Unsubscribing lets a later call for the same parent subscribe afresh and collect a new
        // list.
        browser.unsubscribe(parentId);
        return children;
    }

    /** The callback AndroidAutoService set on the session; Robolectric's controllers don't reach it. */
    public static MediaSessionCompat.Callback sessionCallback(AndroidAutoService service) throws Exception {
        Field field = AndroidAutoService.class.getDeclaredField("mMediaSessionCallback");
        field.setAccessible(true);
        return (MediaSessionCompat.Callback) field.get(service);
    }
}
