/*
 * Runs as a foreground service that listens for call-state changes. When a call that rang goes
 * back to idle, a single background executor reads the newest incoming, missed or rejected
 * call-log row, checks through YatraSimAccountResolver that it came in on the configured SIM, and
 * POSTs it to the CRM. Configuration and the latest result live in SharedPreferences, so the
 * static methods the plugin calls and the running service share state without binding. Each result
 * is stored as pending and broadcast; answered calls that were reported also start the outcome
 * bubble, and confirmOutcome posts the chosen outcome on the same executor.
 */
package com.bribetix.superapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Watches incoming calls on the chosen SIM, reports each ended one to the CRM and hands the CRM's
 * answer to the web layer and the outcome bubble.
 */
public class YatraInboundCallMonitorService extends Service {
  /**
   * The broadcast is limited to this app's package, so only this app's receivers get it.
   */
  static final String ACTION_INBOUND_RESULT = "com.bribetix.superapp.INBOUND_CALL_RESULT";
  static final String EXTRA_INBOUND_RESULT = "inboundResult";
  static final String EXTRA_OPEN_INBOUND_CALL = "openInboundCall";
  /**
   * Both paths are appended to the stored base URL, whose trailing slashes configure strips, so
   * the joined URL has a single slash.
   */
  static final String REPORT_PATH = "/api/mobile/inbound-calls";
  static final String OUTCOME_PATH = "/api/mobile/inbound-calls/outcome";

  private static final String PREFS_NAME = "yatra_inbound_call_monitor";
  private static final String PREF_ENABLED = "enabled";
  private static final String PREF_BASE_URL = "baseUrl";
  private static final String PREF_SUBSCRIPTION_ID = "subscriptionId";
  private static final String PREF_REQUIRE_VERIFIED = "requireVerifiedAccount";
  private static final String PREF_LEARNED_ACCOUNT_ID = "learnedAccountId";
  private static final String PREF_LEARNED_ACCOUNT_COMPONENT = "learnedAccountComponent";
  private static final String PREF_RESULT = "result";
  private static final String CHANNEL_ID = "bribetix_inbound_call_monitor";
  /**
   * The two ids also serve as request codes for the notifications' content intents, so opening the
   * monitor and opening a result never overwrite each other's PendingIntent.
   */
  private static final int NOTIFICATION_ID = 15420;
  private static final int RESULT_NOTIFICATION_ID = 15421;

  // One background thread for the call log and the CRM, so reports and confirmations keep order.
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private TelephonyManager telephonyManager;
  private PhoneStateListener phoneStateListener;
  /**
   * Set on RINGING and cleared on the next IDLE. Because of it, an outgoing call, which goes
   * off-hook and then idle without ringing, is never reported.
   */
  private boolean ringing = false;

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is driven only by start and stop intents.
    return null;
  }

  /**
   * enabled, subscriptionId and requireVerifiedAccount are always overwritten. The regex strips
   * every trailing slash, so a URL ending in "//" loses both.
   */
  static void configure(Context context, boolean enabled, String baseUrl, int subscriptionId, boolean requireVerifiedAccount) {
    SharedPreferences.Editor editor = preferences(context).edit()
      .putBoolean(PREF_ENABLED, enabled)
      .putInt(PREF_SUBSCRIPTION_ID, subscriptionId)
      .putBoolean(PREF_REQUIRE_VERIFIED, requireVerifiedAccount);
    // A blank base URL keeps the stored one, such as the origin migrated from the app URL.
    if (baseUrl != null && !baseUrl.trim().isEmpty()) editor.putString(PREF_BASE_URL, baseUrl.trim().replaceAll("/+$", ""));
    // apply updates the in-memory preferences at once, so a start right after configure sees the
    // new values.
    editor.apply();
  }

  /** Stores the app URL's origin as the CRM base URL, unless a base URL is stored already. */
  static void migrateBaseUrlFromAppUrl(Context context, String appUrl) {
    if (!baseUrl(context).isEmpty() || appUrl == null || appUrl.trim().isEmpty()) return;
    Uri uri = Uri.parse(appUrl.trim());
    if (uri.getScheme() == null || uri.getHost() == null || uri.getHost().isEmpty()) return;
    String origin = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    preferences(context).edit().putString(PREF_BASE_URL, origin).apply();
  }

  static void start(Context context) {
    // A start while disabled or with no base URL does nothing. startForegroundService obliges the
    // service to call startForeground soon, and onCreate does so.
    if (!preferences(context).getBoolean(PREF_ENABLED, false) || baseUrl(context).isEmpty()) return;
    ContextCompat.startForegroundService(context, new Intent(context, YatraInboundCallMonitorService.class));
  }

  static void stop(Context context) {
    context.stopService(new Intent(context, YatraInboundCallMonitorService.class));
  }

  /**
   * The same contract as YatraTrackedCallService.consumePendingResult: always a snapshot of the
   * last result, with "pending" telling whether it is unread; clear=true resets only that flag.
   */
  static JSONObject consumePendingResult(Context context, boolean clear) {
    SharedPreferences prefs = preferences(context);
    JSONObject payload;
    try {
      // A missing or corrupt stored result yields an object that holds only "pending".
      payload = new JSONObject(prefs.getString(PREF_RESULT, "{}"));
    } catch (Exception error) {
      payload = new JSONObject();
    }
    boolean pending = prefs.getBoolean("pendingResult", false);
    try {
      payload.put("pending", pending);
    } catch (Exception ignored) {}
    // Only the flag is reset; the snapshot stays, so later reads still return it, with pending set
    // to false.
    if (pending && clear) prefs.edit().putBoolean("pendingResult", false).apply();
    return payload;
  }

  /** Posts the outcome chosen for an inbound session to the CRM, off the main thread. */
  static void confirmOutcome(Context context, JSONObject payload) {
    // The application context keeps the queued task from holding an activity or service that may
    // be destroyed before the task runs.
    Context app = context.getApplicationContext();
    executor.execute(() -> {
      // Starts from the last stored result so that the phone, lead and other fields from the
      // report survive in the republished result. "pending" is removed because publish stores that
      // flag separately.
      JSONObject result = consumePendingResult(app, false);
      result.remove("pending");
      try {
        result.put("sessionId", payload.optString("sessionId", ""));
        result.put("outcome", payload.optString("outcome", ""));
        result.put("requestId", payload.optString("requestId", ""));
        try {
          // The request body is the web layer's payload exactly as sent, not the merged result.
          post(app, OUTCOME_PATH, payload);
          result.put("state", "outcome_saved");
          result.remove("error");
          publish(app, result);
          // On success the tracked call service is stopped, which the failure branch deliberately
          // skips.
          YatraTrackedCallService.stopTracking(app);
        } catch (Exception error) {
          // The bubble stays, so the user can pick the outcome again.
          result.put("state", "outcome_failed");
          result.put("error", String.valueOf(error.getMessage()));
          publish(app, result);
        }
      } catch (Exception ignored) {}
    });
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  private static String baseUrl(Context context) {
    return preferences(context).getString(PREF_BASE_URL, "");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ensureNotificationChannel();
    // startForeground runs here, before the listener is registered, to meet the
    // startForegroundService deadline; it runs even when onStartCommand then stops the service.
    startForeground(NOTIFICATION_ID, buildNotification(this, "Watching incoming calls on the chosen SIM", null));
    registerPhoneStateListener();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Checked again because a sticky restart or a late start can arrive after configure has
    // disabled monitoring. START_STICKY asks Android to recreate a killed service, which runs
    // onCreate again and registers the listener again.
    if (!preferences(this).getBoolean(PREF_ENABLED, false) || baseUrl(this).isEmpty()) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    return START_STICKY;
  }

  private void registerPhoneStateListener() {
    // Without READ_PHONE_STATE no listener is registered. The service keeps its notification but
    // reports nothing until it is created again after the grant.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) return;
    phoneStateListener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        // incomingNumber is not used; the number and call type come from the call log.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
          ringing = true;
        } else if (state == TelephonyManager.CALL_STATE_IDLE && ringing) {
          // Answered (ringing, off-hook, idle) or missed (ringing, idle): the call log says which.
          ringing = false;
          Context app = getApplicationContext();
          // The call-log query and the network request run on the executor, off the thread that
          // delivers call-state callbacks.
          executor.execute(() -> reportEndedCall(app));
        }
      }
    };
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  private static void reportEndedCall(Context context) {
    // READ_CALL_LOG is checked apart from phone state because it can be granted or revoked on its
    // own.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    String[] columns = {
      CallLog.Calls.NUMBER,
      CallLog.Calls.TYPE,
      CallLog.Calls.DURATION,
      CallLog.Calls.DATE,
      CallLog.Calls.PHONE_ACCOUNT_ID,
      CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME
    };
    // The three placeholders are bound to the type constants below. Outgoing rows are excluded, so
    // the newest row, by DATE DESC, is the call that just rang.
    String selection = CallLog.Calls.TYPE + " IN (?, ?, ?)";
    String[] args = {
      String.valueOf(CallLog.Calls.INCOMING_TYPE),
      String.valueOf(CallLog.Calls.MISSED_TYPE),
      String.valueOf(CallLog.Calls.REJECTED_TYPE)
    };
    JSONObject call = new JSONObject();
    String accountId;
    String accountComponent;
    try (Cursor cursor = context.getContentResolver().query(
      CallLog.Calls.CONTENT_URI, columns, selection, args, CallLog.Calls.DATE + " DESC"
    )) {
      // With no cursor or no matching row, nothing is published or notified.
      if (cursor == null || !cursor.moveToFirst()) return;
      // The column indexes follow the order of the columns array: 0 number, 1 type, 2 duration, 3
      // date, 4 account id, 5 component.
      String number = cursor.getString(0);
      long date = cursor.getLong(3);
      accountId = cursor.getString(4);
      accountComponent = cursor.getString(5);
      call.put("phone", number == null ? "" : number);
      // Only INCOMING_TYPE counts as answered; missed and rejected calls both give false.
      call.put("answered", cursor.getInt(1) == CallLog.Calls.INCOMING_TYPE);
      call.put("durationSeconds", cursor.getLong(2));
      call.put("occurredAt", date);
      // One call log row gives one requestId, so a repeated report reaches the same CRM session.
      call.put("requestId", "inbound:" + YatraFollowupReminderReceiver.safePhone(number) + ":" + date);
    } catch (Exception error) {
      // A failed query or JSON put also ends the report without publishing anything.
      return;
    }

    SharedPreferences prefs = preferences(context);
    YatraSimAccountResolver.Match match = YatraSimAccountResolver.match(
      accountId,
      accountComponent,
      prefs.getInt(PREF_SUBSCRIPTION_ID, -1),
      prefs.getString(PREF_LEARNED_ACCOUNT_ID, ""),
      prefs.getString(PREF_LEARNED_ACCOUNT_COMPONENT, ""),
      prefs.getBoolean(PREF_REQUIRE_VERIFIED, false)
    );
    // Calls on another SIM, or ones that fail verification, are dropped without any trace.
    if (!match.matched) return;
    // Only these two modes store the row's account id and component as learned, so later reports
    // can match on them; every other mode leaves the stored values as they are.
    if ("subscription_id".equals(match.mode) || "subscription_token".equals(match.mode)) {
      prefs.edit()
        .putString(PREF_LEARNED_ACCOUNT_ID, accountId == null ? "" : accountId.trim())
        .putString(PREF_LEARNED_ACCOUNT_COMPONENT, accountComponent == null ? "" : accountComponent.trim())
        .apply();
    }

    try {
      // matchMode is added before the POST, so the CRM receives it in the body.
      call.put("matchMode", match.mode);
      try {
        JSONObject answer = post(context, REPORT_PATH, call);
        JSONObject lead = answer.optJSONObject("lead");
        call.put("state", "reported");
        call.put("sessionId", answer.optString("sessionId", ""));
        // A null leaves the key out: without a lead the bubble keeps its own "Lead" label.
        call.put("leadId", lead == null ? null : lead.optString("id", ""));
        call.put("leadName", lead == null ? null : lead.optString("name", ""));
        // optString with a null fallback returns null when the key is absent, and put with null
        // drops the key, so a missing suggestion leaves no field.
        call.put("suggestedOutcome", answer.optString("suggestedOutcome", null));
      } catch (Exception error) {
        // A failed report is still published, so the web layer sees the error, but it never opens
        // the bubble.
        call.put("state", "report_failed");
        call.put("error", String.valueOf(error.getMessage()));
      }
    } catch (Exception ignored) {
      // Reached only if building the JSON fails; nothing is published.
      return;
    }
    publish(context, call);
    // Missed and rejected calls, and failed reports, are only published and notified; only an
    // answered call that was reported opens the outcome bubble.
    if ("reported".equals(call.optString("state")) && call.optBoolean("answered")) {
      YatraTrackedCallService.startOutcome(context, call);
    }
    // Every result shares RESULT_NOTIFICATION_ID, so a newer one replaces the last. With no lead,
    // the leadName key is absent and the phone number is shown instead.
    if (!MainActivity.isAppVisible()) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      String who = call.optString("leadName", call.optString("phone"));
      if (manager != null) {
        manager.notify(RESULT_NOTIFICATION_ID, buildNotification(context, "Inbound call from " + who, call));
      }
    }
  }

  /** Stores the result as pending and broadcasts it inside this app. */
  private static void publish(Context context, JSONObject result) {
    // The result is stored before the broadcast, so a receiver that reads consumePendingResult
    // already finds this result.
    preferences(context).edit()
      .putString(PREF_RESULT, result.toString())
      .putBoolean("pendingResult", true)
      .apply();
    Intent event = new Intent(ACTION_INBOUND_RESULT).setPackage(context.getPackageName())
      .putExtra(EXTRA_INBOUND_RESULT, result.toString());
    context.sendBroadcast(event);
  }

  private static JSONObject post(Context context, String path, JSONObject body) throws Exception {
    String base = baseUrl(context);
    // This IOException, like any other thrown here, turns into report_failed or outcome_failed,
    // with its message stored as the error.
    if (base.isEmpty()) throw new IOException("No CRM base URL is set.");
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    try {
      connection.setRequestMethod("POST");
      // 10 s to connect and 15 s for each read, so a slow CRM can keep the single executor, and
      // every task queued behind it, busy for longer than that.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(15000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      // Below 400 the body comes from the input stream; otherwise from the error stream, which may
      // be null, and read turns null into "".
      String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
      // The status and body go into the message, e.g. "CRM answered HTTP 500: ..." becomes the
      // stored error.
      if (status >= 400) throw new IOException("CRM answered HTTP " + status + ": " + text);
      // A 2xx body that is empty or not JSON throws here and is handled the same way as a failed
      // request.
      return new JSONObject(text);
    } finally {
      connection.disconnect();
    }
  }

  private static String read(InputStream input) throws IOException {
    if (input == null) return "";
    try (InputStream stream = input) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // read returns -1 at the end of the stream, which ends the loop. The bytes are decoded only
      // after all of them are collected, so a UTF-8 character split across two reads stays whole.
      for (int count; (count = stream.read(buffer)) > 0; ) output.write(buffer, 0, count);
      return output.toString("UTF-8");
    }
  }

  private void ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    // The result notifications use this channel too. From Android O, channel importance governs
    // and the builder's PRIORITY_HIGH is ignored, so they are just as quiet.
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Inbound call monitor",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Reports incoming calls on the chosen SIM to the CRM.");
    manager.createNotificationChannel(channel);
  }

  /** A null result gives the monitor's ongoing notification; a result gives one that opens it in the app. */
  private static Notification buildNotification(Context context, String message, JSONObject result) {
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands it the intent as a new
    // intent instead of stacking a second one.
    Intent openIntent = new Intent(context, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (result != null) {
      openIntent.putExtra(EXTRA_OPEN_INBOUND_CALL, true).putExtra(EXTRA_INBOUND_RESULT, result.toString());
    }
    // FLAG_UPDATE_CURRENT puts the newest result's extras into the existing PendingIntent under
    // the same request code.
    PendingIntent contentIntent = PendingIntent.getActivity(
      context,
      result == null ? NOTIFICATION_ID : RESULT_NOTIFICATION_ID,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    return new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle(result == null ? "Inbound call monitor" : message)
      .setContentText(result == null ? message : "Tap to record the outcome in BribeTix.")
      .setContentIntent(contentIntent)
      .setOngoing(result == null)
      .setAutoCancel(result != null)
      .setPriority(result == null ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .build();
  }

  @Override
  public void onDestroy() {
    // LISTEN_NONE unregisters the listener; without it, telephony would keep calling the listener
    // of a destroyed service.
    if (telephonyManager != null && phoneStateListener != null) {
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
    super.onDestroy();
  }
}
