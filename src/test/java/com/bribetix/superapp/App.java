package com.bribetix.superapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does under Robolectric and talks to it as the web layer does. */
final class App {
  private App() {}

  static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  /** MainActivity from its launcher intent, through onCreate, onStart and onResume. */
  static ActivityController<MainActivity> launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    idle();
    return controller;
  }

  static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  static String lastScript(MainActivity activity) {
    idle();
    return shadowOf(webView(activity)).getLastEvaluatedJavascript();
  }

  /** Calls a plugin method through the WebView's androidBridge and returns Capacitor's answer. */
  static String call(MainActivity activity, String pluginId, String method, String options) {
    String callbackId = String.valueOf(System.nanoTime());
    MessageHandler handler = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId +
      "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    String[] answer = new String[1];
    await(() -> {
      String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
      if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) answer[0] = script;
      return answer[0] != null;
    });
    return answer[0];
  }

  /** Runs the next service start that the app asked for, as Android would. */
  static <T extends android.app.Service> ServiceController<T> runStartedService(Class<T> type) {
    Intent intent = shadowOf(context()).getNextStartedService();
    if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
      throw new AssertionError("Expected a start of " + type.getSimpleName() + " but got " + intent);
    }
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds, for work done on background threads. */
  static void await(BooleanSupplier condition) {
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
