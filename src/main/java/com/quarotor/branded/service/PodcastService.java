package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/**
 * Plays the selected podcast: play, pause, resume and 30-second jumps, with its lock-screen
 * notification. It also builds the podcast part of the Android Auto browse tree.
 */
public class PodcastService extends AndroidAutoService {

    private static final int NOTIFICATION_ID = 2;
    private static final int JUMP_MS = 30000;

    protected MediaPlayer mPlayer;
    private boolean prepared;
    private String title;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : intent.getAction();
        switch (action) {
            case "com.quarotor.theboot.ACTION_PLAYER_PLAY_REMOTE":
                playSelected();
                break;
            case "com.quarotor.theboot.ACTION_PLAYER_PLAY":
                if (mPlayer == null) {
                    playSelected();
                } else {
                    if (prepared) {
                        mPlayer.start();
                    }
                    setPlaying(true);
                }
                break;
            case "com.quarotor.theboot.ACTION_PLAYER_STOP":
                if (prepared && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                setPlaying(false);
                break;
            case "com.quarotor.theboot.ACTION_PLAYER_FORWARD":
                jump(JUMP_MS);
                break;
            case "com.quarotor.theboot.ACTION_PLAYER_BACKWARD":
                jump(-JUMP_MS);
                break;
        }
        return START_NOT_STICKY;
    }

    /** Plays the selected podcast from its start, replacing the one loaded before. */
    private void playSelected() {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast == null) {
            return;
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        title = podcast.getTitle();
        prepared = false;
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(podcast.getPodcastURL());
        } catch (IOException e) {
            Log.e("PodcastService", "Can't open " + podcast.getPodcastURL(), e);
            mPlayer.release();
            mPlayer = null;
            return;
        }
        mPlayer.setOnPreparedListener(player -> {
            prepared = true;
            // A pause that came while preparing holds the start back.
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                player.start();
            }
        });
        mPlayer.prepareAsync();
        setPlaying(true);
    }

    private void setPlaying(boolean playing) {
        BrandedApplication app = BrandedApplication.getContext();
        // One current player: a playing live stream is stopped first.
        if (playing && app.isPlaying() && !app.isPodcastPlaying()) {
            ContextCompat.startForegroundService(this, new Intent(this, StreamService.class).setAction("com.quarotor.theboot.ACTION_PLAYER_STOP"));
        }
        app.setPodcastPlaying(playing);
        if (playing) {
            app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        }
        // The shared session is left to the live stream when that has become the current player.
        if (app.getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            toggleMediaPlaybackState(playing);
        }
        Utility.showPlayerNotification(this, mSession, NOTIFICATION_ID, title, playing, R.string.pause, R.drawable.ic_pause, NotificationPodcastPlayerBroadcastReceiver.class);
    }

    /** Moves the loaded podcast, never before its start or past its end. */
    private void jump(int deltaMs) {
        if (prepared) {
            mPlayer.seekTo(Math.max(0, Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + deltaMs)));
        }
    }

    /** While a podcast is loaded, the state also lists the two jump actions. */
    @Override
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        super.toggleMediaPlaybackState(isPlaying);
        if (mPlayer != null) {
            mSession.setPlaybackState(new PlaybackStateCompat.Builder(mController.getPlaybackState())
                    .addCustomAction(CUSTOM_ACTION_JUMP_BACKWARD, getString(R.string.jump_back), R.drawable.ic_jump_back)
                    .addCustomAction(CUSTOM_ACTION_JUMP_FORWARD, getString(R.string.jump_forward), R.drawable.ic_jump_forward)
                    .build());
        }
    }

    /** One browsable item a playlist, in the order given; its media ID is the playlist's ID. */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /** One playable item a podcast of the playlist parentMediaId; its media ID is the podcastId. */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentMediaId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentMediaId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
