/*
 * Tests the Android Auto side of AndroidAutoService: the browse tree it serves to a
 * MediaBrowserCompat, and the session callback read from its private mMediaSessionCallback field.
 * Each callback test sets the shared player state on BrandedApplication, calls the callback and
 * checks which service start, with which action, landed in the application's queue. assertStarted
 * and assertNothingStarted take one start off that queue per call, so checks must follow the order
 * of the starts. PlayerServicesTest reuses assertStarted.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    /**
     * setupService runs onCreate, and fields initialize in order, so the session callback exists
     * before the next line reads it.
     */
    private final AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);
    /**
     * Reflection reaches the private callback so the tests can call it directly, with no media
     * controller.
     */
    private final MediaSessionCompat.Callback callback = ReflectionHelpers.getField(service, "mMediaSessionCallback");

    static void assertStarted(Class<?> service, String action) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Callers pass the action without the shared prefix, for example "ACTION_PLAYER_PLAY".
        assertEquals("com.quarotor.theboot." + action, intent.getAction());
    }

    static void assertNothingStarted() {
        // Null means the queue is empty, so every earlier start must already have been checked.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** The media IDs under a parent, a browsable one ending in "/". */
    private static List<String> children(MediaBrowserCompat browser, String parentId) {
        List<String> ids = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                // Browsable children get a trailing slash, so one list shows both ID and kind, for
                // example "podcastsMediaId/".
                children.forEach(child -> ids.add(child.getMediaId() + (child.isBrowsable() ? "/" : "")));
            }
        });
        // Idling delivers the service's result to onChildrenLoaded before ids is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // Unsubscribing lets a later call subscribe to the same parent again.
        browser.unsubscribe(parentId);
        return ids;
    }

    @Test
    public void browsesRootPodcastsAndAPlaylist() {
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // Hands this service's binder to Robolectric, so connect binds to this instance instead of
        // creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // Before anything is stored, the root lists only the live stream item.
        assertEquals(List.of("listenLiveMediaId"), children(browser, browser.getRoot()));

        Realm realm = Realm.getDefaultInstance();
        realm.copyToRealm(new PodcastPlaylist("l1", "Mornings"));
        realm.copyToRealm(new PodcastPlaylist("l2", "Interviews"));
        realm.copyToRealm(new Podcast("p1", "Episode 1", "http://localhost/p1.mp3", "l1"));
        realm.copyToRealm(new Podcast("p2", "Guest", "http://localhost/p2.mp3", "l2"));
        realm.copyToRealm(new Podcast("p3", "Episode 2", "http://localhost/p3.mp3", "l1"));
        // Once playlists exist, a browsable podcasts node comes first.
        assertEquals(List.of("podcastsMediaId/", "listenLiveMediaId"), children(browser, "rootMediaId"));
        // The expected order, l2 then l1, is the reverse of the order in which they were stored.
        assertEquals(List.of("l2/", "l1/"), children(browser, "podcastsMediaId"));
        // Only podcasts whose playlistId is l1 appear, p1 then p3. They are playable, so they have
        // no slash.
        assertEquals(List.of("p1", "p3"), children(browser, "l1"));
    }

    @Test
    public void playFromMediaIdStartsTheStreamOrTheStoredPodcast() {
        // The live stream ID starts StreamService's play action.
        callback.onPlayFromMediaId("listenLiveMediaId", null);
        assertStarted(StreamService.class, "ACTION_PLAYER_PLAY");

        Realm.getDefaultInstance().copyToRealm(new Podcast("p1", "Episode 1", "http://localhost/p1.mp3", "l1"));
        callback.onPlayFromMediaId("p1", null);
        // A stored podcastId selects that podcast and starts PodcastService's remote play, which
        // reads the podcast through getSelectedPodcast.
        assertStarted(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        assertEquals("p1", app.getSelectedPodcast().getPodcastId());

        callback.onPlayFromMediaId("unknown", null);
        // An ID that is neither the stream nor a stored podcast starts nothing.
        assertNothingStarted();
    }

    @Test
    public void playPauseAndStopFollowTheCurrentPlayer() {
        // With no current player set yet, play goes to the live stream.
        callback.onPlay();
        assertStarted(StreamService.class, "ACTION_PLAYER_PLAY");
        callback.onPause();
        // Pause starts nothing while no player is marked playing.
        assertNothingStarted();

        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        callback.onPlay();
        assertStarted(PodcastService.class, "ACTION_PLAYER_PLAY");
        // The podcast is marked playing so that pause has a playing player to act on.
        app.setPodcastPlaying(true);
        callback.onPause();
        assertStarted(PodcastService.class, "ACTION_PLAYER_STOP");

        app.setPodcastPlaying(false);
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        app.setStreamPlaying(true);
        // Stop with the stream marked playing sends the stream its stop action.
        callback.onStop();
        assertStarted(StreamService.class, "ACTION_PLAYER_STOP");
    }

    @Test
    public void jumpActionsAndMediaKeys() {
        // The custom jump actions start PodcastService's forward and backward actions.
        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertStarted(PodcastService.class, "ACTION_PLAYER_FORWARD");
        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        assertStarted(PodcastService.class, "ACTION_PLAYER_BACKWARD");

        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        // A play-pause key down toggles the current player. The stream is stopped, so it is told
        // to play, and the event counts as handled.
        assertTrue(callback.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertStarted(StreamService.class, "ACTION_PLAYER_PLAY");
        app.setStreamPlaying(true);
        // Key up is not handled and starts nothing, so one press toggles only once.
        assertFalse(callback.onMediaButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertNothingStarted();
        // With the stream now marked playing, the same key stops it.
        assertTrue(callback.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertStarted(StreamService.class, "ACTION_PLAYER_STOP");
    }

    private static Intent key(int action, int keyCode) {
        // The key event travels in EXTRA_KEY_EVENT, where a media-button intent carries it.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void controlsAreCountedAsAndroidAutoOnlyInCarMode() {
        callback.onPlay();
        // Outside car mode, onPlay logs no analytics event.
        assertEquals(0, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        // Switching the UiModeManager to car mode makes the same control log with the android auto
        // referrer.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        callback.onPlay();
        assertEquals("streaming_player Bundle[{action=play, referrer=android auto}]", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }
}
