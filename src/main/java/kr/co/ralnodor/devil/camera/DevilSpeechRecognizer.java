/*
 * Wraps Android's SpeechRecognizer in a lazily created singleton that asks for RECORD_AUDIO,
 * listens once for Korean speech and hands the top transcript to a callback. listnen requests the
 * permission and, once it is granted, builds the recognition intent, installs a fresh recognizer
 * and starts listening. Results and errors arrive on the listener, which passes on the first match
 * or null. The package name and recognizer context come from the current JevilInstance's activity,
 * not from the activity argument.
 */
package kr.co.ralnodor.devil.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;

public class DevilSpeechRecognizer {

    private static DevilSpeechRecognizer instance;

    /**
     * Created on the first call and shared afterwards; there is no locking.
     */
    public static DevilSpeechRecognizer getInstance() {
        if(instance == null) {
            instance = new DevilSpeechRecognizer();
        }
        return instance;
    }

    SpeechRecognizer speechRecognizer;

    /**
     * stopListening ends the current session, after which results may still reach the listener.
     * The field is cleared so the next listnen builds a new recognizer.
     */
    public void stop() {
        if(speechRecognizer != null) {
            speechRecognizer.stopListening();
            speechRecognizer = null;
        }
    }

    /**
     * The callback receives the transcript, "" when the match list is empty, or null when
     * permission is denied or recognition fails.
     */
    public void listnen(final Activity activity, JSONObject data, final DevilSpeechRecognizerCallback callback) {
        DevilPermission.getInstance().request(activity, new String[]{Manifest.permission.RECORD_AUDIO}, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean success) {
                if(success) {
                    try {
                        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, JevilInstance.getCurrentInstance().getActivity().getPackageName());
                        // The language is fixed to Korean whatever the data argument holds.
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");

                        // A new recognizer replaces any earlier one, which is destroyed first.
                        if (speechRecognizer != null)
                            speechRecognizer.destroy();
                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(JevilInstance.getCurrentInstance().getActivity());
                        speechRecognizer.setRecognitionListener(new RecognitionListener() {
                            @Override
                            public void onReadyForSpeech(Bundle bundle) {

                            }

                            @Override
                            public void onBeginningOfSpeech() {

                            }

                            @Override
                            public void onRmsChanged(float v) {

                            }

                            @Override
                            public void onBufferReceived(byte[] bytes) {

                            }

                            @Override
                            public void onEndOfSpeech() {

                            }

                            @Override
                            public void onError(int error) {
                                // A recognition error yields null, the same value a denied
                                // permission gives, so the caller cannot tell the two apart.
                                Log.e("Devil Error", error + "");
                                callback.onComplete(null);
                            }

                            @Override
                            public void onResults(Bundle bundle) {
                                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                                String resultsStr = "";
                                // The first candidate is the best match, e.g. "hello" of "hello"
                                // and "hallo"; an empty list yields "".
                                if (matches.size() > 0)
                                    resultsStr = matches.get(0);

                                callback.onComplete(resultsStr);
                            }

                            @Override
                            public void onPartialResults(Bundle bundle) {

                            }

                            @Override
                            public void onEvent(int i, Bundle bundle) {

                            }
                        });
                        // One session starts here; the listener fires once results or an error end
                        // it.
                        speechRecognizer.startListening(intent);
                    } catch(Exception e) {
                        // A setup failure goes to the exception handler with the current
                        // instance's data, and the callback is never called in that case.
                        DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), JevilInstance.getCurrentInstance().getData(), e);
                    }
                }
                else {
                    callback.onComplete(null);
                }
            }
        });
    }

    /**
     * Implemented by callers to receive the single outcome of one listnen call.
     */
    public interface DevilSpeechRecognizerCallback {
        void onComplete(String text);
    }
}
