/*
 * Exercises the DevilRecord singleton against Robolectric's MediaRecorder and MediaPlayer shadows.
 * start asks for the three PERMISSIONS and answers through its callback: null with no recorder
 * when any permission is denied, and an empty JSON object once recording. stop answers with the
 * output path under url. ShadowDeviceRecorder makes prepare or stop throw as a device can, to
 * check that the recorder is released and the answer is null. The beep test checks that one player
 * plays the record sound and is released once it ends.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class DevilRecordTest {
    /**
     * The order matters: the denied-result array below is matched to these names index by index,
     * so only RECORD_AUDIO is refused there.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void startRecordsOnlyWithPermissionAndStopGivesTheFileUrl() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DevilRecord record = DevilRecord.getInstance();
        List<JSONObject> answers = new ArrayList<>();

        // denied: the callback gets null and nothing records
        record.start(activity, new JSONObject(), answers::add);
        // The result goes through the shared DevilPermission instance rather than through an
        // activity.
        DevilPermission.getInstance().onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(record.recorder);
        assertEquals("none", record.getStatus());

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        record.start(activity, new JSONObject(), answers::add);
        // Index 1 is the answer to the second start: an empty JSON object once recording begins.
        assertEquals(0, answers.get(1).length());
        assertEquals("recording", record.getStatus());
        ShadowMediaRecorder recorder = shadowOf(record.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        String path = recorder.getOutputPath();
        // The output goes under the app's external Movies directory, in a file whose name starts
        // with temp and ends with .mp4.
        assertTrue(path.startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/temp"));
        assertTrue(path.endsWith(".mp4"));

        // the shadow recorder writes no file, so only the path it was given is checked
        record.stop(activity, answers::add);
        assertEquals(path, answers.get(2).getString("url"));
        assertEquals("none", record.getStatus());
        assertNull(record.recorder);
    }

    /** As a device: prepare fails when the output file can't be made, stop fails when no audio came yet. */
    @Implements(MediaRecorder.class)
    public static class ShadowDeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static switches that choose which call fails; the test clears both first and sets each
         * one just before the start it should break.
         */
        static boolean noFile, noAudio;
        @Implementation protected void prepare() {
            // This shadow's prepare declares no checked exception, so raise lets the IOException
            // out as the device's prepare would throw it.
            if (noFile) ShadowDeviceRecorder.<RuntimeException>raise(new IOException("open failed"));
            super.prepare();
        }
        @Implementation protected void stop() {
            // The shadow stop runs first so the recorder's state still moves on, and then the
            // failure is thrown.
            super.stop();
            if (noAudio) throw new RuntimeException("stop failed");
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> void raise(Throwable t) throws T { throw (T) t; }
    }

    @Test
    @Config(shadows = ShadowDeviceRecorder.class)
    public void stopReleasesTheRecorderAndFailuresGiveNull() {
        ShadowDeviceRecorder.noFile = ShadowDeviceRecorder.noAudio = false;
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        DevilRecord record = DevilRecord.getInstance();
        List<JSONObject> answers = new ArrayList<>();

        record.start(activity, new JSONObject(), answers::add);
        ShadowMediaRecorder recorder = shadowOf(record.recorder);
        record.stop(activity, answers::add);
        // A normal stop leaves the recorder released, not only stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        ShadowDeviceRecorder.noAudio = true; // stopped right after the start
        record.start(activity, new JSONObject(), answers::add);
        recorder = shadowOf(record.recorder);
        record.stop(activity, answers::add);
        // Answers 0 and 1 came from the first start and stop, and answer 2 from this start, so
        // index 3 is the failing stop's null.
        assertNull(answers.get(3));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(record.recorder);

        ShadowDeviceRecorder.noFile = true;
        record.start(activity, new JSONObject(), answers::add);
        // When prepare fails, start answers null, leaves no recorder and keeps the status at none.
        assertNull(answers.get(4));
        assertEquals("none", record.getStatus());
        assertNull(record.recorder);
        record.stop(activity, answers::add);
        // There are still five answers, so stop with no recorder calls back nothing.
        assertEquals(5, answers.size());
    }

    @Test
    public void beepPlaysTheRecordSoundOnceAndReleasesIt() {
        // Every source reports 150 ms, so playback ends within the 200 ms idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player that is made, so the test can check that beep makes exactly one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        DevilRecord.getInstance().beep(RuntimeEnvironment.getApplication());
        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(R.raw.devil_camera_record, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // END means the player was released after it completed, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
