/*
 * A foreground service that goes along with a CRM phone call. It opens the dialer for a lead,
 * shows a draggable floating bubble with a running timer, and pushes the user to record a call
 * outcome once the call ends. Static helpers build intents that reach onStartCommand, which either
 * applies a control action (continue, ended, not started, stop) or loads the session from the
 * intent and SharedPreferences through restoreOrStart. A PhoneStateListener and a one-second
 * ticker move the session between tracking, off-hook and outcome-pending, saving each step to
 * preferences and broadcasting it inside the app's package. The app reads that saved result
 * through consumePendingResult, so a session outlives the process.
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
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONObject;

public class YatraTrackedCallService extends Service {
  /**
   * Broadcast action sent by dispatchState and limited to this app's package. The EXTRA_* names
   * below are used at once as intent extra keys, SharedPreferences keys and JSON payload keys, so
   * renaming one changes all three formats.
   */
  static final String ACTION_CALL_STATE = "com.bribetix.superapp.TRACKED_CALL_STATE";
  static final String EXTRA_SESSION_ID = "sessionId";
  static final String EXTRA_LEAD_ID = "leadId";
  static final String EXTRA_LEAD_NAME = "leadName";
  static final String EXTRA_PHONE = "phone";
  static final String EXTRA_CONTEXT = "contextLine";
  static final String EXTRA_STATE = "state";
  static final String EXTRA_OUTCOME = "selectedOutcome";
  static final String EXTRA_OCCURRED_AT = "occurredAt";
  static final String EXTRA_OPEN_CALL_OUTCOME = "openCallOutcome";

  /**
   * One private preferences file holds the whole session snapshot; the static helpers read it
   * without a running instance.
   */
  private static final String PREFS_NAME = "yatra_tracked_call";
  private static final String CHANNEL_ID = "bribetix_live_call_companion";
  /**
   * Private actions reach onStartCommand only through the static helpers and the overlay buttons.
   */
  private static final String ACTION_START = "com.bribetix.superapp.call.START";
  private static final String ACTION_START_OUTCOME = "com.bribetix.superapp.call.START_OUTCOME";
  private static final String ACTION_CONTINUE = "com.bribetix.superapp.call.CONTINUE";
  private static final String ACTION_ENDED = "com.bribetix.superapp.call.ENDED";
  private static final String ACTION_NOT_STARTED = "com.bribetix.superapp.call.NOT_STARTED";
  private static final String ACTION_STOP = "com.bribetix.superapp.call.STOP";
  private static final String ACTION_RESTORE = "com.bribetix.superapp.call.RESTORE";
  /**
   * Used both as the foreground notification id and as the PendingIntent request code in
   * buildNotification.
   */
  private static final int NOTIFICATION_ID = 15410;
  /**
   * Two minutes (120000 ms), shared by the "is the call still running" watchdog and the
   * pending-outcome reminder.
   */
  private static final long WATCHDOG_INTERVAL_MS = 120000L;

  /**
   * Main-looper handler, so the ticker runs on the same thread that owns the overlay views.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WindowManager windowManager;
  private WindowManager.LayoutParams overlayParams;
  private LinearLayout overlayRoot;
  private LinearLayout expandedPanel;
  private LinearLayout outcomeActions;
  private TextView collapsedLeadText;
  private TextView leadText;
  private TextView contextText;
  private TextView timerText;
  private TextView statusText;
  private Button continueButton;
  private Button endedButton;
  private Button notStartedButton;
  private Button openButton;
  private TelephonyManager telephonyManager;
  private PhoneStateListener phoneStateListener;

  /**
   * Session fields mirror the preferences snapshot; an empty sessionId means this instance has not
   * loaded a session yet, which onStartCommand checks before applying a control action.
   */
  private String sessionId = "";
  private String leadId = "";
  private String leadName = "Lead";
  private String phone = "";
  private String contextLine = "";
  private long sessionStartedAt = 0L;
  /**
   * A value of 0 switches the matching check off in updateTimerAndWatchdog; otherwise it is the
   * wall-clock time of the next prompt.
   */
  private long nextWatchdogAt = 0L;
  private long nextReminderAt = 0L;
  /**
   * Set once the phone went off-hook; only then does a return to idle count as the end of the
   * call.
   */
  private boolean hadOffHook = false;
  private boolean outcomePending = false;
  /**
   * When true, selected outcomes (except a callback) go to YatraInboundCallMonitorService instead
   * of opening the app.
   */
  private boolean inboundDeviceOutcome = false;
  private boolean expanded = false;
  private String selectedOutcome = "";

  /**
   * Reposts itself every second for as long as it stays posted; restoreOrStart removes it before
   * posting so only one chain runs, and onDestroy ends it.
   */
  private final Runnable ticker = new Runnable() {
    @Override
    public void run() {
      updateTimerAndWatchdog();
      handler.postDelayed(this, 1000L);
    }
  };

  /**
   * Started only, never bound.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Copies five fields from the JSON payload, with "Lead" as the default name.
   * startForegroundService obliges the service to call startForeground soon, which onCreate does.
   */
  static void start(Context context, JSONObject payload) {
    Intent intent = new Intent(context, YatraTrackedCallService.class).setAction(ACTION_START);
    intent.putExtra(EXTRA_SESSION_ID, payload.optString(EXTRA_SESSION_ID, ""));
    intent.putExtra(EXTRA_LEAD_ID, payload.optString(EXTRA_LEAD_ID, ""));
    intent.putExtra(EXTRA_LEAD_NAME, payload.optString(EXTRA_LEAD_NAME, "Lead"));
    intent.putExtra(EXTRA_PHONE, payload.optString(EXTRA_PHONE, ""));
    intent.putExtra(EXTRA_CONTEXT, payload.optString(EXTRA_CONTEXT, ""));
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * Restarts the service only when the trackingActive flag is set and a non-blank sessionId is
   * saved. The intent carries no extras, so restoreOrStart takes every field from preferences.
   */
  static void restoreIfNeeded(Context context) {
    if (!hasActiveTracking(context)) return;
    String sessionId = preferences(context).getString(EXTRA_SESSION_ID, "");
    if (sessionId.trim().isEmpty()) return;
    Intent intent = new Intent(context, YatraTrackedCallService.class).setAction(ACTION_RESTORE);
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * Starts a session that is already waiting for an outcome, for a call that happened outside a
   * tracked dial. suggestedOutcome defaults to "connected" and becomes the preselected outcome,
   * and the inbound flag sends the selection to the inbound monitor.
   */
  static void startOutcome(Context context, JSONObject payload) {
    Intent intent = new Intent(context, YatraTrackedCallService.class).setAction(ACTION_START_OUTCOME);
    intent.putExtra(EXTRA_SESSION_ID, payload.optString(EXTRA_SESSION_ID, ""));
    intent.putExtra(EXTRA_LEAD_ID, payload.optString(EXTRA_LEAD_ID, ""));
    intent.putExtra(EXTRA_LEAD_NAME, payload.optString(EXTRA_LEAD_NAME, "Lead"));
    intent.putExtra(EXTRA_PHONE, payload.optString(EXTRA_PHONE, ""));
    intent.putExtra(EXTRA_CONTEXT, payload.optString(EXTRA_CONTEXT, "Incoming customer call"));
    intent.putExtra("suggestedOutcome", payload.optString("suggestedOutcome", "connected"));
    intent.putExtra("inboundDeviceOutcome", true);
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * Plain startService, used by the four wrappers below and by the overlay buttons through
   * actionButton.
   */
  static void control(Context context, String action) {
    Intent intent = new Intent(context, YatraTrackedCallService.class).setAction(action);
    context.startService(intent);
  }

  static void continueTrackedCall(Context context) { control(context, ACTION_CONTINUE); }
  static void markTrackedCallEnded(Context context) { control(context, ACTION_ENDED); }
  static void markTrackedCallNotStarted(Context context) { control(context, ACTION_NOT_STARTED); }
  static void stopTracking(Context context) { control(context, ACTION_STOP); }

  /**
   * Builds a snapshot from preferences with missing keys as empty strings, 0 or false. "pending"
   * mirrors the pendingResult flag; with clear set, that flag is reset, so a second call returns
   * the same fields with pending false. A failure while building is swallowed and yields a partly
   * filled payload.
   */
  static JSONObject consumePendingResult(Context context, boolean clear) {
    SharedPreferences prefs = preferences(context);
    JSONObject payload = new JSONObject();
    try {
      boolean pending = prefs.getBoolean("pendingResult", false);
      payload.put("pending", pending);
      payload.put(EXTRA_SESSION_ID, prefs.getString(EXTRA_SESSION_ID, ""));
      payload.put(EXTRA_LEAD_ID, prefs.getString(EXTRA_LEAD_ID, ""));
      payload.put(EXTRA_LEAD_NAME, prefs.getString(EXTRA_LEAD_NAME, ""));
      payload.put(EXTRA_PHONE, prefs.getString(EXTRA_PHONE, ""));
      payload.put(EXTRA_CONTEXT, prefs.getString(EXTRA_CONTEXT, ""));
      payload.put(EXTRA_STATE, prefs.getString(EXTRA_STATE, ""));
      payload.put(EXTRA_OCCURRED_AT, prefs.getLong(EXTRA_OCCURRED_AT, 0L));
      payload.put("sessionStartedAt", prefs.getLong("sessionStartedAt", 0L));
      payload.put("hadOffHook", prefs.getBoolean("hadOffHook", false));
      payload.put(EXTRA_OUTCOME, prefs.getString(EXTRA_OUTCOME, ""));
      if (pending && clear) {
        prefs.edit().putBoolean("pendingResult", false).apply();
      }
    } catch (Exception ignored) {}
    return payload;
  }

  /**
   * Set true by restoreOrStart and by every persistState except "call_not_started", and set false
   * by ACTION_STOP.
   */
  static boolean hasActiveTracking(Context context) {
    return preferences(context).getBoolean("trackingActive", false);
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  @Override
  public void onCreate() {
    // startForeground runs at once to meet the startForegroundService contract; the listener is
    // registered once per instance.
    super.onCreate();
    ensureNotificationChannel();
    startForeground(NOTIFICATION_ID, buildNotification("Preparing call companion...", false));
    registerPhoneStateListener();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system delivers a null intent when it restarts this sticky service; it falls through to
    // restoreOrStart(null), which reloads from preferences without launching the dialer again.
    String action = intent == null ? ACTION_START : intent.getAction();
    // A control action that reaches a fresh instance (the process was killed) first restores the
    // saved session, so that the action applies to it and persists no blank fields over it.
    boolean control = ACTION_CONTINUE.equals(action) || ACTION_ENDED.equals(action) || ACTION_NOT_STARTED.equals(action);
    if (control && sessionId.isEmpty() && hasActiveTracking(this)) restoreOrStart(null);
    // Clears only the two flags; the session fields stay in preferences and consumePendingResult
    // still returns them with pending false.
    if (ACTION_STOP.equals(action)) {
      preferences(this).edit().putBoolean("trackingActive", false).putBoolean("pendingResult", false).apply();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    // While an outcome is pending, "continue" just reopens the outcome screen. Otherwise the
    // watchdog is pushed two minutes ahead and the bubble collapses.
    if (ACTION_CONTINUE.equals(action)) {
      if (outcomePending) {
        updateOverlayStatus("Calling Update pending");
        setExpanded(true);
        openOutcomeInApp();
        return START_STICKY;
      }
      nextWatchdogAt = System.currentTimeMillis() + WATCHDOG_INTERVAL_MS;
      outcomePending = false;
      setExpanded(false);
      persistState("continue_call", false);
      dispatchState("continue_call", false);
      return START_STICKY;
    }
    // A second "ended" while already pending only reopens the app, so the vibration and the
    // broadcast are not repeated.
    if (ACTION_ENDED.equals(action)) {
      if (outcomePending) {
        openOutcomeInApp();
        return START_STICKY;
      }
      markOutcomePending("call_ended");
      return START_STICKY;
    }
    // persistState with "call_not_started" writes trackingActive false, so restoreIfNeeded will
    // not revive this session. pendingResult true lets the app pick up the result before the
    // service stops.
    if (ACTION_NOT_STARTED.equals(action)) {
      if (outcomePending) {
        updateOverlayStatus("Calling Update pending");
        setExpanded(true);
        openOutcomeInApp();
        return START_STICKY;
      }
      persistState("call_not_started", true);
      dispatchState("call_not_started", true);
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    // START, START_OUTCOME, RESTORE and a null intent all load the session here.
    restoreOrStart(intent);
    return START_STICKY;
  }

  /**
   * Each field comes from a non-blank intent extra, otherwise from preferences. A fresh START
   * clears the outcome, launches the dialer, sets the watchdog to now plus 120000 ms and switches
   * the reminder off. A fresh START_OUTCOME does the reverse: watchdog 0, reminder at now plus
   * 120000 ms, and off-hook and pending both true. A restore reads them from the saved state
   * instead.
   */
  private void restoreOrStart(Intent intent) {
    SharedPreferences prefs = preferences(this);
    sessionId = value(intent, EXTRA_SESSION_ID, prefs.getString(EXTRA_SESSION_ID, ""));
    leadId = value(intent, EXTRA_LEAD_ID, prefs.getString(EXTRA_LEAD_ID, ""));
    leadName = value(intent, EXTRA_LEAD_NAME, prefs.getString(EXTRA_LEAD_NAME, "Lead"));
    phone = value(intent, EXTRA_PHONE, prefs.getString(EXTRA_PHONE, ""));
    contextLine = value(intent, EXTRA_CONTEXT, prefs.getString(EXTRA_CONTEXT, ""));
    // Only startOutcome sends suggestedOutcome; on a fresh START the value is cleared again below.
    selectedOutcome = value(intent, "suggestedOutcome", prefs.getString(EXTRA_OUTCOME, ""));
    inboundDeviceOutcome = intent != null && intent.hasExtra("inboundDeviceOutcome")
      ? intent.getBooleanExtra("inboundDeviceOutcome", false)
      : prefs.getBoolean("inboundDeviceOutcome", false);
    sessionStartedAt = prefs.getLong("sessionStartedAt", 0L);
    boolean freshTrackedCall = intent != null && ACTION_START.equals(intent.getAction());
    boolean freshOutcome = intent != null && ACTION_START_OUTCOME.equals(intent.getAction());
    if (freshTrackedCall || freshOutcome) {
      if (freshTrackedCall) {
        selectedOutcome = "";
        inboundDeviceOutcome = false;
        launchDialer();
      }
      sessionStartedAt = System.currentTimeMillis();
      nextWatchdogAt = freshOutcome ? 0L : sessionStartedAt + WATCHDOG_INTERVAL_MS;
      nextReminderAt = freshOutcome ? sessionStartedAt + WATCHDOG_INTERVAL_MS : 0L;
      hadOffHook = freshOutcome;
      outcomePending = freshOutcome;
    } else {
      hadOffHook = prefs.getBoolean("hadOffHook", false);
      // Pending is rebuilt from the saved state string; dispatchState saves "outcome_pending"
      // whenever pending, so this survives a restart.
      outcomePending = "outcome_pending".equals(prefs.getString(EXTRA_STATE, ""));
      // Missing timer keys fall back to two minutes from now.
      nextWatchdogAt = prefs.getLong("nextWatchdogAt", System.currentTimeMillis() + WATCHDOG_INTERVAL_MS);
      nextReminderAt = prefs.getLong("nextReminderAt", System.currentTimeMillis() + WATCHDOG_INTERVAL_MS);
    }
    // Marks tracking active and saves the loaded fields so a killed process can restore them.
    prefs.edit()
      .putBoolean("trackingActive", true)
      .putString(EXTRA_SESSION_ID, sessionId)
      .putString(EXTRA_LEAD_ID, leadId)
      .putString(EXTRA_LEAD_NAME, leadName)
      .putString(EXTRA_PHONE, phone)
      .putString(EXTRA_CONTEXT, contextLine)
      .putLong("sessionStartedAt", sessionStartedAt)
      .putLong("nextWatchdogAt", nextWatchdogAt)
      .putBoolean("hadOffHook", hadOffHook)
      .putString(EXTRA_OUTCOME, selectedOutcome)
      .putBoolean("inboundDeviceOutcome", inboundDeviceOutcome)
      .apply();
    showOverlayIfAllowed();
    updateOverlayStatus(outcomePending ? "Calling Update pending" : "Call tracking active");
    // Removing before posting keeps a single ticker chain when a session is restarted on a live
    // instance.
    handler.removeCallbacks(ticker);
    handler.post(ticker);
    updateNotification(outcomePending ? "Calling Update pending" : "Tracking call with " + leadName, outcomePending);
    // A fresh outcome session is saved as pending with pendingResult set, and the bubble opens
    // straight to the outcome choices.
    if (freshOutcome) {
      persistState("outcome_pending", true);
      setExpanded(true);
    }
  }

  /**
   * Missing or whitespace-only extras give the fallback, and other values are trimmed: "  Lead A
   * " gives "Lead A", and "   " gives the fallback.
   */
  private String value(Intent intent, String key, String fallback) {
    String value = intent == null ? "" : intent.getStringExtra(key);
    return value == null || value.trim().isEmpty() ? fallback : value.trim();
  }

  private void registerPhoneStateListener() {
    // Without the permission no listener exists, and the session moves on only through the
    // buttons, the watchdog and the reminder.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) return;
    phoneStateListener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        // Going off-hook zeroes nextWatchdogAt, so the watchdog prompt stops for the rest of this
        // session.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
          hadOffHook = true;
          nextWatchdogAt = 0L;
          persistState("offhook", false);
          dispatchState("offhook", false);
          updateNotification("Call active with " + leadName, false);
          updateOverlayStatus("Call active");
        } else if (state == TelephonyManager.CALL_STATE_IDLE && hadOffHook && !outcomePending) {
          markOutcomePending("call_ended");
        }
      }
    };
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  /**
   * outcomePending is set before the dispatch, so dispatchState saves "outcome_pending" whatever
   * state string is passed. The first reminder is due in two minutes.
   */
  private void markOutcomePending(String state) {
    outcomePending = true;
    nextReminderAt = System.currentTimeMillis() + WATCHDOG_INTERVAL_MS;
    persistState("outcome_pending", true);
    dispatchState(state, true);
    updateOverlayStatus("Calling Update pending");
    applyPendingAppearance();
    setExpanded(true);
    updateNotification("Calling Update pending for " + leadName, true);
    vibrateReminder();
    openOutcomeInApp();
  }

  /**
   * The timer shows time since sessionStartedAt, clamped at zero. The watchdog fires only before
   * any off-hook and while no outcome is pending. The reminder fires only while pending. For
   * example, with no call placed, the prompt fires at start plus 120000 ms and again 120000 ms
   * after each prompt.
   */
  private void updateTimerAndWatchdog() {
    long now = System.currentTimeMillis();
    long elapsed = Math.max(0L, now - sessionStartedAt);
    if (timerText != null) {
      timerText.setText(formatElapsed(elapsed));
    }
    if (!hadOffHook && !outcomePending && nextWatchdogAt > 0L && now >= nextWatchdogAt) {
      nextWatchdogAt = now + WATCHDOG_INTERVAL_MS;
      preferences(this).edit().putLong("nextWatchdogAt", nextWatchdogAt).apply();
      updateOverlayStatus("Kya call abhi chal rahi hai?");
      setExpanded(true);
      vibrateReminder();
      dispatchState("watchdog_prompt", true);
    }
    if (outcomePending && nextReminderAt > 0L && now >= nextReminderAt) {
      nextReminderAt = now + WATCHDOG_INTERVAL_MS;
      preferences(this).edit().putLong("nextReminderAt", nextReminderAt).apply();
      updateNotification("Calling Update pending for " + leadName, true);
      setExpanded(true);
      vibrateReminder();
      dispatchState("outcome_reminder", true);
    }
  }

  /**
   * Minutes are not wrapped into hours: 3725000 ms is 3725 s, shown as "62:05".
   */
  private String formatElapsed(long millis) {
    long seconds = millis / 1000L;
    return String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
  }

  private void showOverlayIfAllowed() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      return;
    }
    // The overlay is built only once per service instance; a later session takes it over with its
    // own lead, context and pending appearance. If overlay permission is missing, the service runs
    // with the notification alone, and the overlay view references stay null, which every UI
    // helper checks for.
    if (overlayRoot != null) {
      collapsedLeadText.setText(leadName);
      leadText.setText(leadName);
      contextText.setText(contextLine.isEmpty() ? phone : contextLine);
      applyPendingAppearance();
      return;
    }
    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    if (windowManager == null) return;
    overlayRoot = buildOverlayView();
    // Android O and later require TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      : WindowManager.LayoutParams.TYPE_PHONE;
    overlayParams = new WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT
    );
    // With END gravity, x is measured from the right edge, which is why the drag handler subtracts
    // the horizontal movement.
    overlayParams.gravity = Gravity.TOP | Gravity.END;
    overlayParams.x = dp(16);
    overlayParams.y = dp(170);
    windowManager.addView(overlayRoot, overlayParams);
    applyPendingAppearance();
    if (outcomePending) setExpanded(true);
  }

  /**
   * Builds a collapsed row (logo, lead name, timer) that toggles and drags the bubble, above a
   * panel with status, control buttons and an outcome grid. The view starts collapsed.
   */
  private LinearLayout buildOverlayView() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(8), dp(8), dp(8), dp(8));
    root.setBackground(roundedBackground(Color.rgb(6, 32, 45), 22));

    LinearLayout collapsed = new LinearLayout(this);
    collapsed.setGravity(Gravity.CENTER_VERTICAL);
    TextView logo = new TextView(this);
    logo.setText("Y");
    logo.setTextColor(Color.WHITE);
    logo.setTextSize(18);
    logo.setGravity(Gravity.CENTER);
    logo.setBackground(roundedBackground(Color.rgb(10, 181, 172), 50));
    collapsed.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));
    collapsedLeadText = new TextView(this);
    collapsedLeadText.setText(leadName);
    collapsedLeadText.setTextColor(Color.WHITE);
    collapsedLeadText.setTextSize(12);
    collapsedLeadText.setSingleLine(true);
    collapsedLeadText.setMaxWidth(dp(110));
    collapsedLeadText.setPadding(dp(8), 0, 0, 0);
    collapsed.addView(collapsedLeadText);
    timerText = new TextView(this);
    timerText.setTextColor(Color.WHITE);
    timerText.setTextSize(15);
    timerText.setPadding(dp(10), 0, dp(4), 0);
    collapsed.addView(timerText);
    // A tap toggles the panel; installDragHandler below keeps a drag from counting as a tap.
    collapsed.setOnClickListener(v -> setExpanded(!expanded));
    installDragHandler(collapsed);
    root.addView(collapsed);

    expandedPanel = new LinearLayout(this);
    expandedPanel.setOrientation(LinearLayout.VERTICAL);
    expandedPanel.setPadding(dp(8), dp(8), dp(8), dp(4));

    leadText = new TextView(this);
    leadText.setText(leadName);
    leadText.setTextColor(Color.WHITE);
    leadText.setTextSize(16);
    expandedPanel.addView(leadText);
    contextText = new TextView(this);
    contextText.setText(contextLine.isEmpty() ? phone : contextLine);
    contextText.setTextColor(Color.rgb(190, 213, 220));
    contextText.setTextSize(12);
    contextText.setMaxWidth(dp(260));
    expandedPanel.addView(contextText);
    statusText = new TextView(this);
    statusText.setText("Call tracking active");
    statusText.setTextColor(Color.rgb(255, 196, 92));
    statusText.setPadding(0, dp(8), 0, dp(6));
    expandedPanel.addView(statusText);

    LinearLayout buttons = new LinearLayout(this);
    buttons.setOrientation(LinearLayout.VERTICAL);
    // Each control button sends its action back through control to onStartCommand of this same
    // instance.
    continueButton = actionButton("Continue Call", ACTION_CONTINUE);
    endedButton = actionButton("Call Ended", ACTION_ENDED);
    notStartedButton = actionButton("Call Start Nahi Hui", ACTION_NOT_STARTED);
    buttons.addView(continueButton);
    buttons.addView(endedButton);
    buttons.addView(notStartedButton);
    // The "open" action is never sent, because the click listener is replaced on the next line.
    openButton = actionButton("Open CRM", "open");
    openButton.setOnClickListener(v -> openOutcomeInApp());
    buttons.addView(openButton);
    expandedPanel.addView(buttons);

    // Six outcome codes in three rows of two; each goes to selectOutcome.
    outcomeActions = new LinearLayout(this);
    outcomeActions.setOrientation(LinearLayout.VERTICAL);
    outcomeActions.addView(outcomeRow(
      outcomeButton("Connected", "connected"),
      outcomeButton("No Answer", "no_answer")
    ));
    outcomeActions.addView(outcomeRow(
      outcomeButton("Busy", "busy"),
      outcomeButton("Callback", "callback_requested")
    ));
    outcomeActions.addView(outcomeRow(
      outcomeButton("Not Interested", "not_interested"),
      outcomeButton("Wrong Number", "wrong_number")
    ));
    expandedPanel.addView(outcomeActions);
    root.addView(expandedPanel);
    setExpanded(false);
    return root;
  }

  /**
   * Pending gives a red background, hides the three control buttons, shows the outcome grid and
   * relabels the open button. Otherwise everything is reversed. Each view is null-checked because
   * the overlay may never have been built.
   */
  private void applyPendingAppearance() {
    if (overlayRoot != null) {
      overlayRoot.setBackground(roundedBackground(outcomePending ? Color.rgb(122, 35, 30) : Color.rgb(6, 32, 45), 22));
    }
    if (continueButton != null) {
      styleActionButton(continueButton, "Continue Call");
      continueButton.setEnabled(!outcomePending);
    }
    if (endedButton != null) {
      styleActionButton(endedButton, "Call Ended");
      endedButton.setEnabled(!outcomePending);
    }
    if (notStartedButton != null) {
      styleActionButton(notStartedButton, "Call Start Nahi Hui");
      notStartedButton.setEnabled(!outcomePending);
    }
    if (openButton != null) {
      styleActionButton(openButton, outcomePending ? "More Outcomes / Note" : "Open CRM");
    }
    if (outcomeActions != null) {
      outcomeActions.setVisibility(outcomePending ? View.VISIBLE : View.GONE);
    }
    if (continueButton != null) continueButton.setVisibility(outcomePending ? View.GONE : View.VISIBLE);
    if (endedButton != null) endedButton.setVisibility(outcomePending ? View.GONE : View.VISIBLE);
    if (notStartedButton != null) notStartedButton.setVisibility(outcomePending ? View.GONE : View.VISIBLE);
  }

  /**
   * Both buttons share one params object with weight 1 and width 0, so each takes half the row.
   */
  private LinearLayout outcomeRow(Button left, Button right) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    params.setMargins(dp(2), dp(3), dp(2), dp(3));
    row.addView(left, params);
    row.addView(right, params);
    return row;
  }

  private Button outcomeButton(String label, String outcome) {
    Button button = new Button(this);
    styleActionButton(button, label);
    button.setMinHeight(dp(38));
    button.setOnClickListener(v -> selectOutcome(outcome));
    return button;
  }

  /**
   * Ignored unless an outcome is pending. For inbound sessions every outcome except
   * "callback_requested" is handed to the inbound monitor, with a requestId built from the
   * sessionId, and the app is not opened. If building that payload throws, the code falls through
   * and opens the app. Callbacks always open the app.
   */
  private void selectOutcome(String outcome) {
    if (!outcomePending) return;
    selectedOutcome = outcome;
    updateOverlayStatus("Saving " + outcome.replace('_', ' ') + "...");
    dispatchState("outcome_selected", true);
    if (inboundDeviceOutcome && !"callback_requested".equals(outcome)) {
      try {
        JSONObject payload = new JSONObject();
        payload.put(EXTRA_SESSION_ID, sessionId);
        payload.put("outcome", outcome);
        payload.put("requestId", "inbound-bubble:" + sessionId);
        YatraInboundCallMonitorService.confirmOutcome(this, payload);
        return;
      } catch (Exception ignored) {}
    }
    openOutcomeInApp();
  }

  private Button actionButton(String label, String action) {
    Button button = new Button(this);
    styleActionButton(button, label);
    button.setMinHeight(dp(38));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    params.setMargins(0, dp(4), 0, dp(4));
    button.setLayoutParams(params);
    button.setOnClickListener(v -> control(this, action));
    return button;
  }

  private void styleActionButton(Button button, String label) {
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(12);
    button.setTextColor(Color.rgb(6, 32, 45));
    button.setAlpha(1f);
    button.setBackground(roundedBackground(Color.rgb(232, 236, 237), 18));
  }

  /**
   * Records the state even without an overlay, so the tap toggle stays in step once views exist.
   */
  private void setExpanded(boolean value) {
    expanded = value;
    if (expandedPanel != null) {
      expandedPanel.setVisibility(value ? View.VISIBLE : View.GONE);
    }
  }

  private void updateOverlayStatus(String message) {
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  private void installDragHandler(View handle) {
    int slop = ViewConfiguration.get(this).getScaledTouchSlop();
    handle.setOnTouchListener(new View.OnTouchListener() {
      private int startX;
      private int startY;
      private float touchX;
      private float touchY;
      private boolean dragged;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Without a window there is nothing to move, so the touch is left to the view.
        if (overlayParams == null || windowManager == null) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          startX = overlayParams.x;
          startY = overlayParams.y;
          touchX = event.getRawX();
          touchY = event.getRawY();
          dragged = false;
          // Returning false on ACTION_DOWN lets the click listener on the same view still fire for
          // a plain tap. ACTION_MOVE consumes the event, and the release of a drag reaches the view
          // as a cancel, so a drag is no click.
          return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
          // Positions are taken from the start of the gesture plus the total raw movement, which
          // avoids drift from summing small steps.
          overlayParams.x = startX - Math.round(event.getRawX() - touchX);
          overlayParams.y = startY + Math.round(event.getRawY() - touchY);
          windowManager.updateViewLayout(overlayRoot, overlayParams);
          // Once the movement exceeds the touch slop, dragged stays true for the rest of the
          // gesture.
          dragged |= Math.hypot(event.getRawX() - touchX, event.getRawY() - touchY) > slop;
          return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && dragged) event.setAction(MotionEvent.ACTION_CANCEL);
        return false;
      }
    });
  }

  private GradientDrawable roundedBackground(int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  /**
   * Converts dp to pixels with rounding: at density 2.75, dp(16) is 44 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Writes the full snapshot on every state change, stamping occurredAt with the current time.
   * trackingActive goes false only for "call_not_started".
   */
  private void persistState(String state, boolean pendingResult) {
    preferences(this).edit()
      .putBoolean("trackingActive", !"call_not_started".equals(state))
      .putBoolean("pendingResult", pendingResult)
      .putString(EXTRA_SESSION_ID, sessionId)
      .putString(EXTRA_LEAD_ID, leadId)
      .putString(EXTRA_LEAD_NAME, leadName)
      .putString(EXTRA_PHONE, phone)
      .putString(EXTRA_CONTEXT, contextLine)
      .putString(EXTRA_STATE, state)
      .putLong(EXTRA_OCCURRED_AT, System.currentTimeMillis())
      .putLong("sessionStartedAt", sessionStartedAt)
      .putLong("nextWatchdogAt", nextWatchdogAt)
      .putLong("nextReminderAt", nextReminderAt)
      .putBoolean("hadOffHook", hadOffHook)
      .putString(EXTRA_OUTCOME, selectedOutcome)
      .putBoolean("inboundDeviceOutcome", inboundDeviceOutcome)
      .apply();
  }

  private void dispatchState(String state, boolean pendingResult) {
    // While pending, or for "call_ended", the saved state becomes "outcome_pending" so a restore
    // brings the pending flag back, but the broadcast keeps the raw state. For example, a reminder
    // while pending saves "outcome_pending" and broadcasts "outcome_reminder".
    String eventState = outcomePending || "call_ended".equals(state) ? "outcome_pending" : state;
    persistState(eventState, pendingResult);
    Intent event = new Intent(ACTION_CALL_STATE).setPackage(getPackageName())
      .putExtra(EXTRA_SESSION_ID, sessionId)
      .putExtra(EXTRA_LEAD_ID, leadId)
      .putExtra(EXTRA_LEAD_NAME, leadName)
      .putExtra(EXTRA_PHONE, phone)
      .putExtra(EXTRA_CONTEXT, contextLine)
      .putExtra(EXTRA_STATE, state)
      .putExtra(EXTRA_OUTCOME, selectedOutcome)
      .putExtra(EXTRA_OCCURRED_AT, System.currentTimeMillis());
    sendBroadcast(event);
  }

  /**
   * Opens MainActivity in its existing task where possible, with state "call_ended" while pending
   * and "tracking" otherwise. A failed launch is ignored, so the bubble and the notification stay
   * the way back.
   */
  private void openOutcomeInApp() {
    Intent intent = new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(EXTRA_OPEN_CALL_OUTCOME, true)
      .putExtra(EXTRA_SESSION_ID, sessionId)
      .putExtra(EXTRA_LEAD_ID, leadId)
      .putExtra(EXTRA_LEAD_NAME, leadName)
      .putExtra(EXTRA_PHONE, phone)
      .putExtra(EXTRA_CONTEXT, contextLine)
      .putExtra(EXTRA_STATE, outcomePending ? "call_ended" : "tracking");
    intent.putExtra(EXTRA_OUTCOME, selectedOutcome);
    try { startActivity(intent); } catch (Exception ignored) {}
  }

  /**
   * Keeps only digits and "+": "+91 98-765" becomes "+9198765". ACTION_DIAL only fills in the
   * dialer; the user still places the call. With no digits nothing opens.
   */
  private void launchDialer() {
    String digits = phone.replaceAll("[^0-9+]", "");
    if (digits.isEmpty()) return;
    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + digits));
    dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(dial);
  }

  private void ensureNotificationChannel() {
    // Channels exist only on Android O and later; creating one again with the same id is allowed,
    // so each onCreate may call this.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Live call companion",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Tracks CRM calls and keeps Calling Update available.");
    manager.createNotificationChannel(channel);
  }

  /**
   * A fixed request code with FLAG_UPDATE_CURRENT means each rebuild replaces the extras of the
   * same PendingIntent, so a tap uses the latest urgent flag and sessionId. FLAG_IMMUTABLE is
   * required on newer Android versions.
   */
  private Notification buildNotification(String message, boolean urgent) {
    Intent openIntent = new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(EXTRA_OPEN_CALL_OUTCOME, urgent)
      .putExtra(EXTRA_SESSION_ID, sessionId);
    PendingIntent contentIntent = PendingIntent.getActivity(
      this,
      NOTIFICATION_ID,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.sym_action_call)
      .setContentTitle(urgent ? "Calling Update required" : "Yatra live call")
      .setContentText(message)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
      .setContentIntent(contentIntent)
      .setOngoing(true)
      .setPriority(urgent ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .build();
  }

  /**
   * Reusing NOTIFICATION_ID replaces the foreground notification instead of adding another.
   */
  private void updateNotification(String message, boolean urgent) {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(message, urgent));
  }

  private void vibrateReminder() {
    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;
    // One 180 ms pulse: VibrationEffect on Android O and later, the older duration call before
    // that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(180L, VibrationEffect.DEFAULT_AMPLITUDE));
      return;
    }
    vibrator.vibrate(180L);
  }

  @Override
  public void onDestroy() {
    // Stops the ticker, unregisters the listener and removes the overlay. Preferences are left as
    // they are, so restoreIfNeeded can resume the session later.
    handler.removeCallbacks(ticker);
    if (telephonyManager != null && phoneStateListener != null) {
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
    if (windowManager != null && overlayRoot != null) {
      try { windowManager.removeView(overlayRoot); } catch (Exception ignored) {}
    }
    overlayRoot = null;
    super.onDestroy();
  }
}
