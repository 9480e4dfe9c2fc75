package com.bribetix.superapp;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import crm.CrmStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start, kept out of the test run: the CRM stand-in on the port of the app URL in
 * capacitor.config.json, then MainActivity launched as a user launches it, printing what the web
 * layer was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    String appUrl;
    // The port is taken from the bundled Capacitor config, so CrmStandIn listens where the loaded
    // app URL points; Uri.getPort() is -1 when the URL names none.
    try (InputStream config = App.context().getAssets().open("capacitor.config.json")) {
      appUrl = new JSONObject(new String(config.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("server").getString("url");
    }
    try (CrmStandIn crm = CrmStandIn.start(Uri.parse(appUrl).getPort(), Paths.get("stubs/crm/leads.csv"))) {
      System.out.println("CRM stand-in listening on port " + crm.port());
      ActivityController<MainActivity> app = App.launch();
      System.out.println("Bridge loads: " + shadowOf(App.webView(app.get())).getLastLoadedUrl());
      for (String script : ShadowRecordingWebView.scripts) {
        System.out.println("Evaluated into the WebView: " + script);
      }
      System.out.println("MainActivity is " + (MainActivity.isAppVisible() ? "visible" : "hidden"));
      // Teardown runs inside the try, before CrmStandIn closes.
      app.pause().stop().destroy();
    }
  }
}
