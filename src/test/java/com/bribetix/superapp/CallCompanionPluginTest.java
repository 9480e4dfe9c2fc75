/*
 * Robolectric tests of the plugin through the real bridge. Each test launches a fresh
 * MainActivity, calls YatraCallCompanion methods by name with JSON options through App.call, and
 * checks the effects with shadows: started services, scheduled alarms and posted notifications.
 */
package com.bribetix.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CallCompanionPluginTest {
  private ActivityController<MainActivity> app;

  @Before
  public void launch() {
    app = App.launch();
  }

  private JSONObject call(String method, String options) {
    return App.call(app.get(), "YatraCallCompanion", method, options);
  }

  private static ShadowAlarmManager alarms() {
    return shadowOf(App.context().getSystemService(AlarmManager.class));
  }

  @Test
  public void startTrackedCallStartsTheServiceWithItsNotification() throws Exception {
    assertTrue(call("startTrackedCall", "{\"sessionId\":\"s-1\",\"leadName\":\"Asha Verma\",\"phone\":\"+919876543210\"}").optBoolean("success"));
    // The plugin only asks for the start; this runs it, so the foreground notification exists
    // before it is read.
    App.runStartedService(YatraTrackedCallService.class);
    assertEquals("Tracking call with Asha Verma", App.notification(15410).extras.getString(Notification.EXTRA_TEXT));
    assertTrue(call("getStatus", "{}").getJSONObject("data").getBoolean("trackingActive"));
  }

  @Test
  public void aReminderFiresTheReceiversNotificationAndOpenBringsTheFollowup() throws Exception {
    long remindAt = System.currentTimeMillis() + 60000;
    String reminder = "{\"followupId\":\"f-1\",\"leadId\":\"lead-101\",\"leadName\":\"Asha Verma\",\"phone\":\"+91 98765-43210\",\"remindAt\":";
    // Scheduling the same followupId twice must replace the first alarm, so one alarm remains, set
    // for the later time.
    call("scheduleFollowupReminder", reminder + remindAt + "}");
    assertTrue(call("scheduleFollowupReminder", reminder + (remindAt + 60000) + "}").optBoolean("success"));
    assertEquals(1, alarms().getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
    assertEquals(remindAt + 60000, alarm.triggerAtTime);

    // Firing the alarm delivers its broadcast to the receiver; idle lets the main looper run it.
    alarms().fireAlarm(alarm);
    App.idle();
    int id = YatraFollowupReminderReceiver.notificationId("f-1");
    Notification notification = App.notification(id);
    assertEquals("bribetix_followup_reminders", notification.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, App.context().getSystemService(NotificationManager.class).getNotificationChannel("bribetix_followup_reminders").getImportance());
    assertEquals("Call Asha Verma", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Call", notification.actions[0].title);
    // The receiver turns "+91 98765-43210" into "tel:+919876543210", dropping the space and dash.
    assertEquals("tel:+919876543210", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getDataString());
    assertEquals("Open", notification.actions[1].title);
    Intent open = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

    // Hands the Open intent to the running activity, as tapping it would, so getLaunchFollowup
    // reads its extras.
    app.newIntent(open);
    JSONObject launch = call("getLaunchFollowup", "{}").getJSONObject("data");
    assertEquals("f-1", launch.getString("followupId"));
    assertEquals("lead-101", launch.getString("leadId"));

    // The cancel carries only the followupId, yet it still finds the alarm and removes the shown
    // notification.
    call("cancelFollowupReminder", "{\"followupId\":\"f-1\"}");
    assertTrue(alarms().getScheduledAlarms().isEmpty());
    assertNull(App.notification(id));
  }

  @Test
  public void aReminderWithoutALeadNameIsAFollowupCallDue() {
    // Calls the receiver directly, with no alarm; a leadName of " " counts as blank and gives the
    // generic title.
    new YatraFollowupReminderReceiver().onReceive(App.context(), new Intent().putExtra("followupId", "f-2").putExtra("leadName", " "));
    assertEquals("Follow-up call due", App.notification(YatraFollowupReminderReceiver.notificationId("f-2")).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void callsThatLackWhatTheyNeedAreRejected() throws Exception {
    // -1 lies in the past. A rejection comes back with success false and the reason in
    // error.message.
    JSONObject late = call("scheduleFollowupReminder", "{\"followupId\":\"f-1\",\"remindAt\":-1}");
    assertFalse(late.getBoolean("success"));
    assertEquals("remindAt must be a time in the future.", late.getJSONObject("error").getString("message"));
    assertEquals("A followupId is required to schedule a reminder.",
      call("scheduleFollowupReminder", "{\"remindAt\":" + (System.currentTimeMillis() + 60000) + "}").getJSONObject("error").getString("message"));
    // Neither rejected schedule call leaves an alarm behind.
    assertTrue(alarms().getScheduledAlarms().isEmpty());
    assertEquals("A phone number is required to track a call.",
      call("startTrackedCall", "{\"sessionId\":\"s-1\"}").getJSONObject("error").getString("message"));
    // The missing phone stops startTrackedCall before any service start is queued.
    assertNull(shadowOf(App.context()).getNextStartedService());
  }
}
