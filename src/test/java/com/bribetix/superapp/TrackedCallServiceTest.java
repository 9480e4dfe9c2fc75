/*
 * Robolectric tests of the tracked-call service and its floating bubble. Setup grants phone state
 * and overlay permission, launches the activity, starts tracking a session for a lead, and runs
 * the started service. The tests tap the bubble's labelled views and hand the commands those taps
 * start back to the same running controller. They read the results through consumePendingResult,
 * the call-state web events and notification 15410.
 */
package com.bribetix.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TrackedCallServiceTest {
  private ServiceController<YatraTrackedCallService> service;

  @Before
  public void startTrackedCall() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    App.grant(Manifest.permission.READ_PHONE_STATE);
    App.launch();
    YatraTrackedCallService.start(App.context(), new JSONObject()
      .put("sessionId", "s-1").put("leadId", "lead-101").put("leadName", "Asha Verma").put("phone", "+91 98765-43210"));
    // The controller is kept so that later commands reach this same instance and not a new one.
    service = App.runStartedService(YatraTrackedCallService.class);
  }

  /** Taps a bubble button and hands the service the command that it sent, as Android would. */
  private void press(String label) {
    App.overlayView(label).performClick();
    Intent command = shadowOf(App.context()).getNextStartedService();
    // Not every tap sends a command, hence the null check. Without this delivery the command would
    // wait in the queue and the running bubble would never react. The call passes flags 0 and
    // start id 2.
    if (command != null) service.withIntent(command).startCommand(0, 2);
    App.idle();
  }

  private static JSONObject pending() {
    return YatraTrackedCallService.consumePendingResult(App.context(), false);
  }

  private static boolean outcomeGridShown() {
    // Reads the outcome grid's visibility from the grandparent of the Busy button, so a change in
    // the layout's nesting breaks this helper.
    return ((View) App.overlayView("Busy").getParent().getParent()).getVisibility() == View.VISIBLE;
  }

  @Test
  public void startOpensTheDialerTheNotificationAndTheBubble() {
    Intent dial = shadowOf(App.context()).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // Spaces and hyphens are removed from the lead's phone, and the plus sign is kept.
    assertEquals("tel:+919876543210", dial.getDataString());
    assertEquals("Tracking call with Asha Verma", App.notification(15410).extras.getString("android.text"));
    assertEquals(View.VISIBLE, App.overlayView("Asha Verma").getVisibility());
    assertFalse(outcomeGridShown());
  }

  @Test
  public void callEndedThenAnOutcomeThenARestartKeepsTheOutcomePending() {
    // Clears the dial activity from start, so the next started activity is the one that Call Ended
    // opens.
    shadowOf(App.context()).clearNextStartedActivities();
    press("Call Ended");
    assertTrue(App.events("yatra-native-call-state").get(0).contains("\"state\":\"call_ended\""));
    assertTrue(pending().optBoolean("pending"));
    assertTrue(outcomeGridShown());
    assertTrue(shadowOf(App.context()).getNextStartedActivity().getBooleanExtra("openCallOutcome", false));

    press("Busy");
    assertTrue(App.events("yatra-native-call-state").get(1).contains("\"state\":\"outcome_selected\""));
    Intent opened = shadowOf(App.context()).getNextStartedActivity();
    assertTrue(opened.getBooleanExtra("openCallOutcome", false));
    assertEquals("busy", opened.getStringExtra("selectedOutcome"));

    // Destroying the service and restoring it gives a new instance. That instance must still show
    // the outcome as pending, change the notification text and show the grid.
    service.destroy();
    YatraTrackedCallService.restoreIfNeeded(App.context());
    App.runStartedService(YatraTrackedCallService.class);
    assertTrue(pending().optBoolean("pending"));
    assertEquals("Calling Update pending", App.notification(15410).extras.getString("android.text"));
    assertTrue(outcomeGridShown());
  }

  @Test
  public void anOutcomeSessionOnTheRunningBubbleShowsItsLeadAndGrid() throws Exception {
    YatraTrackedCallService.startOutcome(App.context(), new JSONObject().put("sessionId", "s-2").put("leadName", "Ravi Rao"));
    service.withIntent(shadowOf(App.context()).getNextStartedService()).startCommand(0, 2);
    assertEquals(View.VISIBLE, App.overlayView("Ravi Rao").getVisibility());
    assertTrue(outcomeGridShown());
  }

  @Test
  public void callEndedOnAFreshInstanceKeepsTheSavedCall() {
    service.destroy();
    YatraTrackedCallService.markTrackedCallEnded(App.context());
    App.runStartedService(YatraTrackedCallService.class);
    // Calling pending() twice returns the same data, so consumePendingResult with false leaves the
    // result in place.
    assertEquals("s-1", pending().optString("sessionId"));
    assertEquals("Asha Verma", pending().optString("leadName"));
  }

  @Test
  public void notStartedEndsTrackingForGood() {
    // This button ends tracking for good: no tracking stays active, the service stops itself, and
    // restoreIfNeeded then starts nothing.
    press("Call Start Nahi Hui");
    assertFalse(YatraTrackedCallService.hasActiveTracking(App.context()));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    YatraTrackedCallService.restoreIfNeeded(App.context());
    assertNull(shadowOf(App.context()).getNextStartedService());
  }

  @Test
  public void phoneOffHookThenIdleMakesTheOutcomePending() {
    TelephonyManager telephony = App.context().getSystemService(TelephonyManager.class);
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    App.idle();
    // Going off-hook alone doesn't make the outcome pending. Only the return to idle does, and
    // hadOffHook records that the phone was off-hook.
    assertFalse(pending().optBoolean("pending"));
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
    App.idle();
    assertTrue(pending().optBoolean("pending"));
    assertTrue(pending().optBoolean("hadOffHook"));
  }

  @Test
  public void noOffHookFor120SecondsPromptsTheWatchdog() {
    // With no off-hook, there is still no event at 119 s. At 121 s the watchdog has sent its
    // prompt and shown the question on the bubble.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
    assertTrue(App.events("yatra-native-call-state").isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(App.events("yatra-native-call-state").get(0).contains("\"state\":\"watchdog_prompt\""));
    assertEquals(View.VISIBLE, App.overlayView("Kya call abhi chal rahi hai?").getVisibility());
  }
}
