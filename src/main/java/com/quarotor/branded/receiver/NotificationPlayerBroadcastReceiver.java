/*
 * Turns the notification's stop and play broadcasts into matching stop and play commands for the
 * live stream service, then logs each one as a streaming pause or play event with a lock screen
 * referrer.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    public NotificationPlayerBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing context or intent ends the call with no command sent and nothing logged.
        if (context == null || intent == null) {
            return;
        }

        // The action is expected to be non-null; any action other than these two broadcasts falls
        // through both branches and is ignored.
        if (intent.getAction().equals("com.quarotor.theboot.BROADCAST_PLAYER_STOP")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.theboot.ACTION_PLAYER_STOP");
            // ContextCompat uses startForegroundService on API 26 and above and plain startService
            // below it.
            ContextCompat.startForegroundService(context, serviceIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.theboot.BROADCAST_PLAYER_PLAY")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.theboot.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, serviceIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }

}
