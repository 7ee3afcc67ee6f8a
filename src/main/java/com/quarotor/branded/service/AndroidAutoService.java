/*
 * Exposes the app's content and transport controls to Android Auto through a media browser
 * service. On creation it attaches to the single MediaSessionCompat held on the application
 * object, creating and storing it there if there is none. It then registers a callback that turns
 * session commands into intents started on StreamService or PodcastService. The browse tree has a
 * root with Listen Live and, when saved playlists exist, a Podcasts folder; deeper levels are
 * built by PodcastService. After each play or stop command the session's playback state is set to
 * playing or stopped so the car UI matches.
 */
package com.quarotor.branded.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Media ids for the browse tree (the root, the browsable podcasts folder and the playable live
     * stream); onLoadChildren and playAndroidAuto compare incoming ids against them.
     */
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    /**
     * Public custom action names; onCustomAction maps them to the PodcastService backward and
     * forward commands.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    private MediaSessionCompat.Token mSessionToken;
    /**
     * Shared with the application object, so it may have been created by an earlier instance of
     * this service.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    @Override
    public void onCreate() {
        super.onCreate();

        setupMediaSession();
    }

    @Override
    public void onDestroy() {
        // The shared session outlives this service, so it must no longer call back into it.
        mSession.setCallback(null);
        super.onDestroy();
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void setupMediaSession() {
        // Used as the media-button receiver together with the PendingIntent below, but only when
        // the session is first created.
        ComponentName eventReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // Build the PendingIntent for the remote control client
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent mbrIntent;
        // FLAG_IMMUTABLE exists from API 23, and newer Android versions require an explicit
        // mutability flag on PendingIntents, so it is added where available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mbrIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            mbrIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Only one session is created while the application object holds none; later service
        // instances reuse it and skip the constructor arguments above.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(getApplicationContext(), "tsm media session", eventReceiver, mbrIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // These flags make the session take media buttons and transport controls, which routes
        // them to the callback registered below.
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The session is activated and its token published through setSessionToken, so Android
        // Auto can reach it when it binds to this browser service.
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);

        // This replaces any callback an earlier instance left on the shared session.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Translates session commands into service intents. Play-type commands also set the state to
     * playing, and pause or stop set it to stopped, through the helper methods below.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback =

            new MediaSessionCompat.Callback() {

                @Override
                public void onPlay() {
                    super.onPlay();

                    System.out.println("PLAY");

                    resumeAndroidAuto();

                    // CAR ANALYTICS
                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        // Logged only in car UI mode, so the same command from any other
                        // controller of the session is not counted as Android Auto.
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();

                    System.out.println("PAUSE");

                    stopAndroidAuto();

                    // CAR ANALYTICS
                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onStop() {
                    super.onStop();

                    System.out.println("STOP");

                    // Stop is handled exactly like pause, including being logged as a pause.
                    stopAndroidAuto();

                    // CAR ANALYTICS
                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);

                    System.out.println("PLAY FROM MEDIA ID: " + mediaId);
                    // playAndroidAuto resolves the id either as the live-stream id or as a
                    // Podcast's podcastId in Realm; any other id starts nothing.
                    playAndroidAuto(mediaId);

                    // CAR ANALYTICS
                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);

                    // handle play from voice search
                    System.out.println("PLAY FROM SEARCH");
                    // The query text is not used; a voice search just resumes whichever player is
                    // current.
                    resumeAndroidAuto();

                    // CAR ANALYTICS
                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onCustomAction(@NonNull String action, @Nullable Bundle extras) {
                    super.onCustomAction(action, extras);

                    // Both jumps always target PodcastService, whatever the current player, and
                    // the session's playback state is left as it is; any other action name does
                    // nothing.
                    if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                        Intent intentNotification = new Intent(AndroidAutoService.this, PodcastService.class);
                        intentNotification.setAction("com.quarotor.wgrd.ACTION_PLAYER_BACKWARD");
                        ContextCompat.startForegroundService(AndroidAutoService.this, intentNotification);
                    } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                        Intent intentNotification = new Intent(AndroidAutoService.this, PodcastService.class);
                        intentNotification.setAction("com.quarotor.wgrd.ACTION_PLAYER_FORWARD");
                        ContextCompat.startForegroundService(AndroidAutoService.this, intentNotification);
                    }
                }

                // Returning true marks the button event as consumed; false leaves it to the
                // default handling.
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    if (mSession == null) {
                        return (false);
                    }

                    String intentAction = mediaButtonIntent.getAction();

                /* We only handle keypresses */
                    if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                        return (false);
                    }

                    KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    if (event == null) {
                        return (false);
                    }

                    // Only key-down is acted on, so one press, which sends a down and an up,
                    // triggers one command.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return (false);
                    }

                    int keyCode = event.getKeyCode();

                    switch (keyCode) {
                        //use this event to detect only if there is a hit on the play button of the headset
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumeAndroidAuto();
                            return (true);
                        //use this event to detect only if there is a hit on the pause button of the headset
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            stopAndroidAuto();
                            return (true);
                        //use this event to detect only if there is a hit on the stop button of the headset
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            stopAndroidAuto();
                            return (true);
                        //use this event to detect only play if on is played and pause if on is paused
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // The branch is picked by isPlaying, and the player that actually
                            // receives the command is chosen again from the current player type
                            // inside stopAndroidAuto or resumeAndroidAuto.
                            if (BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();

                                // TRACK LOCK SCREEN PAUSE ANALYTICS
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause","lock screen",AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();

                                // TRACK LOCK SCREEN PLAY ANALYTICS
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","lock screen",AndroidAutoService.this);
                            }
                            return (true);
                    }

                    // Other key codes, such as next or previous, are not consumed.
                    return (false);
                }
            };

    /**
     * Receiver whose component name is given to the session for media buttons. It accepts only
     * media-button intents that carry a KeyEvent, prints the key action, and aborts the broadcast,
     * which stops later receivers when the broadcast is ordered.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * Holds the most recent key event received.
         */
        private KeyEvent event;

        public MediaButtonIntentReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {
            }
            // Reached only for media-button intents with a key event; other intents return earlier
            // and go on to other receivers.
            abortBroadcast();
        }
    }

    /**
     * Every client, whatever its package or uid, gets the same root id and no extras; returning a
     * non-null root is what allows it to browse at all.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    /**
     * Builds one browse level per call, chosen by parentId: the root, the podcasts folder, or any
     * other id, which is passed to PodcastService.generateAndroidAutoPodcastItems.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaItem>> result) {
        List<MediaItem> mediaItemList = new ArrayList<>();

        // Realm is opened and the saved playlists are queried, sorted by title, before the branch
        // is chosen, because both the root and the podcasts folder use them.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> savedPodcasts = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if (parentId.equals(ROOT_MEDIA_ID)) {

            MediaDescriptionCompat.Builder listenLiveDescriptionBuilder = new MediaDescriptionCompat.Builder();
            listenLiveDescriptionBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            listenLiveDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            listenLiveDescriptionBuilder.setTitle("Listen Live");

            MediaItem listenLiveItem = new MediaItem(listenLiveDescriptionBuilder.build(), MediaItem.FLAG_PLAYABLE);
            mediaItemList.add(listenLiveItem);

            // The Podcasts folder is shown only when at least one playlist is saved; for example,
            // with zero playlists the root holds just Listen Live.
            if (savedPodcasts.size() > 0) {
                MediaDescriptionCompat.Builder podcastsDescriptionBuilder = new MediaDescriptionCompat.Builder();
                podcastsDescriptionBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastsDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastsDescriptionBuilder.setTitle("Podcasts");

                // Marked browsable rather than playable, so tapping it requests its children with
                // PODCASTS_MEDIA_ID as parentId.
                MediaItem podcastsItem = new MediaItem(podcastsDescriptionBuilder.build(), MediaItem.FLAG_BROWSABLE);
                mediaItemList.add(podcastsItem);
            }
            // Realm is closed here only in the root branch; in the other two branches the open
            // Realm and its results are handed to PodcastService together with result.
            realm.close();
            result.sendResult(mediaItemList);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result,realm,savedPodcasts,mediaItemList,this);
        } else {
            PodcastService.generateAndroidAutoPodcastItems(result,realm,parentId,mediaItemList, this);
        }
    }

    /**
     * The live-stream id starts StreamService. Any other id is looked up as a Podcast, its URL is
     * stored as the selection on the application object, and PodcastService gets the remote-play
     * action only if getSelectedPodcast then returns a podcast. Ids that match nothing leave the
     * playback state unchanged.
     */
    private void playAndroidAuto(String mediaId) {
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.wgrd.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, intent);
            toggleMediaPlaybackState(true);
        } else {
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId",mediaId).findFirst();
            if (podcast!=null) {
                // The selection is stored by URL; the check below reads it back through
                // getSelectedPodcast before any service is started.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast()!=null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent intent = new Intent(this, PodcastService.class);
                    intent.setAction("com.quarotor.wgrd.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, intent);
                    toggleMediaPlaybackState(true);
                }
            }
            // Closed only after the URL has been copied out, since a managed Realm object can't be
            // read once its Realm is closed.
            realm.close();
        }
    }

    /**
     * Sends play to the service of the current player type, and anything other than PODCASTS goes
     * to StreamService. The state is set to playing straight away, without waiting for the
     * service.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer()== BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.quarotor.wgrd.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, intent);
        } else {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.wgrd.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, intent);
        }
        toggleMediaPlaybackState(true);
    }

    /**
     * Sends stop only to the current player, and only if it reports playing; for example, with
     * PODCASTS current and isPodcastPlaying false, no intent is sent. The state is set to stopped
     * in every case.
     */
    private void stopAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer()== BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.quarotor.wgrd.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, intent);
        } else if (BrandedApplication.getContext().getCurrentPlayer()== BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.wgrd.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, intent);
        }
        toggleMediaPlaybackState(false);
    }

    /**
     * Both states use position 0 and speed 1.0, and each offers only the opposite action (playing
     * offers ACTION_STOP, stopped offers ACTION_PLAY), which decides the button a controller
     * shows.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        // either "playing" or "stopped" depending on whether playback is running or not
        final PlaybackStateCompat playStatePlaying = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_STOP)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                .build();
        final PlaybackStateCompat playStateStopped = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY)
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                .build();

        final PlaybackStateCompat desiredState = isPlaying ? playStatePlaying : playStateStopped;
        mSession.setPlaybackState(desiredState);
    }

}
