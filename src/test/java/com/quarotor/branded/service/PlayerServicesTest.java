/*
 * Tests StreamService and PodcastService end to end with real MediaPlayer instances backed by
 * Robolectric's ShadowMediaPlayer. Service starts are delivered by calling onStartCommand and
 * idling the main looper. A notification action is tapped by sending its PendingIntent. That goes
 * through the receiver and comes back as a queued start, which the test feeds to the service
 * again. Checks cover the player, the shared flags on BrandedApplication, the session's playback
 * state and whether the notification is still attached to a foreground service.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.service.AndroidAutoServiceTest.assertStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlayerServicesTest {

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    private static void addMedia(String url, int durationMs) {
        // The shadow player prepares only data sources registered here. The duration bounds the
        // jumps, and the 0 preparation delay lets prepare finish on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private static void start(AndroidAutoService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling runs the asynchronous prepare and its listener, so playback has started when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the notification's one action, checks its label and returns the start it led to. */
    private Intent tap(int notificationId, String label) throws Exception {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationId);
        // Action 0 is the only one, and its label shows which state the service thinks it is in.
        assertEquals(label, notification.actions[0].title.toString());
        // Sending the PendingIntent broadcasts to the receiver, which queues a service start;
        // idling delivers it.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void streamPlaysStopsAndPlaysAgainFromTheNotification() throws Exception {
        addMedia(app.getString(R.string.stream_url), 3600000);
        StreamService service = Robolectric.setupService(StreamService.class);
        // A podcast marked playing makes the stream's play pause it first.
        app.setPodcastPlaying(true);
        start(service, new Intent("com.quarotor.theboot.ACTION_PLAYER_PLAY"));
        assertStarted(PodcastService.class, "ACTION_PLAYER_STOP");
        // Cleared by hand, because PodcastService isn't running in this test to clear it.
        app.setPodcastPlaying(false);
        assertTrue(service.mPlayer.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        assertTrue(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.mController.getPlaybackState().getState());
        // While playing, the notification is attached to the foreground service.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());

        start(service, tap(1, "Stop"));
        // Stop releases the player instead of pausing it.
        assertNull(service.mPlayer);
        assertFalse(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, service.mController.getPlaybackState().getState());
        // Stop ends the foreground state but keeps the notification; the next tap still finds it
        // posted.
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());

        start(service, tap(1, "Play"));
        assertTrue(service.mPlayer.isPlaying());
    }

    @Test
    public void podcastPlaysPausesResumesJumpsAndSwitches() throws Exception {
        for (int i = 1; i <= 2; i++) {
            Realm.getDefaultInstance().copyToRealm(new Podcast("p" + i, "Episode " + i, "http://localhost/p" + i, "l1"));
            addMedia("http://localhost/p" + i, 50000);
        }
        PodcastService service = Robolectric.setupService(PodcastService.class);
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        // The stream is current and marked playing, so the podcast's play must send it a stop.
        app.setStreamPlaying(true);
        app.setSelectedPodcastURL("http://localhost/p1");
        start(service, new Intent("com.quarotor.theboot.ACTION_PLAYER_PLAY_REMOTE"));
        assertStarted(StreamService.class, "ACTION_PLAYER_STOP");
        app.setStreamPlaying(false);
        assertTrue(service.mPlayer.isPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        assertTrue(app.isPodcastPlaying() && app.isPlaying());
        PlaybackStateCompat state = service.mController.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // Both jump custom actions are listed while a podcast is loaded.
        assertEquals(List.of("jumpBack30", "jumpForward30"), state.getCustomActions().stream().map(PlaybackStateCompat.CustomAction::getAction).collect(Collectors.toList()));

        // A forward jump from 0 moves to 30000 ms, within the 50000 ms duration.
        start(service, new Intent("com.quarotor.theboot.ACTION_PLAYER_FORWARD"));
        // The podcast notification's stop action is labelled Pause.
        start(service, tap(2, "Pause"));
        assertFalse(service.mPlayer.isPlaying() || app.isPodcastPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, service.mController.getPlaybackState().getState());
        // The jump actions stay listed while paused, because a podcast is still loaded.
        assertEquals(2, service.mController.getPlaybackState().getCustomActions().size());
        start(service, tap(2, "Play"));
        assertTrue(service.mPlayer.isPlaying());
        // Resuming keeps the position from the earlier jump: 0 + 30000 = 30000.
        assertEquals(30000, service.mPlayer.getCurrentPosition());

        // Seeks stay pending, so the position asked for is read before the player's own bounds.
        shadowOf(service.mPlayer).setSeekDelay(-1);
        start(service, new Intent("com.quarotor.theboot.ACTION_PLAYER_FORWARD"));
        // 30000 + 30000 = 60000, which is clamped to the 50000 ms duration.
        assertEquals(50000, shadowOf(service.mPlayer).getPendingSeek());

        app.setSelectedPodcastURL("http://localhost/p2");
        start(service, new Intent("com.quarotor.theboot.ACTION_PLAYER_PLAY_REMOTE"));
        // A remote play with a new selection replaces the player with one on the new URL.
        assertEquals(DataSource.toDataSource("http://localhost/p2"), shadowOf(service.mPlayer).getDataSource());
        assertTrue(service.mPlayer.isPlaying());
        // The notification title follows the newly selected podcast.
        assertEquals("Episode 2", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        shadowOf(service.mPlayer).setSeekDelay(-1);
        start(service, new Intent("com.quarotor.theboot.ACTION_PLAYER_BACKWARD"));
        // The new player starts at 0, so 0 − 30000 is clamped up to 0.
        assertEquals(0, shadowOf(service.mPlayer).getPendingSeek());
    }
}
