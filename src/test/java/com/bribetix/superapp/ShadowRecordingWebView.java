/*
 * Shadows WebView so that each evaluated script is added to a static list before the usual shadow
 * handling, and tests can read every script.
 */
package com.bribetix.superapp;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script evaluated into a WebView, where Robolectric keeps only the last. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
  /**
   * Static and shared by all WebView instances. A copy-on-write list lets readers iterate while
   * another thread appends. This class never clears it.
   */
  static final List<String> scripts = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
