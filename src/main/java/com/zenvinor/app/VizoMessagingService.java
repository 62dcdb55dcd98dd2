/*
 * Turns Firebase messages into notifications and stores refreshed tokens in the "vizo"
 * preferences. Data messages of type "call" become ringing, full-screen call notifications under
 * fixed ID 43, but only while MainActivity.inForeground is false; any other message becomes an
 * auto-cancelling message notification if a body can be found. The static channel and cancel
 * helpers are package-visible and accept a null NotificationManager.
 */
package com.zenvinor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Firebase service that shows notifications for incoming calls and messages. */
public class VizoMessagingService extends FirebaseMessagingService {

  /**
   * Off and on durations in milliseconds, starting with no delay; used by the call channel and by
   * pre-26 call notifications.
   */
  private static final long[] vibrationPattern =
      new long[] {0L, 900L, 700L, 900L, 700L};

  static void createCallChannel(NotificationManager nm) {
    // Channels exist only from API 26; earlier versions get sound and vibration from
    // showCallNotification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || nm == null) return;
    NotificationChannel channel = new NotificationChannel(
        "vizo_calls", "Calls", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Incoming voice and video calls");
    channel.setShowBadge(false);
    // The default ringtone URI can be null, leaving the channel's default sound.
    Uri ringtone = RingtoneManager.getDefaultUri(
        RingtoneManager.TYPE_RINGTONE);
    if (ringtone != null) {
      channel.setSound(ringtone, new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());
    }
    channel.enableVibration(true);
    channel.setVibrationPattern(vibrationPattern);
    channel.setLockscreenVisibility(
        NotificationCompat.VISIBILITY_PUBLIC);
    // Once created, a channel's sound and vibration cannot be changed by the app, so edits here
    // reach only new installs or a new channel ID.
    nm.createNotificationChannel(channel);
  }

  static void createMessageChannel(NotificationManager nm) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || nm == null) return;
    nm.createNotificationChannel(new NotificationChannel(
        "vizo_messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
  }

  static void cancelCallNotification(NotificationManager nm) {
    // Clears the call notification, which is always posted under ID 43.
    if (nm != null) nm.cancel(43);
  }

  @Override
  public void onNewToken(String token) {
    // The token is kept under key fcm_token in the "vizo" preferences file.
    getSharedPreferences("vizo", MODE_PRIVATE)
        .edit().putString("fcm_token", token).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    MainActivity.writeDiag(this, "fcm.recv",
        "type=" + data.get("type") + " fg=" + MainActivity.inForeground);
    if ("call".equals(data.get("type"))) {
      // Only notify about calls while the app is in the background.
      if (!MainActivity.inForeground) {
        MainActivity.writeDiag(this, "fcm.callNotif",
            "id=" + data.get("call_id"));
        showCallNotification(data);
      }
      // Call messages never reach the message path, even when suppressed in the foreground.
      return;
    }
    String title = getString(StringRes.appName);
    String body = null;
    // The notification payload wins; e.g. title "A" with no body plus data title "B" and body "hi"
    // shows "B" and "hi".
    if (message.getNotification() != null) {
      if (message.getNotification().getTitle() != null) {
        title = message.getNotification().getTitle();
      }
      body = message.getNotification().getBody();
    }
    if (body == null) {
      if (data.get("title") != null) title = data.get("title");
      body = data.get("body");
    }
    // No notification is shown without a non-empty body.
    if (body == null || body.isEmpty()) return;
    showMessageNotification(title, body);
  }

  private void showMessageNotification(String title, String body) {
    NotificationManager nm = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    createMessageChannel(nm);
    Intent open = new Intent(this, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT);
    Notification note = new NotificationCompat.Builder(this, "vizo_messages")
        .setContentTitle(title).setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setSmallIcon(DrawableRes.smallIcon)
        .setAutoCancel(true).setContentIntent(pi)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .build();
    if (nm != null) {
      // IDs come from uptime modulo 100000; e.g. 1234567 ms gives 34567, so separate messages
      // usually stack.
      nm.notify((int) (SystemClock.uptimeMillis() % 100000L), note);
    }
  }

  private void showCallNotification(Map<String, String> data) {
    NotificationManager nm = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    createCallChannel(nm);
    String name = data.get("name");
    if (name == null || name.isEmpty()) name = getString(StringRes.appName);
    // Any kind other than "video", including null, is labelled a voice call.
    String subtitle = getString("video".equals(data.get("kind"))
        ? StringRes.videoCallLabel
        : StringRes.voiceCallLabel);
    Intent open = new Intent(this, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("vizo_call_id", data.get("call_id"))
        .putExtra("vizo_thread_id", data.get("thread_id"))
        .putExtra("vizo_call_kind", data.get("kind"))
        .putExtra("vizo_call_name", name);
    // Request code 1 keeps this PendingIntent apart from the message one (code 0), and
    // FLAG_UPDATE_CURRENT swaps in the latest call's extras.
    PendingIntent pi = PendingIntent.getActivity(this, 1, open,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT);
    // One PendingIntent serves tap, full-screen launch and the Answer action, all opening
    // MainActivity with the call extras.
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(this, "vizo_calls")
            .setContentTitle(name).setContentText(subtitle)
            .setSmallIcon(DrawableRes.smallIcon)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .addAction(0, getString(StringRes.answerLabel), pi);
    // Without channels before API 26, sound and vibration are set on the notification itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Uri ringtone = RingtoneManager.getDefaultUri(
          RingtoneManager.TYPE_RINGTONE);
      if (ringtone != null) b.setSound(ringtone);
      b.setVibrate(vibrationPattern);
    }
    // A new call replaces the previous call notification instead of stacking.
    if (nm != null) nm.notify(43, b.build());
  }
}
