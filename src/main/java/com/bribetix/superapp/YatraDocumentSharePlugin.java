/*
 * Receives a base64 PDF from the web layer and opens the system share sheet for it. shareDocument
 * checks the MIME type and the decoded size, then writes the bytes under a shared_documents folder
 * in the cache directory. It exposes the file through FileProvider and grants the receiving app
 * read access. The call resolves once the chooser has been launched, and any exception after
 * validation becomes a rejection.
 */
package com.bribetix.superapp;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "YatraDocumentShare")
public class YatraDocumentSharePlugin extends Plugin {
  /**
   * That is 15 MiB, or 15,728,640 bytes, and it is checked against the decoded bytes, not the
   * base64 text.
   */
  private static final int MAX_DOCUMENT_BYTES = 15 * 1024 * 1024;

  /**
   * Any character other than letters, digits, dot, underscore or hyphen becomes "-", so the name
   * has no path separator; for example " PO #12/a" becomes "PO--12-a.pdf". The suffix check is
   * case-sensitive, so "x.PDF" becomes "x.PDF.pdf".
   */
  private static String safeFileName(String value) {
    String raw = value == null ? "purchase-order.pdf" : value.trim();
    String cleaned = raw.replaceAll("[^a-zA-Z0-9._-]", "-");
    if (cleaned.isEmpty()) cleaned = "purchase-order.pdf";
    return cleaned.endsWith(".pdf") ? cleaned : cleaned + ".pdf";
  }

  @PluginMethod
  public void shareDocument(PluginCall call) {
    String base64Data = call.getString("base64Data", "");
    String mimeType = call.getString("mimeType", "application/pdf");
    // The MIME type is compared case-insensitively and defaults to PDF when absent.
    if (!"application/pdf".equalsIgnoreCase(mimeType)) { call.reject("Only PDF purchase-order documents can be shared."); return; }
    if (base64Data == null || base64Data.trim().isEmpty()) { call.reject("Purchase-order PDF data is required."); return; }
    try {
      // Invalid base64 makes Base64.decode throw IllegalArgumentException, which the catch below
      // turns into a rejection.
      byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
      if (bytes.length <= 0 || bytes.length > MAX_DOCUMENT_BYTES) { call.reject("Purchase-order PDF is empty or exceeds the 15 MB share limit."); return; }
      File directory = new File(getContext().getCacheDir(), "shared_documents");
      if (!directory.exists() && !directory.mkdirs()) { call.reject("Unable to prepare secure document share storage."); return; }
      File file = new File(directory, safeFileName(call.getString("fileName", "purchase-order.pdf")));
      // Append is false, so a later share with the same name overwrites the earlier file.
      try (FileOutputStream output = new FileOutputStream(file, false)) { output.write(bytes); }
      // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
      // provider matches or the path isn't configured for it.
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
      Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("application/pdf");
      intent.putExtra(Intent.EXTRA_STREAM, uri); intent.putExtra(Intent.EXTRA_SUBJECT, call.getString("title", "BribeTix Purchase Order")); intent.putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
      // The URI is also set as ClipData so the read grant reaches the app chosen in the chooser.
      intent.setClipData(ClipData.newUri(getContext().getContentResolver(), "Purchase Order", uri)); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      String preferredPackage = call.getString("preferredPackage", "");
      if (preferredPackage != null && !preferredPackage.trim().isEmpty()) {
        intent.setPackage(preferredPackage.trim());
        // A preferred package is kept only if it resolves to an activity; otherwise the chooser
        // offers every matching app.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) intent.setPackage(null);
      }
      // NEW_TASK lets startActivity work from a context that isn't an activity.
      Intent chooser = Intent.createChooser(intent, "Share Purchase Order"); chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // "opened" only means the chooser was launched, not that the user finished sharing.
      getContext().startActivity(chooser); JSObject result = new JSObject(); result.put("opened", true); result.put("mimeType", "application/pdf"); result.put("fileName", file.getName()); call.resolve(result);
    } catch (Exception error) { call.reject("Unable to open secure purchase-order share.", error); }
  }
}
