/*
 * Keeps a call alive as a foreground service with an ongoing, low-priority notification that
 * reopens MainActivity when tapped. Each start creates the channel on API 26+, builds the
 * notification and promotes the service with the foreground types its API level supports.
 */
package com.zenvinor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** Foreground service shown while a call is in progress. */
public class CallService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    // Null means the service cannot be bound, only started.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager nm = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
      NotificationChannel c = new NotificationChannel(
          "vizo_call", "Calls", NotificationManager.IMPORTANCE_LOW);
      c.setShowBadge(false);
      nm.createNotificationChannel(c);
    }
    Intent open = new Intent(this, MainActivity.class).setFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_IMMUTABLE is added only from API 23, where it exists.
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT);
    Notification note = new NotificationCompat.Builder(this, "vizo_call")
        .setContentTitle(getString(StringRes.appName))
        .setContentText(getString(StringRes.callInProgress))
        .setSmallIcon(DrawableRes.smallIcon)
        .setOngoing(true).setContentIntent(pi)
        .setPriority(NotificationCompat.PRIORITY_LOW).build();
    // Microphone and camera types exist from API 30 and typed startForeground from API 29; older
    // releases use the plain call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // ID 42 differs from the incoming-call notification's 43, so neither replaces the other.
      startForeground(42, note,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
              | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
              | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(42, note,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(42, note);
    }
    // The system will not recreate the service after killing it.
    return START_NOT_STICKY;
  }
}
