package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.quarotor.branded.R;

public class Utility {

    private static final String PLAYER_CHANNEL_ID = "player";

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Posts a player's lock-screen notification on the session. Its one action sends the
     * broadcast Stop (or Pause) while playing and Play otherwise, explicitly to the receiver.
     * The service runs in the foreground only while playing; when stopped the notification stays.
     */
    public static void showPlayerNotification(Service service, MediaSessionCompat session, int notificationId, String title, boolean playing, int stopLabel, int stopIcon, Class<?> receiver) {
        NotificationManagerCompat.from(service).createNotificationChannel(new NotificationChannelCompat.Builder(PLAYER_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(service.getString(R.string.player_channel)).build());
        Intent intent = new Intent(playing ? "com.quarotor.theboot.BROADCAST_PLAYER_STOP" : "com.quarotor.theboot.BROADCAST_PLAYER_PLAY").setClass(service, receiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(service, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(service, PLAYER_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? stopIcon : R.drawable.ic_play, service.getString(playing ? stopLabel : R.string.play), pendingIntent)
                .setStyle(new MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0))
                .build();
        // A foreground start must reach startForeground even when it stops the player.
        service.startForeground(notificationId, notification);
        if (!playing) {
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
    }
}
