/*
 * Exposes the app's content to car and other media browser clients and routes their transport
 * controls to the live stream and podcast services. onCreate builds one media session, or reuses
 * the one held on the application object, then publishes its token and attaches the callback.
 * onLoadChildren builds a browse tree from Realm playlists and hands the podcast levels to
 * PodcastService helpers. The session callback turns play, pause, stop, search, media ID, jump and
 * hardware key events into intents for StreamService or PodcastService. It picks the target from
 * the application's current player type and playing flags.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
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

    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Matched in onCustomAction, where they become the podcast service's backward and forward
     * actions.
     */
    public final static String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public final static String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    /**
     * Browse tree IDs: the root, the single playable live item and the browsable podcasts folder.
     * Any other ID reaching onLoadChildren is passed on as a podcast-level parent, and any other
     * ID reaching playAndroidAuto is looked up as a podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    private void setupMediaSession() {
        ComponentName eventReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        PendingIntent buttonReceiverIntent;
        // FLAG_IMMUTABLE exists from API 23, so older versions pass only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            buttonReceiverIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(eventReceiver), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            buttonReceiverIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(eventReceiver), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Keeping the session on the application object means a later instance of this service
        // reuses the existing session instead of creating a second one for the same app.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", eventReceiver, buttonReceiverIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        // Flags and activation must be in place before clients connect. MediaBrowserServiceCompat
        // allows the token to be set only once per service instance. setCallback replaces any
        // callback a reused session already had, so transport events reach mMediaSessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);
        mSession.setCallback(mMediaSessionCallback);
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root ID, which onLoadChildren expands into the top-level
        // menu.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // The Realm and the title-sorted playlists are opened before branching because the podcast
        // branches need them. Only the root branch closes the Realm here. The other branches hand
        // the Realm and the result to PodcastService, and the result must be sent or detached
        // before this method's contract is met.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        if (parentMediaId.equals(ROOT_MEDIA_ID)) {
            // The Podcasts folder appears only when at least one playlist is stored. With zero
            // playlists, the root shows Listen Live alone.
            if (playlists.size() > 0) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(PODCASTS_MEDIA_ID);
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts);
                builder.setIconBitmap(icon);
                builder.setTitle("Podcasts");
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(item);
            }

            // Listen Live is added on every root load and flagged playable, so choosing it arrives
            // at onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID.
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live);
            builder.setIconBitmap(icon);
            builder.setTitle("Listen Live");
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(item);

            // The root items hold only constant titles, IDs and decoded bitmaps, so the Realm can
            // be closed before the result is sent.
            realm.close();
            result.sendResult(mediaItems);
        } else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
        } else {
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, this);
        }
    }

    private void playAndroidAuto(String mediaId) {
        // Starts playback for a chosen browse item: the live ID starts the stream, and any other
        // ID is treated as a podcast.
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.theboot.ACTION_PLAYER_PLAY");
            // Start failures are caught and printed, so a rejected service start does not
            // propagate out of the session callback.
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Realm realm = Realm.getDefaultInstance();
            // An ID with no matching podcastId finds null, and then nothing is started.
            Podcast selectedPodcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (selectedPodcast != null) {
                // The intent carries no podcast data, so the choice passes through the application
                // object. The URL is stored first, and the service is started only if
                // getSelectedPodcast then returns non-null.
                BrandedApplication.getContext().setSelectedPodcastURL(selectedPodcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                    intent.setAction("com.quarotor.theboot.ACTION_PLAYER_PLAY_REMOTE");
                    try {
                        ContextCompat.startForegroundService(this, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Closed on every path of this branch, including when no podcast matches.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // check current player type
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.theboot.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.theboot.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopAndroidAuto() {
        // Stop goes only to the player that is both current and playing. For example, if podcasts
        // are current but isPodcastPlaying is false, no intent is sent.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.theboot.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.quarotor.theboot.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every transport command from the car or another controller arrives here. Play, pause, stop
     * and search all resolve through resumeAndroidAuto or stopAndroidAuto. Analytics is logged
     * only in car UI mode, as a streaming player event with an android auto referrer, whichever
     * player was targeted.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // Stop is handled exactly like pause, including the analytics label.
        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        // The query is not used; search simply resumes the current player.
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Only the two jump actions are handled, and both always go to PodcastService
            // regardless of the current player type. Other action names do nothing.
            super.onCustomAction(action, extras);

            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.theboot.ACTION_PLAYER_BACKWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.theboot.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mSession != null) {
                String intentAction = mediaButtonEvent.getAction();
                if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null) {
                        // Only key-down events act, so a press and its release trigger one
                        // command; the release returns false.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            return false;
                        }
                        int keyCode = event.getKeyCode();
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            // The toggle decides by isPlaying, the flag that stopAndroidAuto pairs
                            // with the live stream, and logs with a lock screen referrer.
                            if (BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            // Returning true reports the key as handled. super.onMediaButtonEvent
                            // is never called, so its default dispatch to onPlay or onPause does
                            // not run.
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                            stopAndroidAuto();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            resumeAndroidAuto();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            stopAndroidAuto();
                            return true;
                        }
                    }
                }
            }
            // Reached for a null session, another intent action, a missing key event or an
            // unhandled key code.
            return false;
        }
    };

    /**
     * Publishes a minimal state: playing offers only stop, and stopped offers only play. Position
     * is always 0 at speed 1.0. It needs mSession, which setupMediaSession assigns in onCreate.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat state;
        if (isPlaying) {
            state = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_STOP).setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f).build();
        } else {
            state = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY).setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f).build();
        }
        mSession.setPlaybackState(state);
    }

    /**
     * Reads the key event from a media button broadcast, prints its action and aborts the
     * broadcast. It sends no playback command itself.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            // The event is kept in a field, so it is overwritten on each broadcast.
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {

            }

            // abortBroadcast takes effect only for ordered broadcasts, where it stops
            // lower-priority receivers from getting this one.
            abortBroadcast();
        }
    }

}
