/*
 * Handles the same stop and play broadcasts for the podcast player. When the application object
 * holds a selected podcast, it forwards the matching command to PodcastService and logs two
 * analytics events: a general podcast event and a player event with a lock screen referrer. With
 * no podcast selected, the broadcast is dropped with no side effects.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    public NotificationPodcastPlayerBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        // These action strings are the same ones the live stream receiver checks; this class
        // differs only in the target service and the analytics calls.
        if (intent.getAction().equals("com.quarotor.theboot.BROADCAST_PLAYER_STOP")) {

            // The podcast comes from application-wide state, not from the intent. This guard keeps
            // both the service command and the analytics calls from running when there is no
            // podcast to act on or report.
            if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.theboot.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, serviceIntent);

                //Call to Firebase for podcast pause
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                //Podcast player analytics call with lock screen referrer
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }

        } else if (intent.getAction().equals("com.quarotor.theboot.BROADCAST_PLAYER_PLAY")) {

            // Play mirrors stop: the same guard and service, but it sends the play action and
            // reports AUDIO_PLAYBACK instead of AUDIO_PAUSE.
            if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.theboot.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);

                //Call to Firebase for podcast play
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                //Podcast player analytics call with lock screen referrer
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }

        }
    }

}
