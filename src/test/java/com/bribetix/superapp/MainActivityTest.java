/*
 * Robolectric tests of the main activity. They check that both plugins are registered and a base
 * URL is stored at launch, and that wake-word broadcasts and reopening intents reach the web layer
 * as events. They also check that back is offered to the page before the task moves back.
 */
package com.bribetix.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Cuts the JSON between "detail:" (7 characters) and the last "}));". For example,
   * "...{detail:{"a":1}}));" gives {"a":1}.
   */
  private static JSONObject detail(String script) throws Exception {
    return new JSONObject(script.substring(script.indexOf("detail:") + 7, script.lastIndexOf("}));")));
  }

  @Test
  public void startsWithBothPluginsAndRelaysEventsToTheWebLayer() throws Exception {
    ActivityController<MainActivity> app = App.launch();
    MainActivity activity = app.get();
    assertNotNull(activity.getBridge().getPlugin("YatraCallCompanion"));
    assertNotNull(activity.getBridge().getPlugin("YatraDocumentShare"));
    assertEquals(
      "http://localhost:8765",
      activity.getSharedPreferences("yatra_inbound_call_monitor", 0).getString("baseUrl", "")
    );

    // The broadcast's wake word is blank, so the expected event carries the default wake word
    // instead.
    activity.sendBroadcast(new Intent("com.bribetix.superapp.WAKE_WORD").setPackage(activity.getPackageName()).putExtra("wakeWord", "  "));
    assertEquals(
      "window.dispatchEvent(new CustomEvent('yatra-native-wake-word',{detail:{wakeWord:\"Yatra\"}}));",
      App.events("yatra-native-wake-word").get(0)
    );

    // An intent with openCallOutcome is relayed as a call-state event that carries its extras and
    // pending true.
    app.newIntent(new Intent(activity, MainActivity.class)
      .putExtra("openCallOutcome", true)
      .putExtra("sessionId", "s-9")
      .putExtra("leadName", "Asha Verma")
      .putExtra("state", "call_ended")
      .putExtra("occurredAt", 1234L));
    JSONObject callState = detail(App.events("yatra-native-call-state").get(0));
    assertEquals("s-9", callState.getString("sessionId"));
    assertEquals("Asha Verma", callState.getString("leadName"));
    assertEquals("call_ended", callState.getString("state"));
    assertEquals(1234L, callState.getLong("occurredAt"));
    assertTrue(callState.getBoolean("pending"));

    // An inboundResult that isn't valid JSON gives an empty detail object and not a failure.
    app.newIntent(new Intent(activity, MainActivity.class).putExtra("openInboundCall", true).putExtra("inboundResult", "{not json"));
    assertEquals("{}", detail(App.events("yatra-native-inbound-call").get(0)).toString());
  }

  @Test
  public void backGoesToThePageFirstAndElseMovesTheTaskBack() {
    MainActivity activity = App.launch().get();
    ShadowWebView webView = shadowOf(App.webView(activity));
    // Back first runs the page's back handler. A reply of "true" means the page handled it, so the
    // task stays in front.
    activity.onBackPressed();
    assertTrue(webView.getLastEvaluatedJavascript().contains("window.BribeTixMobileBack()"));
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    App.idle();
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    activity.onBackPressed();
    // A reply of "false" means the page had nothing to go back to, so the activity moves its task
    // back.
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    App.idle();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }
}
