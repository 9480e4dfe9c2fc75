/*
 * Robolectric tests of the inbound-call monitor, from the phone to the crm server and back. Before
 * each test, setup starts the crm server on a free loopback port and grants the phone and call-log
 * permissions. It then registers a fake call-log provider, launches the activity and configures
 * the monitor through the plugin for subscription 2 in strict mode. Last, it runs the monitor
 * service. A call is simulated by setting the newest call-log row and then stepping the telephony
 * state. Results are read through consumePendingResult, and the server's counters show what
 * actually reached it.
 */
package com.bribetix.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import crm.CrmStandIn;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class InboundCallMonitorTest {
  /** The device's call log: it answers with the newest row, as the monitor's query asks. */
  public static class CallLogRows extends ContentProvider {
    /**
     * The field is static because Robolectric creates the provider instance, and the call helper
     * can reach it only through the class. It is null until call sets it.
     */
    static Object[] newest;

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
      // The selection, arguments and sort order are ignored, so every query gets the single row
      // last set by call. MatrixCursor.addRow throws if the row length differs from the columns
      // asked for, so the monitor's projection must have exactly six columns in this order.
      MatrixCursor cursor = new MatrixCursor(columns);
      cursor.addRow(newest);
      return cursor;
    }
  }

  private CrmStandIn crm;
  private ActivityController<MainActivity> app;

  @Before
  public void startCrmAndMonitor() throws Exception {
    // With port 0 the server binds a free port, and port() reports that port for the base URL
    // below. The leads path is relative to the working directory.
    crm = CrmStandIn.start(0, Paths.get("stubs/crm/leads.csv"));
    App.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
    ShadowSettings.setCanDrawOverlays(true);
    // Registers CallLogRows under the call-log authority, so the monitor's call-log queries reach
    // it.
    Robolectric.setupContentProvider(CallLogRows.class, CallLog.AUTHORITY);
    app = App.launch();
    // Strict mode with subscriptionId 2: the second test shows that a call on account "5" is
    // dropped while a call on account "2" is reported.
    App.call(app.get(), "YatraCallCompanion", "configureInboundMonitor",
      "{\"enabled\":true,\"baseUrl\":\"http://localhost:" + crm.port() + "/\",\"subscriptionId\":2,\"requireVerifiedAccount\":true}");
    App.runStartedService(YatraInboundCallMonitorService.class);
  }

  @After
  public void stopCrm() {
    crm.close();
  }

  /** A call that rings, is answered or not, ends, and leaves its row in the call log. */
  private static void call(String number, int type, long date, String account, boolean answered) {
    // The values are positional and must line up with the monitor's projection. The fifth value is
    // the phone account id that is compared with the configured subscription.
    CallLogRows.newest = new Object[] { number, type, answered ? 42 : 0, date, account, "com.android.phone/TelephonyConnectionService" };
    TelephonyManager telephony = App.context().getSystemService(TelephonyManager.class);
    // The states go ringing, then off-hook if the call was answered, then idle. Leaving out
    // off-hook models a missed call.
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    if (answered) shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
  }

  private static JSONObject awaitResult(String state) {
    JSONObject[] result = new JSONObject[1];
    // Polls until a consumed result has the wanted state. The result is kept in a one-element
    // array because a lambda can't assign a local variable.
    App.await(() -> state.equals((result[0] = YatraInboundCallMonitorService.consumePendingResult(App.context(), false)).optString("state")));
    return result[0];
  }

  @Test
  public void anAnsweredCallGoesToTheCrmTheWebLayerAndTheBubbleWhoseOutcomeIsConfirmedOnce() {
    call("+91 98765 43210", CallLog.Calls.INCOMING_TYPE, 1797000000000L, "2", true);
    JSONObject result = awaitResult("reported");
    assertEquals("Asha Verma", result.optString("leadName"));
    // The account "2" equals the configured subscription 2, so the resolver reports the
    // subscription_id mode.
    assertEquals("subscription_id", result.optString("matchMode"));
    assertEquals("connected", result.optString("suggestedOutcome"));
    String sessionId = result.optString("sessionId");
    App.await(() -> !App.events("yatra-native-inbound-call").isEmpty());
    // The event sent to the web layer must carry the same session id as the stored result.
    assertTrue(App.events("yatra-native-inbound-call").get(0).contains(sessionId));

    // The report also starts the tracked-call service for the bubble. It is run here so that its
    // overlay views exist.
    App.await(() -> shadowOf(App.context()).peekNextStartedService() != null);
    App.runStartedService(YatraTrackedCallService.class);
    assertEquals("Asha Verma", App.overlayView("Asha Verma").getText().toString());
    // Two taps still give one stored outcome: the server counts distinct requestIds, so both
    // confirmations must carry the same request id.
    App.overlayView("Connected").performClick();
    App.overlayView("Connected").performClick();
    // Two services are started after the taps, and both must be STOP commands.
    App.await(() -> shadowOf(App.context()).getAllStartedServices().size() == 2);
    for (Intent stop : shadowOf(App.context()).getAllStartedServices()) assertEquals("com.bribetix.superapp.call.STOP", stop.getAction());
    assertEquals("outcome_saved", YatraInboundCallMonitorService.consumePendingResult(App.context(), false).optString("state"));
    assertEquals("connected", crm.outcome(sessionId));
    assertEquals(1, crm.outcomeCount());
  }

  @Test
  public void strictModeSendsNothingForAnotherSimAndAHiddenAppGetsANotification() {
    // The activity is paused and stopped so the monitor sees the app as hidden and takes the
    // notification path.
    app.pause().stop();
    // The first call is on account "5" and strict mode drops it. The second comes a minute later
    // on account "2" and is reported. sessionCount 1 proves the first never reached the server.
    call("+91 98123 45678", CallLog.Calls.MISSED_TYPE, 1797000000000L, "5", false);
    call("02240001234", CallLog.Calls.MISSED_TYPE, 1797000060000L, "2", false);
    JSONObject result = awaitResult("reported");
    assertEquals(1, crm.sessionCount());
    assertEquals("Kavita Rao", result.optString("leadName"));
    // Both calls are missed, so the report says unanswered and the server suggests no_answer.
    assertEquals("no_answer", result.optString("suggestedOutcome"));
    App.await(() -> App.notification(15421) != null);
    Notification notification = App.notification(15421);
    // The notification's content intent must reopen the app with the inbound result, found through
    // its session id.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertTrue(open.getBooleanExtra("openInboundCall", false));
    assertTrue(open.getStringExtra("inboundResult").contains(result.optString("sessionId")));
    assertNull(shadowOf(App.context()).getNextStartedService());
  }

  @Test
  public void failuresAreReportedInTheResultAndKeepTheBubble() {
    // An empty object has no session id the server knows, so the server answers 404, and the
    // monitor reports it as outcome_failed.
    YatraInboundCallMonitorService.confirmOutcome(App.context(), new JSONObject());
    assertTrue(awaitResult("outcome_failed").optString("error").contains("HTTP 404"));
    // With the server closed, the next report can't connect and must end as report_failed with a
    // non-empty error.
    crm.close();
    call("+91 98765 43210", CallLog.Calls.INCOMING_TYPE, 1797000000000L, "2", true);
    assertFalse(awaitResult("report_failed").optString("error").isEmpty());
    assertNull(shadowOf(App.context()).getNextStartedService());
  }

  @Test
  public void theBaseUrlIsMigratedFromTheAppUrlOnlyWhenNoneIsStored() {
    android.content.SharedPreferences prefs = App.context().getSharedPreferences("yatra_inbound_call_monitor", 0);
    // Launching the app already stores a base URL (see MainActivityTest), so it is removed first.
    // Otherwise migration would be skipped.
    prefs.edit().remove("baseUrl").apply();
    // Null, blank and unparsable app URLs all leave the base URL unset.
    for (String ignored : new String[] { null, " ", "not a url" }) {
      YatraInboundCallMonitorService.migrateBaseUrlFromAppUrl(App.context(), ignored);
      assertEquals("", prefs.getString("baseUrl", ""));
    }
    // Only the scheme, host and port are kept; the path and the query are dropped.
    YatraInboundCallMonitorService.migrateBaseUrlFromAppUrl(App.context(), "https://crm.bribetix.example:8443/app/home?tab=1");
    assertEquals("https://crm.bribetix.example:8443", prefs.getString("baseUrl", ""));
    // Once a value is stored, a later migration leaves it unchanged.
    YatraInboundCallMonitorService.migrateBaseUrlFromAppUrl(App.context(), "http://localhost:9000");
    assertEquals("https://crm.bribetix.example:8443", prefs.getString("baseUrl", ""));
  }
}
