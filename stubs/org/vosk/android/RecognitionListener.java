// Stand-in for Vosk's Android part (org.vosk.android), which no registry serves: the callbacks
// that SpeechService hands recognizer output to, always on the main thread.
package org.vosk.android;

public interface RecognitionListener {
  void onPartialResult(String hypothesis);

  void onResult(String hypothesis);

  void onFinalResult(String hypothesis);

  void onError(Exception exception);

  void onTimeout();
}
