/*
 * Turns a follow-up broadcast into a high-priority reminder notification. Its main tap and its
 * Open action bring back MainActivity with the follow-up and lead IDs; its Call action opens the
 * dialer with the cleaned phone number. The PendingIntent request codes and the notification ID
 * all come from the hash of followupId. As a result, each follow-up keeps separate intents, and
 * posting the same follow-up again replaces its notification.
 */
package com.bribetix.superapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class YatraFollowupReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // The intent is read without a null check, so a non-null intent is required.
    String followupId = intent.getStringExtra("followupId");
    String leadId = intent.getStringExtra("leadId");
    String leadName = intent.getStringExtra("leadName");
    String phone = intent.getStringExtra("phone");
    String title = leadName != null && !leadName.trim().isEmpty()
      ? "Call " + leadName
      : "Follow-up call due";
    String body = "Scheduled lead follow-up is due. Call now or open BribeTix to reschedule with reason.";

    Intent openApp = new Intent(context, MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP delivers to an existing MainActivity through onNewIntent instead
    // of stacking a new one.
    openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    openApp.putExtra("mobileFollowupId", followupId == null ? "" : followupId);
    openApp.putExtra("mobileLeadId", leadId == null ? "" : leadId);
    // Request codes 1 and 2 keep the open and dial PendingIntents distinct; otherwise
    // FLAG_UPDATE_CURRENT would merge them.
    PendingIntent openPendingIntent = PendingIntent.getActivity(
      context,
      requestCode(followupId, 1),
      openApp,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // ACTION_DIAL only fills in the number in the dialer, so no call permission is needed.
    Intent dial = new Intent(Intent.ACTION_DIAL);
    dial.setData(Uri.parse("tel:" + safePhone(phone)));
    PendingIntent dialPendingIntent = PendingIntent.getActivity(
      context,
      requestCode(followupId, 2),
      dial,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(
      context,
      "bribetix_followup_reminders"
    )
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setContentIntent(openPendingIntent)
      .setAutoCancel(true)
      .setOngoing(false)
      .addAction(android.R.drawable.sym_action_call, "Call", dialPendingIntent)
      .addAction(android.R.drawable.ic_menu_manage, "Open", openPendingIntent);

    // notify can throw SecurityException when notifications aren't permitted; in that case any
    // earlier notification with the same ID is cancelled instead.
    try {
      NotificationManagerCompat.from(context).notify(notificationId(followupId), builder.build());
    } catch (SecurityException ignored) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.cancel(notificationId(followupId));
      }
    }
  }

  private static int requestCode(String followupId, int kind) {
    // A null ID becomes "null", so every ID-less follow-up shares the same codes; hash*31+kind may
    // overflow and wrap, which still yields a fixed value per ID.
    return String.valueOf(followupId).hashCode() * 31 + kind;
  }

  static int notificationId(String followupId) {
    return Math.abs(String.valueOf(followupId).hashCode());
  }

  static String safePhone(String value) {
    // Only digits and "+" are kept; for example "+91 (98) 765-4321" becomes "+91987654321".
    return (value == null ? "" : value).replaceAll("[^0-9+]", "");
  }
}
