/*
 * Checks, under Robolectric's shadow speech recognizer, that listnen starts a speech-recognition
 * intent in Korean. The test's callback gets the first candidate of the results, or null after an
 * error. It also checks that stop clears the recognizer and that calling stop a second time is
 * harmless. The two listnen calls share one callback list, so each assertion sees everything
 * delivered so far.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class DevilSpeechRecognizerTest {

    @Test
    public void listnenGivesTheBestMatchOrNullOnError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shared JevilInstance activity and the RECORD_AUDIO grant are both set before the
        // first listnen call.
        JevilInstance.getCurrentInstance().setActivity(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DevilSpeechRecognizer recognizer = DevilSpeechRecognizer.getInstance();
        List<String> texts = new ArrayList<>();

        recognizer.listnen(activity, new JSONObject(), texts::add);
        // Idles the main looper before reading the shadow, so any work listnen posted there has
        // already run.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer shadow = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadow.getLastRecognizerIntent().getAction());
        assertEquals("ko-KR", shadow.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        // The candidates are ordered best first, and only the first string reaches the callback.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("안녕하세요", "안녕 하세요")));
        shadow.triggerOnResults(results);
        assertEquals(List.of("안녕하세요"), texts); // the best of the candidates

        recognizer.listnen(activity, new JSONObject(), texts::add);
        shadowOf(Looper.getMainLooper()).idle();
        // An error calls the same callback with null, so the list grows to the earlier text
        // followed by null.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Arrays.asList("안녕하세요", null), texts);

        // speechRecognizer is checked only after the looper idles, so whatever stop posted has
        // run.
        recognizer.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recognizer.speechRecognizer);
        recognizer.stop(); // a second stop does nothing
    }
}
