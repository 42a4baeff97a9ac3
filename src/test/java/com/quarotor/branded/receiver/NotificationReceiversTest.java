/*
 * Robolectric tests for the two lock-screen notification receivers. Each test sends a receiver an
 * explicit PLAY or STOP broadcast and idles the main looper so that it is delivered. It then reads
 * the service start this caused and the Firebase Analytics events found in the log. The stream
 * receiver maps the broadcasts to StreamService's actions. The podcast receiver acts and logs only
 * once a stored podcast is selected.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    /** Sends a lock-screen broadcast to the receiver and returns the service start it led to. */
    private Intent broadcast(Class<?> receiver, String player) {
        // setClass makes the broadcast explicit, like the notification's PendingIntent, so it
        // reaches this receiver directly.
        app.sendBroadcast(new Intent("com.quarotor.theboot.BROADCAST_PLAYER_" + player).setClass(app, receiver));
        // Broadcasts are delivered on the main looper; without idling, the receiver would not have
        // run yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest unread start off the application's queue, or null when nothing was
        // started.
        return shadowOf(app).getNextStartedService();
    }

    static List<String> events() {
        // Each message is the event name followed by the bundle's printout, as the asserted
        // strings show.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void streamReceiverStartsStreamServiceAndLogsLockScreenEvents() {
        Intent play = broadcast(NotificationPlayerBroadcastReceiver.class, "PLAY");
        assertEquals(StreamService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.quarotor.theboot.ACTION_PLAYER_PLAY", play.getAction());
        assertEquals("com.quarotor.theboot.ACTION_PLAYER_STOP", broadcast(NotificationPlayerBroadcastReceiver.class, "STOP").getAction());
        // The STOP broadcast is logged with action pause, and the lock screen referrer marks where
        // it came from.
        assertEquals(List.of("streaming_player Bundle[{action=play, referrer=lock screen}]",
                "streaming_player Bundle[{action=pause, referrer=lock screen}]"), events());
    }

    @Test
    public void podcastReceiverActsOnlyWhileAPodcastIsSelected() {
        // With no podcast selected, getSelectedPodcast returns null, so the receiver neither
        // starts the service nor logs.
        assertNull(broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY"));
        assertEquals(List.of(), events());

        Realm.getDefaultInstance().copyToRealm(new Podcast("p1", "Episode 1", "http://localhost/p1.mp3", "l1"));
        // getSelectedPodcast looks up the stored podcast by this URL.
        app.setSelectedPodcastURL("http://localhost/p1.mp3");
        Intent pause = broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "STOP");
        assertEquals(PodcastService.class.getName(), pause.getComponent().getClassName());
        assertEquals("com.quarotor.theboot.ACTION_PLAYER_STOP", pause.getAction());
        assertEquals("com.quarotor.theboot.ACTION_PLAYER_PLAY", broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY").getAction());
        // Each tap logs two events: a podcast event without a referrer, then a podcast_player
        // event with the lock screen referrer. Both carry the selected podcast's title.
        assertEquals(List.of("podcast Bundle[{action=pause, podcast=Episode 1}]",
                "podcast_player Bundle[{action=AUDIO_PAUSE, referrer=lock screen, podcast=Episode 1}]",
                "podcast Bundle[{action=play, podcast=Episode 1}]",
                "podcast_player Bundle[{action=AUDIO_PLAYBACK, referrer=lock screen, podcast=Episode 1}]"), events());
    }
}
