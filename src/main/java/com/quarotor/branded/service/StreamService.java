/*
 * Runs the live stream as a started service. onStartCommand sends the play and stop actions to
 * play and stop. Each of them updates the player flags in BrandedApplication, the shared session's
 * playback state and the notification, so the three agree. Play first pauses a playing podcast
 * through PodcastService. One player is kept across repeated plays until stop releases it.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the station's live stream (the string resource stream_url) with the lock-screen player
 * notification.
 */
public class StreamService extends AndroidAutoService {

    private static final int NOTIFICATION_ID = 1;

    protected MediaPlayer mPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which the equals checks below reject, so the start
        // does nothing.
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.theboot.ACTION_PLAYER_PLAY".equals(action)) {
            play();
        } else if ("com.quarotor.theboot.ACTION_PLAYER_STOP".equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    private void play() {
        BrandedApplication app = BrandedApplication.getContext();
        // One current player: a playing podcast is paused first.
        if (app.isPodcastPlaying()) {
            ContextCompat.startForegroundService(this, new Intent(this, PodcastService.class).setAction("com.quarotor.theboot.ACTION_PLAYER_STOP"));
        }
        // An existing player is reused, so a second play while streaming doesn't open the stream
        // again; after stop it is null and a new one is built.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(getString(R.string.stream_url));
            } catch (IOException e) {
                Log.e("StreamService", "Can't open the stream", e);
                mPlayer.release();
                mPlayer = null;
                // On a bad source it returns before any flag, session state or notification
                // changes.
                return;
            }
            // Playback begins only when the asynchronous prepare finishes, so isPlaying stays
            // false until then.
            mPlayer.setOnPreparedListener(MediaPlayer::start);
            mPlayer.prepareAsync();
        }
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        app.setStreamPlaying(true);
        toggleMediaPlaybackState(true);
        showNotification(true);
    }

    private void stop() {
        if (mPlayer != null) {
            // Releasing drops the player, so the next play prepares the stream again from its URL
            // rather than resuming.
            mPlayer.release();
            mPlayer = null;
        }
        BrandedApplication app = BrandedApplication.getContext();
        app.setStreamPlaying(false);
        // The shared session is left to the podcast when that has become the current player.
        if (app.getCurrentPlayer() != BrandedApplication.PlayerType.PODCASTS) {
            toggleMediaPlaybackState(false);
        }
        showNotification(false);
    }

    private void showNotification(boolean playing) {
        Utility.showPlayerNotification(this, mSession, NOTIFICATION_ID, getString(R.string.listen_live), playing, R.string.stop, R.drawable.ic_stop, NotificationPlayerBroadcastReceiver.class);
    }
}
