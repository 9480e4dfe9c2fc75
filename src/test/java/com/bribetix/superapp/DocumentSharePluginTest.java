/*
 * Robolectric tests for the shareDocument call of the document-share plugin. One test sends a
 * small PDF and checks three things: the file written under the cache folder, the reply's file
 * name, and the chooser intent that exposes the file as a content URI. The other test sends three
 * bad inputs, checks each error message, and checks that no activity was started.
 */
package com.bribetix.superapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentSharePluginTest {
  /**
   * The bytes are sent base64-encoded without line wraps and compared byte for byte with the
   * cached file, so any change in encoding or any truncation fails the test.
   */
  private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

  @Test
  public void aPdfIsWrittenToTheShareCacheAndOfferedThroughTheChooser() throws Exception {
    MainActivity activity = App.launch().get();
    JSONObject answer = App.call(activity, "YatraDocumentShare", "shareDocument",
      "{\"base64Data\":\"" + Base64.encodeToString(PDF, Base64.NO_WRAP) + "\",\"fileName\":\"../PO 7\"}");
    // The requested name "../PO 7" comes back with its slash and its space each turned into a
    // hyphen and ".pdf" added, which keeps the file inside shared_documents.
    assertEquals("..-PO-7.pdf", answer.getJSONObject("data").getString("fileName"));
    File file = new File(activity.getCacheDir(), "shared_documents/..-PO-7.pdf");
    assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));

    // The started activity must be a chooser that wraps the send intent, and the stream inside it
    // must be a file-provider content URI.
    Intent chooser = shadowOf(App.context()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertEquals("com.bribetix.superapp.fileprovider", uri.getAuthority());
    assertEquals("/shared_documents/..-PO-7.pdf", uri.getPath());
  }

  @Test
  public void whatIsNotAPdfIsRejected() throws Exception {
    MainActivity activity = App.launch().get();
    String[][] cases = {
      { "{\"base64Data\":\"JVBERg==\",\"mimeType\":\"image/png\"}", "Only PDF purchase-order documents can be shared." },
      { "{\"base64Data\":\" \"}", "Purchase-order PDF data is required." },
      { "{\"base64Data\":\"JVBERi0xL\"}", "Unable to open secure purchase-order share." }
    };
    for (String[] rejected : cases) {
      assertEquals(rejected[1], App.call(activity, "YatraDocumentShare", "shareDocument", rejected[0]).getJSONObject("error").getString("message"));
    }
    // None of the three rejections may start an activity.
    assertNull(shadowOf(App.context()).getNextStartedActivity());
  }
}
