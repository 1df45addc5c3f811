/*
 * Records microphone audio into an MPEG-4 file in the app's external movies folder, using one
 * shared instance. start asks for audio and storage permissions, then builds and starts a
 * MediaRecorder. It reports an empty JSON object on success, or null when permission is refused or
 * prepare fails. stop halts and releases that recorder and reports the file path under "url", or
 * null when nothing was captured. The recorder field links the two calls, and status reads
 * "recording" between them and "none" otherwise.
 */
package kr.co.ralnodor.devil.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.IOException;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;

public class DevilRecord {

    public interface DevilRecordCallback {
        void onComplete(JSONObject json);
    }

    /**
     * Created lazily on first use and then shared by every caller of getInstance.
     */
    private static DevilRecord instance;
    private String status = "none";
    /**
     * Non-null only between a successful start and the next stop. While it is null, stop does
     * nothing and never calls its callback.
     */
    MediaRecorder recorder;
    private String targetPath;


    public static DevilRecord getInstance() {
        if(instance == null) {
            instance = new DevilRecord();
        }
        return instance;
    }

    public String getStatus() {
        return status;
    }


    /**
     * A failure to play the sound is printed and swallowed, so it never reaches the caller.
     */
    public void beep(Context context) {
        try {
            DevilUtil.playSound(context, R.raw.devil_camera_record);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start(Activity activity, JSONObject param, final DevilRecordCallback callback) {
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        DevilPermission.getInstance().request(activity, permissions, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {
                // The recorder is only built after the permission request reports true. A false
                // result goes straight to a null callback.
                if (result) {

                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    // MediaRecorder needs the audio source and then the output format before the
                    // output file and encoder are set, so this order must be kept.
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                    // The millisecond clock gives each recording its own name, in the form "temp",
                    // then the millisecond value, then ".mp4".
                    targetPath = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/temp" + System.currentTimeMillis() +".mp4";
                    recorder.setOutputFile(targetPath);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                    try {
                        recorder.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The recorder is released and cleared, so a later stop sees null and does
                        // nothing.
                        recorder.release();
                        recorder = null;
                        callback.onComplete(null);
                        return;
                    }

                    recorder.start();
                    status = "recording";
                    // An empty object means recording has begun. The file path is only handed out
                    // by stop.
                    callback.onComplete(new JSONObject());
                }else
                    callback.onComplete(null);
            }
        });
    }

    public void stop(Context context, final DevilRecordCallback callback) {

        if (recorder != null) {
            String url = targetPath;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stopped before any audio came: the file holds nothing
                url = null;
            }
            recorder.release();
            recorder = null;

            status = "none";
            try {
                // JSONObject.put declares a checked JSONException, which is why this call sits in
                // a try block.
                callback.onComplete(url == null ? null : new JSONObject().put("url", url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
