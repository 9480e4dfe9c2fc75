/*
 * Robolectric tests of the wake-word service. They check its status text in notification 15301
 * through model loading, pause, stop and resume. They also check that one wake phrase gives a
 * single event, a notification and a pending wake word that can be consumed once.
 */
package com.bribetix.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WakeWordServiceTest {
  private static String listening() {
    return App.notification(15301).extras.getString(Notification.EXTRA_TEXT);
  }

  /** Hands the running service the command that the app sent, as Android would. */
  private static void deliver(ServiceController<YatraWakeWordService> service) {
    // Gives the running controller the command that the app started, so this instance handles it
    // without a second service being created.
    service.withIntent(shadowOf(App.context()).getNextStartedService()).startCommand(0, 2);
  }

  @Test
  public void startedThroughThePluginItEndsModelUnavailableAndALaterStartRetries() {
    MainActivity activity = App.launch().get();
    App.call(activity, "YatraCallCompanion", "startWakeWord", "{}");
    ServiceController<YatraWakeWordService> service = App.runStartedService(YatraWakeWordService.class);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    // In this test environment the status settles on the unavailable message.
    App.await(() -> "Offline wake model unavailable. Open app to retry.".equals(listening()));

    App.call(activity, "YatraCallCompanion", "startWakeWord", "{}");
    // A second start through the plugin sets the status back to loading and then to unavailable
    // again, which shows that a failed load is retried.
    deliver(service);
    assertEquals("Loading offline wake model...", listening());
    App.await(() -> "Offline wake model unavailable. Open app to retry.".equals(listening()));
  }

  @Test
  public void aWakePhraseWakesOnceAndIsHandedOutOnce() {
    ActivityController<MainActivity> app = App.launch();
    YatraWakeWordService.start(App.context());
    YatraWakeWordService service = App.runStartedService(YatraWakeWordService.class).get();
    app.pause().stop();
    // Robolectric's clock starts near zero: past the 5 s debounce, as a device's always is.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

    // Text with another word after the wake word gives no event and leaves no pending wake word.
    service.onResult("{\"text\":\"yatra please\"}");
    assertTrue(App.events("yatra-native-wake-word").isEmpty());
    assertEquals("", YatraWakeWordService.consumePendingWakeWord(App.context()));

    // A phrase with a leading word, a comma, capitals and an exclamation mark still wakes. The
    // final result that follows repeats the phrase, and the single event shows it isn't counted
    // twice.
    service.onResult("{\"text\":\"Hey, Yatra!\"}");
    service.onFinalResult("{\"text\":\"hey yatra\"}");
    assertEquals(1, App.events("yatra-native-wake-word").size());
    assertTrue(App.events("yatra-native-wake-word").get(0).contains("{wakeWord:\"Yatra\"}"));
    assertEquals("Yatra heard. Tap to open the Yatra floating assistant.", App.notification(15302).extras.getString(Notification.EXTRA_TEXT));
    // Waking pauses listening. The pending wake word is handed out once and then reads as empty.
    assertTrue(YatraWakeWordService.isPaused(App.context()));
    assertEquals("Yatra", YatraWakeWordService.consumePendingWakeWord(App.context()));
    assertEquals("", YatraWakeWordService.consumePendingWakeWord(App.context()));
  }

  @Test
  public void pauseStopAndAHiddenResumeLeaveTheirStates() {
    ActivityController<MainActivity> app = App.launch();
    YatraWakeWordService.start(App.context());
    ServiceController<YatraWakeWordService> service = App.runStartedService(YatraWakeWordService.class);
    App.await(() -> listening().startsWith("Offline wake model unavailable"));

    YatraWakeWordService.pause(App.context());
    deliver(service);
    assertTrue(YatraWakeWordService.isPaused(App.context()));
    assertEquals("Paused while Yatra Assistant is active", listening());

    // Stop disables the service and makes it stop itself. destroy then ends the controller as
    // Android would.
    YatraWakeWordService.stop(App.context());
    deliver(service);
    assertFalse(YatraWakeWordService.isEnabled(App.context()));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();

    YatraWakeWordService.start(App.context());
    // Clears the command sent by start, so the check below sees only what resume sent.
    shadowOf(App.context()).clearStartedServices();
    app.pause().stop();
    // With the app hidden, resume keeps the service paused and starts no service.
    YatraWakeWordService.resume(App.context());
    assertTrue(YatraWakeWordService.isPaused(App.context()));
    assertNull(shadowOf(App.context()).getNextStartedService());
  }
}
