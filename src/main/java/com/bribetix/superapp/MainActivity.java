/*
 * Forwards native events into the Capacitor web page as window CustomEvents: wake words,
 * tracked-call states and inbound-call results. Each reaches the page by one of three paths:
 * app-only broadcast receivers registered in onCreate, intent extras delivered to onNewIntent, or
 * pending results that onStart pulls from the call services. Every path ends in one of the
 * dispatch methods, which quietly do nothing while the bridge or its web view is absent. The
 * static appVisible flag is true from onStart until onStop or onDestroy and is read through
 * isAppVisible. The back button first asks the page whether it handled the press.
 */
package com.bribetix.superapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Volatile so that a read from any thread sees the most recent lifecycle write.
     */
    private static volatile boolean appVisible = false;

    static boolean isAppVisible() {
        return appVisible;
    }

    private final BroadcastReceiver wakeWordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent falls back to "Yatra"; an intent without the extra passes null, which
            // dispatchWakeWord also maps to "Yatra".
            dispatchWakeWord(intent == null ? "Yatra" : intent.getStringExtra("wakeWord"));
        }
    };

    private final BroadcastReceiver trackedCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchTrackedCall(intent);
        }
    };

    private final BroadcastReceiver inboundCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty string reaches the page as an empty detail object.
            dispatchInboundCall(
                intent == null ? "" : intent.getStringExtra("inboundResult")
            );
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, where BridgeActivity builds the
        // bridge.
        registerPlugin(YatraCallCompanionPlugin.class);
        registerPlugin(YatraDocumentSharePlugin.class);
        super.onCreate(savedInstanceState);
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from this app; onDestroy
        // unregisters all three.
        ContextCompat.registerReceiver(
            this,
            wakeWordReceiver,
            new IntentFilter("com.bribetix.superapp.WAKE_WORD"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
        ContextCompat.registerReceiver(
            this,
            trackedCallReceiver,
            new IntentFilter("com.bribetix.superapp.TRACKED_CALL_STATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
        ContextCompat.registerReceiver(
            this,
            inboundCallReceiver,
            new IntentFilter("com.bribetix.superapp.INBOUND_CALL_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set before the service calls below, so isAppVisible already returns true
        // while they run.
        appVisible = true;
        YatraWakeWordService.resume(this);
        YatraTrackedCallService.restoreIfNeeded(this);
        JSONObject pendingCall =
            YatraTrackedCallService.consumePendingResult(this, false);
        // A stored result reaches the page only when it carries pending=true; otherwise nothing is
        // dispatched.
        if (pendingCall.optBoolean("pending", false)) {
            dispatchTrackedCall(pendingCall);
        }
        if (getBridge() != null) {
            // The bridge's current server URL is passed in before start is called.
            YatraInboundCallMonitorService.migrateBaseUrlFromAppUrl(
                this,
                getBridge().getServerUrl()
            );
        }
        YatraInboundCallMonitorService.start(this);
        JSONObject pendingInbound =
            YatraInboundCallMonitorService.consumePendingResult(this, false);
        if (pendingInbound.optBoolean("pending", false)) {
            // The result is turned back into text because dispatchInboundCall takes raw JSON and
            // parses it again.
            dispatchInboundCall(pendingInbound.toString());
        }
    }

    @Override
    public void onStop() {
        appVisible = false;
        super.onStop();
    }


    @Override
    public void onBackPressed() {
        if (getBridge() != null && getBridge().getWebView() != null) {
            // The web page may take over back handling by defining BribeTixMobileBack and
            // returning true; any other result, including a thrown error, yields false.
            String probe = "(function(){try{return Boolean(window.BribeTixMobileBack&&window.BribeTixMobileBack());}catch(error){return false;}})();";
            getBridge().getWebView().evaluateJavascript(probe, result -> {
                // evaluateJavascript hands back a JSON-encoded result, so a JavaScript true
                // arrives as the string "true"; anything else moves the task to the background
                // instead of finishing the activity.
                if (!"true".equals(result)) runOnUiThread(() -> moveTaskToBack(true));
            });
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        // The three flags are checked independently, so one intent can trigger several events.
        if (intent != null && intent.getBooleanExtra("openAssistant", false)) {
            String wakeWord = intent.getStringExtra("wakeWord");
            dispatchWakeWord(wakeWord == null ? "Yatra" : wakeWord);
        }
        if (intent != null && intent.getBooleanExtra("openCallOutcome", false)) {
            dispatchTrackedCall(intent);
        }
        if (intent != null && intent.getBooleanExtra("openInboundCall", false)) {
            dispatchInboundCall(intent.getStringExtra("inboundResult"));
        }
    }

    private void dispatchWakeWord(String rawWakeWord) {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Blank input becomes "Yatra"; for example "  Hey " is trimmed to "Hey" before use.
        final String wakeWord =
            rawWakeWord == null || rawWakeWord.trim().isEmpty()
                ? "Yatra"
                : rawWakeWord.trim();
        // JSONObject.quote adds quotes and escapes the text, so it is inserted as a valid
        // JavaScript string literal.
        final String script =
            "window.dispatchEvent(new CustomEvent('yatra-native-wake-word',{detail:{wakeWord:" +
            JSONObject.quote(wakeWord) +
            "}}));";
        // Posting runs the script on the web view's thread; the script's result is ignored.
        getBridge().getWebView().post(
            () -> getBridge().getWebView().evaluateJavascript(script, null)
        );
    }

    private void dispatchTrackedCall(Intent intent) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("pending", true);
            // With org.json, putting a null value removes the key, so a missing string extra is
            // left out of the detail rather than sent as null.
            payload.put(
                "sessionId",
                intent == null ? "" : intent.getStringExtra("sessionId")
            );
            payload.put(
                "leadId",
                intent == null ? "" : intent.getStringExtra("leadId")
            );
                payload.put("leadName", intent == null ? "" : intent.getStringExtra("leadName"));
                payload.put("phone", intent == null ? "" : intent.getStringExtra("phone"));
                payload.put("contextLine", intent == null ? "" : intent.getStringExtra("contextLine"));
                payload.put("state", intent == null ? "" : intent.getStringExtra("state"));
                payload.put("selectedOutcome", intent == null ? "" : intent.getStringExtra("selectedOutcome"));
                // occurredAt falls back to the current time when there is no intent or the extra
                // is missing.
                payload.put("occurredAt", intent == null ? System.currentTimeMillis() : intent.getLongExtra("occurredAt", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
        dispatchTrackedCall(payload);
    }

    private void dispatchTrackedCall(JSONObject payload) {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // JSON text is also a valid JavaScript object literal, so the payload is embedded directly
        // as the event detail; null becomes {}.
        final String script =
            "window.dispatchEvent(new CustomEvent('yatra-native-call-state',{detail:" +
                (payload == null ? "{}" : payload.toString()) + "}));";
        getBridge().getWebView().post(
            () -> getBridge().getWebView().evaluateJavascript(script, null)
        );
    }

    private void dispatchInboundCall(String rawPayload) {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        JSONObject parsed;
        try {
            // Blank or unparsable text becomes {}, so the page always receives an object.
            parsed = rawPayload == null || rawPayload.trim().isEmpty()
                ? new JSONObject()
                : new JSONObject(rawPayload);
        } catch (Exception error) {
            parsed = new JSONObject();
        }
        final String script =
            "window.dispatchEvent(new CustomEvent('yatra-native-inbound-call',{detail:" +
                parsed.toString() + "}));";
        getBridge().getWebView().post(
            () -> getBridge().getWebView().evaluateJavascript(script, null)
        );
    }

    @Override
    public void onDestroy() {
        // Each unregister is guarded on its own, so a receiver that was never registered, which
        // throws IllegalArgumentException, does not stop the others from being unregistered.
        try {
            unregisterReceiver(wakeWordReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(trackedCallReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(inboundCallReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        appVisible = false;
        super.onDestroy();
    }
}
