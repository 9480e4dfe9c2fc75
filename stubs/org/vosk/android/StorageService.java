// Stand-in for Vosk's Android part (org.vosk.android), which no registry serves: unpacks a model
// folder from the app's assets into its storage and opens it with the real org.vosk.Model.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.vosk.Model;

public final class StorageService {
  public interface Callback<R> {
    void onComplete(R result);
  }

  private StorageService() {}

  /** Copies assetPath into the app's files under storagePath on a background thread, then answers on the main thread. */
  public static void unpack(
    Context context,
    String assetPath,
    String storagePath,
    Callback<Model> onModel,
    Callback<IOException> onError
  ) {
    Handler main = new Handler(Looper.getMainLooper());
    AssetManager assets = context.getAssets();
    File target = new File(context.getFilesDir(), storagePath);
    // Copies the whole folder on every call, whereas Vosk's StorageService skips the copy when the
    // stored uuid file matches the asset's.
    new Thread(() -> {
      try {
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0) {
          throw new IOException("Model asset folder not found: " + assetPath);
        }
        copy(assets, assetPath, target);
        Model model = new Model(target.getAbsolutePath());
        main.post(() -> onModel.onComplete(model));
      } catch (IOException error) {
        main.post(() -> onError.onComplete(error));
      }
    }, "vosk-unpack").start();
  }

  private static void copy(AssetManager assets, String path, File target) throws IOException {
    String[] children = assets.list(path);
    if (children != null && children.length > 0) {
      if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create " + target);
      for (String child : children) copy(assets, path + "/" + child, new File(target, child));
      return;
    }
    try (InputStream input = assets.open(path); OutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
    }
  }
}
