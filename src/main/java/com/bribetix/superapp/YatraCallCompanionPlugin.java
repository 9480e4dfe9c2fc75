/*
 * Gives the web layer, through Capacitor, control of the tracked call, wake listener, inbound
 * monitor and follow-up reminders. Each plugin method checks its PluginCall, hands the work to
 * static helpers on YatraTrackedCallService, YatraWakeWordService or
 * YatraInboundCallMonitorService with the plugin's context, and then resolves or rejects. Results
 * made in the background are not awaited: the web layer polls getPendingCallResult and
 * getPendingInboundResult for a stored snapshot. Reminders are wake-up alarms that broadcast to
 * YatraFollowupReminderReceiver. The same follow-up id always rebuilds a matching PendingIntent,
 * which is how scheduling replaces an earlier alarm and how cancelling finds it.
 */
package com.bribetix.superapp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * The web layer's API to the tracked call, the wake listener, the inbound monitor and the
 * follow-up reminders. Capacitor's own checkPermissions and requestPermissions serve the aliases.
 */
@CapacitorPlugin(
  name = "YatraCallCompanion",
  permissions = {
    @Permission(alias = "phone", strings = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG }),
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class YatraCallCompanionPlugin extends Plugin {
  // The test expects reminder notifications on exactly this id, so this constant and the channel
  // the receiver posts to must stay in step.
  private static final String FOLLOWUP_CHANNEL_ID = "bribetix_followup_reminders";

  // Channels exist only from Android O. Creating a channel whose id already exists does not fail,
  // so running load again is harmless.
  @Override
  public void load() {
    // YatraFollowupReminderReceiver posts on this channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(
      FOLLOWUP_CHANNEL_ID,
      "Follow-up reminders",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Reminds of lead follow-up calls when they are due.");
    manager.createNotificationChannel(channel);
  }

  // Null, empty and whitespace-only strings all count as blank, so a field sent as " " is rejected
  // just like a missing one.
  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  @PluginMethod
  public void startTrackedCall(PluginCall call) {
    // Both checks run before the service is touched, so a rejected call starts nothing; the test
    // that sends only a sessionId confirms that no service start is queued. The whole options
    // object, not just these two fields, is passed on.
    if (isBlank(call.getString("sessionId"))) { call.reject("A sessionId is required to track a call."); return; }
    if (isBlank(call.getString("phone"))) { call.reject("A phone number is required to track a call."); return; }
    YatraTrackedCallService.start(getContext(), call.getData());
    call.resolve();
  }

  @PluginMethod
  public void continueTrackedCall(PluginCall call) {
    // This method and the three after it resolve as soon as they delegate; the answer does not say
    // whether a tracked call existed.
    YatraTrackedCallService.continueTrackedCall(getContext());
    call.resolve();
  }

  @PluginMethod
  public void markTrackedCallEnded(PluginCall call) {
    YatraTrackedCallService.markTrackedCallEnded(getContext());
    call.resolve();
  }

  @PluginMethod
  public void markTrackedCallNotStarted(PluginCall call) {
    YatraTrackedCallService.markTrackedCallNotStarted(getContext());
    call.resolve();
  }

  @PluginMethod
  public void stopTrackedCall(PluginCall call) {
    YatraTrackedCallService.stopTracking(getContext());
    call.resolve();
  }

  @PluginMethod
  public void getPendingCallResult(PluginCall call) {
    try {
      // clear defaults to false, so a plain poll reads the snapshot without marking it read. A
      // failure to convert the JSON becomes a rejection instead of an uncaught exception.
      call.resolve(JSObject.fromJSONObject(YatraTrackedCallService.consumePendingResult(getContext(), call.getBoolean("clear", false))));
    } catch (Exception error) { call.reject("Unable to read the tracked call result.", error); }
  }

  @PluginMethod
  public void startWakeWord(PluginCall call) {
    YatraWakeWordService.start(getContext());
    call.resolve();
  }

  @PluginMethod
  public void pauseWakeWord(PluginCall call) {
    YatraWakeWordService.pause(getContext());
    call.resolve();
  }

  @PluginMethod
  public void resumeWakeWord(PluginCall call) {
    YatraWakeWordService.resume(getContext());
    call.resolve();
  }

  @PluginMethod
  public void stopWakeWord(PluginCall call) {
    YatraWakeWordService.stop(getContext());
    call.resolve();
  }

  @PluginMethod
  public void consumePendingWakeWord(PluginCall call) {
    JSObject result = new JSObject();
    result.put("wakeWord", YatraWakeWordService.consumePendingWakeWord(getContext()));
    call.resolve(result);
  }

  @PluginMethod
  public void configureInboundMonitor(PluginCall call) {
    // enabled defaults to false, so a call that omits it switches the monitor off. A missing
    // baseUrl becomes "", which configure treats as "keep the stored URL".
    boolean enabled = call.getBoolean("enabled", false);
    YatraInboundCallMonitorService.configure(
      getContext(),
      enabled,
      call.getString("baseUrl", ""),
      call.getInt("subscriptionId", -1),
      call.getBoolean("requireVerifiedAccount", false)
    );
    // configure writes the preferences first, so start reads the new values. Even when enabled,
    // start does nothing if no base URL is stored.
    if (enabled) YatraInboundCallMonitorService.start(getContext());
    else YatraInboundCallMonitorService.stop(getContext());
    call.resolve();
  }

  @PluginMethod
  public void getPendingInboundResult(PluginCall call) {
    try {
      call.resolve(JSObject.fromJSONObject(YatraInboundCallMonitorService.consumePendingResult(getContext(), call.getBoolean("clear", false))));
    } catch (Exception error) { call.reject("Unable to read the inbound call result.", error); }
  }

  @PluginMethod
  public void confirmInboundOutcome(PluginCall call) {
    if (isBlank(call.getString("sessionId"))) { call.reject("A sessionId is required to confirm an outcome."); return; }
    if (isBlank(call.getString("outcome"))) { call.reject("An outcome is required."); return; }
    // This resolves before the CRM has answered, because confirmOutcome posts on a background
    // executor. Whether the save worked shows up later, through getPendingInboundResult, as
    // "outcome_saved" or "outcome_failed".
    YatraInboundCallMonitorService.confirmOutcome(getContext(), call.getData());
    call.resolve();
  }

  /** One alarm per follow-up: the same followupId gives the same PendingIntent, so it is replaced. */
  private PendingIntent reminderIntent(String followupId, PluginCall call) {
    // Missing lead fields become empty strings. Extras play no part when Android matches
    // PendingIntents, so the request code from notificationId is what tells follow-ups apart, and
    // FLAG_UPDATE_CURRENT swaps in the newest extras.
    Intent intent = new Intent(getContext(), YatraFollowupReminderReceiver.class)
      .putExtra("followupId", followupId)
      .putExtra("leadId", call.getString("leadId", ""))
      .putExtra("leadName", call.getString("leadName", ""))
      .putExtra("phone", call.getString("phone", ""));
    // From Android 12 a PendingIntent must declare whether it is mutable; this one is immutable
    // because the receiver only reads its extras.
    return PendingIntent.getBroadcast(
      getContext(),
      YatraFollowupReminderReceiver.notificationId(followupId),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  @PluginMethod
  public void scheduleFollowupReminder(PluginCall call) {
    String followupId = call.getString("followupId");
    // getLong gives null when the key is absent. The value is wall-clock milliseconds, so the
    // test's -1 is rejected as past.
    Long remindAt = call.getLong("remindAt");
    if (isBlank(followupId)) { call.reject("A followupId is required to schedule a reminder."); return; }
    if (remindAt == null || remindAt <= System.currentTimeMillis()) { call.reject("remindAt must be a time in the future."); return; }
    AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) { call.reject("Alarms are not available on this device."); return; }
    // RTC_WAKEUP follows wall-clock time and wakes the device, and setAndAllowWhileIdle may fire
    // during Doze, though not at an exact moment. The id is trimmed, so " f-1 " and "f-1" reach
    // the same alarm.
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remindAt, reminderIntent(followupId.trim(), call));
    call.resolve();
  }

  @PluginMethod
  public void cancelFollowupReminder(PluginCall call) {
    String followupId = call.getString("followupId");
    if (isBlank(followupId)) { call.reject("A followupId is required to cancel a reminder."); return; }
    // Rebuilding the PendingIntent with the same component and request code finds the scheduled
    // one. The alarm is removed, the PendingIntent is invalidated, and any reminder already on
    // screen is dismissed.
    PendingIntent pendingIntent = reminderIntent(followupId.trim(), call);
    AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) alarmManager.cancel(pendingIntent);
    pendingIntent.cancel();
    NotificationManagerCompat.from(getContext()).cancel(YatraFollowupReminderReceiver.notificationId(followupId.trim()));
    call.resolve();
  }

  @PluginMethod
  public void getLaunchFollowup(PluginCall call) {
    // Gives empty strings, never null, when there is no activity, no intent or no extra. Nothing
    // is cleared here, so repeated calls return the same follow-up until the activity's intent
    // changes.
    Intent intent = getActivity() == null ? null : getActivity().getIntent();
    String followupId = intent == null ? null : intent.getStringExtra("mobileFollowupId");
    String leadId = intent == null ? null : intent.getStringExtra("mobileLeadId");
    JSObject result = new JSObject();
    result.put("followupId", followupId == null ? "" : followupId);
    result.put("leadId", leadId == null ? "" : leadId);
    call.resolve(result);
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    JSObject result = new JSObject();
    result.put("trackingActive", YatraTrackedCallService.hasActiveTracking(getContext()));
    result.put("wakeWordEnabled", YatraWakeWordService.isEnabled(getContext()));
    result.put("wakeWordPaused", YatraWakeWordService.isPaused(getContext()));
    // Before Android M the overlay permission is not a runtime setting, so it counts as allowed.
    result.put("overlayAllowed", Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getContext()));
    call.resolve(result);
  }

  @PluginMethod
  public void openOverlaySettings(PluginCall call) {
    // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity. The call
    // resolves once the screen opens, not when the user decides, so the web layer must read
    // getStatus again afterwards.
    Intent intent = new Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:" + getContext().getPackageName())
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception error) { call.reject("Unable to open the overlay setting.", error); }
  }
}
