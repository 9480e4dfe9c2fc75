/*
 * Test helper that starts MainActivity under Robolectric and drives the Capacitor bridge as the
 * web layer does. call posts a message in the bridge's JSON format to the androidBridge JavaScript
 * interface. It then polls the WebView's evaluated JavaScript until the script carrying the same
 * callbackId appears, and parses that script's argument. idle and await pump the main looper;
 * await also lets background threads finish, for up to 10 seconds. ShadowRecordingWebView.scripts
 * is static state shared by all tests, cleared on each launch and filtered by events.
 */
package com.bribetix.superapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts the app as Android does under Robolectric and talks to it as the web layer does. */
final class App {
  /**
   * Static and incremented on every call, so each request gets a callback id unique across the
   * test run and an answer is never mistaken for an earlier one.
   */
  private static final AtomicInteger callbacks = new AtomicInteger();

  private App() {}

  static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  /** MainActivity from its launcher intent, through onCreate, onStart and onResume. */
  static ActivityController<MainActivity> launch() {
    // The WebView package is set before the activity is built, so setup code that asks for the
    // current WebView package finds one.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Cleared so that scripts from an earlier test don't show up in this test's events.
    ShadowRecordingWebView.scripts.clear();
    Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    // setup drives the activity through create, start, postCreate and resume, and makes it
    // visible.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    idle();
    return controller;
  }

  static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  /** The scripts evaluated into the WebView so far that dispatch the given event. */
  static List<String> events(String event) {
    idle();
    // The name is matched inside single quotes, so an event whose name merely starts with the
    // given name does not match.
    return ShadowRecordingWebView.scripts.stream().filter(script -> script.contains("'" + event + "'")).collect(Collectors.toList());
  }

  static void grant(String... permissions) {
    shadowOf(context()).grantPermissions(permissions);
  }

  static Notification notification(int id) {
    return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  /** The view with this text, shown or not, in a window that a service added, such as the call bubble. */
  static TextView overlayView(String label) {
    ShadowWindowManagerImpl windows = Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE));
    // A breadth-first walk: each group's children are appended to the list being walked, and
    // views.size() is read again on every pass, so the children are reached too.
    ArrayList<View> views = new ArrayList<>(windows.getViews());
    for (int i = 0; i < views.size(); i++) {
      View view = views.get(i);
      if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return (TextView) view;
      for (int child = 0; view instanceof ViewGroup && child < ((ViewGroup) view).getChildCount(); child++) {
        views.add(((ViewGroup) view).getChildAt(child));
      }
    }
    throw new AssertionError("No view " + label);
  }

  /** Calls a plugin method through the WebView's androidBridge and returns Capacitor's answer. */
  static JSONObject call(MainActivity activity, String pluginId, String method, String options) {
    String callbackId = String.valueOf(callbacks.incrementAndGet());
    MessageHandler handler = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
    // options goes into the message as raw text, so it must be valid JSON, e.g. "{}".
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId +
      "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    String[] answer = new String[1];
    await(() -> {
      String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
      if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) answer[0] = script;
      return answer[0] != null;
    });
    try {
      // The JSON between the first '(' and the last ')' is the argument of the response script. A
      // parse failure becomes an AssertionError that carries the script.
      return new JSONObject(answer[0].substring(answer[0].indexOf('(') + 1, answer[0].lastIndexOf(')')));
    } catch (Exception error) {
      throw new AssertionError(answer[0], error);
    }
  }

  /** Runs the next service start that the app asked for, as Android would. */
  static <T extends android.app.Service> ServiceController<T> runStartedService(Class<T> type) {
    // Takes the next queued start off Robolectric's list and fails if it is missing or names
    // another service.
    Intent intent = shadowOf(context()).getNextStartedService();
    if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
      throw new AssertionError("Expected a start of " + type.getSimpleName() + " but got " + intent);
    }
    // create and then startCommand with flags 0 and startId 1 mirror what Android does for a first
    // start.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds, for work done on background threads. */
  static void await(BooleanSupplier condition) {
    // Fails after 10 seconds, checking every 10 ms, so a condition that never holds ends the test
    // instead of hanging it.
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
      try {
        Thread.sleep(10);
      } catch (InterruptedException error) {
        throw new AssertionError(error);
      }
    }
  }
}
