// Stand-in for Vosk's Android part (org.vosk.android), which no registry serves: reads 16-bit mono
// PCM from the microphone on its own thread and feeds it to the real org.vosk.Recognizer.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

/**
 * Opens the microphone when constructed. startListening runs one reader thread that feeds
 * fifth-second chunks to the recognizer and posts each full or partial result to the main thread.
 * stop clears the flag and waits for that thread, which posts the final result as it exits.
 * shutdown also releases the recorder.
 */
public class SpeechService {
  private final Recognizer recognizer;
  private final AudioRecord recorder;
  private final int bufferSize;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Thread thread;
  private volatile boolean running;

  public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
    this.recognizer = recognizer;
    // A fifth of a second of samples per read.
    bufferSize = Math.round(sampleRate * 0.2f);
    recorder = new AudioRecord(
      MediaRecorder.AudioSource.VOICE_RECOGNITION,
      Math.round(sampleRate),
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      bufferSize * 2
    );
    if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
      recorder.release();
      throw new IOException("Microphone could not be opened; it may be in use.");
    }
  }

  public synchronized boolean startListening(RecognitionListener listener) {
    if (thread != null) return false;
    running = true;
    thread = new Thread(() -> listen(listener), "vosk-speech");
    thread.start();
    return true;
  }

  private void listen(RecognitionListener listener) {
    short[] buffer = new short[bufferSize];
    recorder.startRecording();
    if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
      recorder.stop();
      main.post(() -> listener.onError(new IOException("Microphone recording did not start.")));
      return;
    }
    while (running) {
      int read = recorder.read(buffer, 0, buffer.length);
      if (read < 0) {
        running = false;
        main.post(() -> listener.onError(new IOException("Microphone read failed: " + read)));
      } else if (recognizer.acceptWaveForm(buffer, read)) {
        String result = recognizer.getResult();
        main.post(() -> listener.onResult(result));
      } else {
        String partial = recognizer.getPartialResult();
        main.post(() -> listener.onPartialResult(partial));
      }
    }
    recorder.stop();
    String result = recognizer.getFinalResult();
    main.post(() -> listener.onFinalResult(result));
  }

  /** Ends listening; the listener gets the final result. */
  public synchronized boolean stop() {
    if (thread == null) return false;
    running = false;
    try {
      thread.join();
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    }
    thread = null;
    return true;
  }

  public void shutdown() {
    stop();
    recorder.release();
  }
}
