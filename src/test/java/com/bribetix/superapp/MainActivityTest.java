package com.bribetix.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithBothPluginsAndRelaysEventsToTheWebLayer() {
    MainActivity activity = App.launch().get();
    assertNotNull(activity.getBridge().getPlugin("YatraCallCompanion"));
    assertNotNull(activity.getBridge().getPlugin("YatraDocumentShare"));
    assertEquals("http://localhost:8765", activity.getBridge().getServerUrl());

    activity.sendBroadcast(new Intent("com.bribetix.superapp.WAKE_WORD").setPackage(activity.getPackageName()).putExtra("wakeWord", "  "));
    assertEquals(
      "window.dispatchEvent(new CustomEvent('yatra-native-wake-word',{detail:{wakeWord:\"Yatra\"}}));",
      App.lastScript(activity)
    );
  }
}
