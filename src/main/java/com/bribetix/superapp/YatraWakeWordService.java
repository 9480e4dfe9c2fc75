/*
 * Runs an offline wake-word listener as a microphone foreground service. Static helpers keep the
 * enabled and paused flags in a private SharedPreferences file and send START, PAUSE, RESUME or
 * STOP intents, which onStartCommand acts on. The Vosk model is unpacked once, then a
 * grammar-limited Recognizer feeds a SpeechService whose callbacks come back to this class. A full
 * result that matches one of three wake words pauses listening, stores the word as pending,
 * broadcasts it inside the package and, when the app is not visible, posts a high-priority alert.
 * If the pending word is not consumed within fifteen seconds, listening resumes.
 */
package com.bribetix.superapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.StorageService;

/**
 * The class is its own RecognitionListener, so recognizer callbacks and intent handling share the
 * same fields, and the start and stop of listening are synchronized on this instance.
 */
public class YatraWakeWordService extends Service implements RecognitionListener {
    /**
     * The broadcast is sent with setPackage, so only this app's receivers get it, and
     * EXTRA_WAKE_WORD carries the capitalized word such as Jarvis.
     */
    static final String ACTION_WAKE_WORD = "com.bribetix.superapp.WAKE_WORD";
    static final String EXTRA_WAKE_WORD = "wakeWord";
    static final String EXTRA_OPEN_ASSISTANT = "openAssistant";

    private static final String TAG = "YatraWakeWord";
    private static final String PREFS_NAME = "yatra_always_on_wake";
    private static final String PREF_ENABLED = "enabled";
    private static final String PREF_PAUSED = "paused";
    private static final String PREF_PENDING = "pending";
    private static final String PREF_PENDING_WORD = "pendingWord";
    private static final String LISTENING_CHANNEL_ID = "bribetix_always_on_wake";
    private static final String ALERT_CHANNEL_ID = "bribetix_wake_alerts";
    private static final int LISTENING_NOTIFICATION_ID = 15301;
    private static final int WAKE_ALERT_NOTIFICATION_ID = 15302;
    private static final String MODEL_ASSET_PATH = "wake-model-en-in";
    private static final String MODEL_STORAGE_PATH = "wake-model-en-in";
    /**
     * The grammar limits the recognizer to these phrases plus [unk], and resolveWakeWord accepts
     * only the six phrases: a result of "[unk]" normalizes to "unk" and is dropped.
     */
    private static final String WAKE_GRAMMAR =
        "[\"jarvis\",\"yatra\",\"sakhi\",\"hey jarvis\",\"hey yatra\",\"hey sakhi\",\"[unk]\"]";
    /**
     * Minimum gap between two accepted wakes: a second match 3000 ms after the first is ignored,
     * while one at exactly 5000 ms is accepted because the check uses strict less-than.
     */
    private static final long WAKE_DEBOUNCE_MS = 5000L;
    private static final long UNCLAIMED_WAKE_RESUME_MS = 15000L;

    private static final String ACTION_START = "com.bribetix.superapp.wake.START";
    private static final String ACTION_PAUSE = "com.bribetix.superapp.wake.PAUSE";
    private static final String ACTION_RESUME = "com.bribetix.superapp.wake.RESUME";
    private static final String ACTION_STOP = "com.bribetix.superapp.wake.STOP";

    /**
     * Static and volatile so the static resume() can read it outside the service instance; it is
     * set only after startForeground succeeds and is cleared in onDestroy.
     */
    private static volatile boolean serviceRunning = false;

    /**
     * Main-looper handler for retry and resume delays; onDestroy removes all of its callbacks so
     * none run after teardown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Model model;
    private Recognizer recognizer;
    private SpeechService speechService;
    private PowerManager.WakeLock wakeLock;
    /**
     * Blocks a second unpack while one is in flight and is cleared in both the success and the
     * error callback.
     */
    private boolean modelLoading = false;
    private boolean destroyed = false;
    /**
     * Epoch millis of the last accepted wake; starting at zero lets the first match pass the
     * debounce.
     */
    private long lastWakeAt = 0L;

    /**
     * Enabled is set and paused cleared before the intent goes out, so the isEnabled check in
     * onStartCommand passes; startForegroundService obliges onCreate to call startForeground.
     */
    static void start(Context context) {
        setEnabled(context, true);
        Intent intent = new Intent(context, YatraWakeWordService.class).setAction(ACTION_START);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sent with startService and leaves enabled untouched, so a later resume can restart
     * listening.
     */
    static void pause(Context context) {
        sendAction(context, ACTION_PAUSE);
    }

    /**
     * Does nothing when the feature is disabled. If no service instance is running and
     * MainActivity.isAppVisible() returns false, it only records paused=true and returns without
     * starting the service; otherwise onStartCommand clears paused and loads the model or starts
     * listening.
     */
    static void resume(Context context) {
        if (!isEnabled(context)) return;
        if (!serviceRunning && !MainActivity.isAppVisible()) {
            preferences(context).edit().putBoolean(PREF_PAUSED, true).apply();
            Log.w(TAG, "Wake listener resume deferred until the app is visible");
            return;
        }

        Intent intent = new Intent(context, YatraWakeWordService.class).setAction(ACTION_RESUME);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Clears enabled and any pending wake before sending STOP, so consumePendingWakeWord returns
     * "" afterwards.
     */
    static void stop(Context context) {
        setEnabled(context, false);
        preferences(context).edit().putBoolean(PREF_PENDING, false).remove(PREF_PENDING_WORD).apply();
        sendAction(context, ACTION_STOP);
    }

    static boolean isEnabled(Context context) {
        return preferences(context).getBoolean(PREF_ENABLED, false);
    }

    static boolean isPaused(Context context) {
        return preferences(context).getBoolean(PREF_PAUSED, false);
    }

    /**
     * Returns "" when nothing is pending; otherwise it returns the stored word, falling back to
     * Yatra, and clears both keys so each wake is handed out once. Clearing pending also keeps the
     * unclaimed-wake task in handleWakeWord from resuming listening.
     */
    static String consumePendingWakeWord(Context context) {
        SharedPreferences prefs = preferences(context);
        if (!prefs.getBoolean(PREF_PENDING, false)) return "";
        String word = prefs.getString(PREF_PENDING_WORD, "Yatra");
        prefs.edit().putBoolean(PREF_PENDING, false).remove(PREF_PENDING_WORD).apply();
        return word == null ? "Yatra" : word;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Each enable or disable also clears paused, so a fresh start never inherits a pause from an
     * earlier session.
     */
    private static void setEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(PREF_ENABLED, enabled).putBoolean(PREF_PAUSED, false).apply();
    }

    private static void sendAction(Context context, String action) {
        Intent intent = new Intent(context, YatraWakeWordService.class).setAction(action);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureNotificationChannels();
        // If startForeground throws SecurityException, the service records paused, stops itself
        // and leaves serviceRunning false, so onStartCommand drops the queued command.
        try {
            startForeground(LISTENING_NOTIFICATION_ID, buildListeningNotification("Preparing offline wake listener..."));
            serviceRunning = true;
        } catch (SecurityException error) {
            serviceRunning = false;
            setPaused(true);
            Log.w(TAG, "Microphone foreground service start blocked; deferring until app is visible", error);
            stopSelf();
            return;
        }
        // The partial wake lock is taken without a timeout and is not reference-counted; onDestroy
        // releases it.
        acquireWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate did not reach the foreground, so the command is ignored and no sticky restart
        // is requested.
        if (!serviceRunning) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // A null intent, as delivered on a sticky restart, is treated as START.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // STOP is checked before the enabled flag, so it also tears down a service whose
            // enabled flag is already false.
            setEnabled(this, false);
            stopListening();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // PAUSE keeps the foreground service and the loaded model but releases the microphone;
        // START_STICKY keeps the service alive for a later RESUME.
        if (ACTION_PAUSE.equals(action)) {
            setPaused(true);
            stopListening();
            updateListeningNotification("Paused while Yatra Assistant is active");
            return START_STICKY;
        }

        // START and RESUME both end here; paused is cleared first because initializeModelOrListen
        // and startListening return early while it is set.
        setPaused(false);
        initializeModelOrListen();
        return START_STICKY;
    }

    /**
     * A loaded model goes straight to startListening, and a call made during an unpack returns at
     * once, leaving the unpack callback to start listening.
     */
    private void initializeModelOrListen() {
        if (destroyed || isPaused(this)) return;

        if (model != null) {
            startListening();
            return;
        }
        if (modelLoading) return;

        modelLoading = true;
        updateListeningNotification("Loading offline wake model...");
        // On error the model stays null, so a later RESUME or recognizer retry attempts the unpack
        // again.
        StorageService.unpack(
            this,
            MODEL_ASSET_PATH,
            MODEL_STORAGE_PATH,
            unpackedModel -> {
                modelLoading = false;
                // A model that arrives after onDestroy is closed, since nothing else would free it.
                if (destroyed) {
                    unpackedModel.close();
                    return;
                }
                model = unpackedModel;
                Log.i(TAG, "Offline wake model loaded");
                startListening();
            },
            error -> {
                modelLoading = false;
                Log.e(TAG, "Offline wake model failed to load", error);
                updateListeningNotification("Offline wake model unavailable. Open app to retry.");
            }
        );
    }

    private synchronized void startListening() {
        // A non-null speechService means the microphone is already in use, so repeated retries
        // cannot open a second stream.
        if (destroyed || model == null || isPaused(this) || speechService != null) return;

        try {
            // A new Recognizer at a 16000 Hz sample rate is built for each session and closed in
            // stopListening; the SpeechService rate matches it.
            recognizer = new Recognizer(model, 16000.0f, WAKE_GRAMMAR);
            speechService = new SpeechService(recognizer, 16000.0f);
            speechService.startListening(this);
            updateListeningNotification("Listening offline for Yatra, Jarvis or Sakhi");
            Log.i(TAG, "Offline wake listener started");
        } catch (Exception error) {
            Log.e(TAG, "Offline wake listener failed to start", error);
            closeRecognizer();
            updateListeningNotification("Wake listener could not start. Open app to retry.");
        }
    }

    private synchronized void stopListening() {
        // The field is nulled before stopping, so a later call sees no active service; stop errors
        // are logged and the recognizer is still closed.
        SpeechService activeService = speechService;
        speechService = null;

        if (activeService != null) {
            try {
                activeService.stop();
                activeService.shutdown();
            } catch (Exception error) {
                Log.w(TAG, "Wake listener stop failed", error);
            }
        }
        closeRecognizer();
    }

    private void closeRecognizer() {
        // The field is cleared before closing and close errors are swallowed, so calling this
        // again has no effect.
        Recognizer activeRecognizer = recognizer;
        recognizer = null;
        if (activeRecognizer != null) {
            try {
                activeRecognizer.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onPartialResult(String hypothesis) {
        // Partial hypotheses are ignored; only full results can trigger a wake.
    }

    @Override
    public void onResult(String hypothesis) {
        // onResult and onFinalResult both feed inspectHypothesis; the debounce keeps the same
        // phrase from firing twice within five seconds.
        inspectHypothesis(hypothesis);
    }

    @Override
    public void onFinalResult(String hypothesis) {
        inspectHypothesis(hypothesis);
    }

    @Override
    public void onError(Exception exception) {
        // Releases the microphone and retries after 1.2 s unless the feature was disabled or
        // paused in the meantime; initializeModelOrListen checks paused again when it runs.
        Log.e(TAG, "Wake recognizer error", exception);
        stopListening();
        if (isEnabled(this) && !isPaused(this)) {
            handler.postDelayed(this::initializeModelOrListen, 1200L);
        }
    }

    @Override
    public void onTimeout() {
        // Same recovery as onError, with a 300 ms delay.
        stopListening();
        if (isEnabled(this) && !isPaused(this)) {
            handler.postDelayed(this::initializeModelOrListen, 300L);
        }
    }

    private void inspectHypothesis(String hypothesis) {
        // Example: {"text":"hey yatra"} gives the text "hey yatra" and the wake word Yatra, then
        // passes the debounce check; lastWakeAt moves only for accepted wakes.
        String text = extractRecognizedText(hypothesis);
        String wakeWord = resolveWakeWord(text);
        if (wakeWord.isEmpty()) return;

        long now = System.currentTimeMillis();
        if (now - lastWakeAt < WAKE_DEBOUNCE_MS) return;
        lastWakeAt = now;
        handleWakeWord(wakeWord, text);
    }

    /**
     * Prefers a non-empty "partial" field, then "text"; null or malformed JSON yields "", which
     * resolveWakeWord maps to no wake.
     */
    private String extractRecognizedText(String hypothesis) {
        try {
            JSONObject payload = new JSONObject(hypothesis == null ? "{}" : hypothesis);
            String partial = payload.optString("partial", "").trim();
            if (!partial.isEmpty()) return partial;
            return payload.optString("text", "").trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Lowercases, turns each run of non-letters into one space, trims, and then requires an exact
     * match: "Hey, Jarvis!" becomes "hey jarvis" and returns Jarvis, while "jarvis please" matches
     * nothing.
     */
    private String resolveWakeWord(String text) {
        String normalized = (text == null ? "" : text)
            .toLowerCase(Locale.US)
            .trim()
            .replaceAll("[^a-z]+", " ")
            .trim();

        if (normalized.equals("jarvis") || normalized.equals("hey jarvis")) return "Jarvis";
        if (normalized.equals("yatra") || normalized.equals("hey yatra")) return "Yatra";
        if (normalized.equals("sakhi") || normalized.equals("hey sakhi")) return "Sakhi";
        return "";
    }

    private void handleWakeWord(String wakeWord, String recognizedText) {
        Log.i(TAG, "Wake detected as " + wakeWord + " from: " + recognizedText);
        // Pausing and stopping come first, so the microphone is released before the app is
        // notified.
        setPaused(true);
        stopListening();

        // The word is stored for consumePendingWakeWord in case the broadcast reaches no receiver.
        preferences(this).edit()
            .putBoolean(PREF_PENDING, true)
            .putString(PREF_PENDING_WORD, wakeWord)
            .apply();
        // Holds the CPU for up to 10 s, but only when the lock taken in onCreate is not held.
        pulseWakeLock();

        Intent broadcast = new Intent(ACTION_WAKE_WORD)
            .setPackage(getPackageName())
            .putExtra(EXTRA_WAKE_WORD, wakeWord);
        sendBroadcast(broadcast);

        if (!MainActivity.isAppVisible()) {
            postWakeAlert(wakeWord);
        }
        updateListeningNotification(wakeWord + " heard. Open BribeTix to continue.");

        // If the pending wake word is still unclaimed after the delay, resume listening.
        handler.postDelayed(() -> {
            // The pending flag is still set only if neither consumePendingWakeWord nor stop() has
            // cleared it during the delay.
            if (preferences(this).getBoolean(PREF_PENDING, false) && isEnabled(this)) {
                setPaused(false);
                initializeModelOrListen();
            }
        }, UNCLAIMED_WAKE_RESUME_MS);
    }

    /**
     * Paused lives in SharedPreferences rather than a field, so the static resume() and isPaused()
     * read the same value as the service.
     */
    private void setPaused(boolean paused) {
        preferences(this).edit().putBoolean(PREF_PAUSED, paused).apply();
    }

    private void ensureNotificationChannels() {
        // Notification channels exist only from API 26; creating an existing channel id again
        // updates only its name and description.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel listening = new NotificationChannel(
            LISTENING_CHANNEL_ID,
            "Always-on Yatra wake listener",
            NotificationManager.IMPORTANCE_LOW
        );
        listening.setDescription("Keeps the offline Yatra wake listener active.");
        manager.createNotificationChannel(listening);

        NotificationChannel alerts = new NotificationChannel(
            ALERT_CHANNEL_ID,
            "Yatra wake alerts",
            NotificationManager.IMPORTANCE_HIGH
        );
        alerts.setDescription("Opens Yatra Assistant after an offline wake word is detected.");
        manager.createNotificationChannel(alerts);
    }

    private NotificationCompat.Builder baseNotification(String channelId, String title, String message, String wakeWord) {
        Intent openIntent = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_OPEN_ASSISTANT, true);
        // The listening notification passes an empty word, so its tap opens the assistant without
        // a wake word extra; the alert's intent has its own request code, so rebuilding the
        // listening notification leaves the alert's wake word in place.
        if (wakeWord != null && !wakeWord.trim().isEmpty()) {
            openIntent.putExtra(EXTRA_WAKE_WORD, wakeWord.trim());
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, and FLAG_IMMUTABLE stops the holder from filling in the intent.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
            this,
            openIntent.hasExtra(EXTRA_WAKE_WORD) ? 15312 : 15310,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(openPendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    private Notification buildListeningNotification(String message) {
        // The Stop action reaches the STOP branch of onStartCommand without going through stop(),
        // so a pending wake word is not cleared on that path.
        Intent stopIntent = new Intent(this, YatraWakeWordService.class).setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(
            this,
            15311,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return baseNotification(LISTENING_CHANNEL_ID, "Yatra always-on wake", message, "")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPendingIntent)
            .build();
    }

    private void updateListeningNotification(String message) {
        // Posting under LISTENING_NOTIFICATION_ID replaces the foreground notification's text in
        // place.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(LISTENING_NOTIFICATION_ID, buildListeningNotification(message));
    }

    private void postWakeAlert(String wakeWord) {
        String message = wakeWord + " heard. Tap to open the Yatra floating assistant.";
        // Auto-cancelled on tap, and its PendingIntent carries the wake word extra.
        Notification notification = baseNotification(ALERT_CHANNEL_ID, "Yatra Assistant is ready", message, wakeWord)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(WAKE_ALERT_NOTIFICATION_ID, notification);
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) return;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BribeTix:AlwaysOnWake");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void pulseWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(10_000L);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Flags are cleared first so a late unpack callback closes its model, then pending handler
        // tasks are dropped before the recognizer and model are freed.
        serviceRunning = false;
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        stopListening();
        if (model != null) {
            try {
                model.close();
            } catch (Exception ignored) {
            }
            model = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
