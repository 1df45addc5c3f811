/*
 * Robolectric tests of DevilCameraActivity that drive its screen through clicks, flings and
 * gallery picks. The activity is opened with its JSON parameters in the "param" extra and used
 * once CameraX has bound a camera, and the tests check the bound use cases, the UI mode, the lens
 * and the result intent. Before each test, addCameras registers two cameras. The static controller
 * set by open is the one the first test destroys, so open must run before controller.destroy().
 * The DecodingMedia shadow makes gallery pictures decode from their real bytes.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.lifecycle.LifecycleCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevilCameraActivityTest.DecodingMedia.class)
public class DevilCameraActivityTest {

    /** Robolectric's getBitmap answers a blank 100x100; this decodes the picked stream as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream is closed once decoding ends; BitmapFactory.decodeStream returns null for
            // data it cannot decode, and that null is passed straight back.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * A back camera "0" and a front camera "1" with what CameraX reads of them: level, orientation and
     * one 320x240 size (within the small screen's preview size) in the HAL formats BLOB (JPEG) and PRIVATE.
     */
    @Before
    public void addCameras() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // One builder is built again for each camera, so each camera gets its own map with the
        // same two sizes.
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(320, 240)).addOutputSize(0x22, new Size(320, 240));
        // LENS_FACING_FRONT is 0 and LENS_FACING_BACK is 1, so the loop adds the front camera
        // first.
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
            shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            // The id is 1 - facing: front (0) becomes camera "1" and back (1) becomes camera "0".
            shadowOf(manager).addCamera(String.valueOf(1 - facing), characteristics);
        }
    }

    /** Opens the camera screen as DevilCamera starts it and waits for CameraX to bind the start mode. */
    static ActivityController<DevilCameraActivity> controller;

    static DevilCameraActivity open(JSONObject params) throws Exception {
        // setup() runs the activity through create, start and resume with the same intent extra
        // that DevilCamera sends.
        controller = Robolectric.buildActivity(DevilCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DevilCameraActivity.class)
                        .putExtra("param", params.toString())).setup();
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper so CameraX's
        // posted callbacks run. If binding never happens it returns the activity anyway, with
        // camera still null.
        for (int i = 0; i < 500 && controller.get().camera == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller.get();
    }

    /** The classes of the use cases bound to the screen's camera. */
    static Object[] bound(DevilCameraActivity activity) {
        // Keeps the order getUseCases gives, and the tests compare that exact order.
        return ((LifecycleCamera) activity.camera).getUseCases().stream().map(Object::getClass).toArray();
    }

    /** Clicks the gallery button and answers the pick it starts. */
    static void pick(DevilCameraActivity activity, int resultCode, Uri picked) {
        activity.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A null Uri sends back no data intent at all, as a cancelled pick does.
        shadowOf(activity).receiveResult(pick, resultCode, picked == null ? null : new Intent().setData(picked));
    }

    /** Drags a finger 300 px to the right in 30 ms across the preview. */
    static void fling(DevilCameraActivity camera) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Event i has down time 0, event time 10·i ms and x = 10 + 100·i at y = 10, so x runs
            // 10, 110, 210, 310 over 0 to 30 ms.
            camera.findViewById(R.id.previewView).dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, actions[i], 10 + 100 * i, 10, 0));
        }
    }

    @Test
    public void aFlingFlipsTheLensInTheCurrentModeButNotWhileRecordingAndOneOrientationListenerLivesWithTheScreen() throws Exception {
        // FlexScreen is set up from a plain activity before the camera screen is opened.
        FlexScreen.init(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist for the screen to register its orientation listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        DevilCameraActivity camera = open(new JSONObject().put("hasVideo", true));
        camera.findViewById(R.id.front).performClick();
        fling(camera);
        // After a lens click and a fling there is still only one listener, so neither of them
        // registers another.
        assertEquals(1, shadowOf(sensors).getListeners().size());

        camera.findViewById(R.id.video).performClick();
        // The lens is read after switching to video, so the next fling is checked against the
        // video mode's own state.
        boolean front = camera.front;
        fling(camera);
        assertEquals(!front, camera.front);
        assertArrayEquals(new Object[]{VideoCapture.class, Preview.class}, bound(camera));
        camera.findViewById(R.id.record_start).performClick();
        // Idling lets the recording start before the fling that is meant to be ignored.
        shadowOf(Looper.getMainLooper()).idle();
        fling(camera);
        assertEquals(DevilCameraActivity.UI_MODE.RECORDING, camera.ui);
        assertEquals(!front, camera.front);
        assertArrayEquals(new Object[]{VideoCapture.class, Preview.class}, bound(camera));

        controller.destroy();
        // Destroying the screen unregisters its listener.
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void withCamerasTheShutterAndRecordReachCameraXAndGalleryPicturesAndVideosAreTakenInstead() throws Exception {
        FlexScreen.init(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // 400x400: red left quarter, blue rest
        int[] pixels = new int[400 * 400];
        // i % 400 is the column, so columns 0 to 99 of every row are red.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 400 < 100 ? Color.RED : Color.BLUE;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // photo mode binds the capture and the preview; the shutter's picture waits for a capture session,
        // which waits for the preview's Surface (Robolectric's SurfaceView has none), so the gallery pick's
        // unbind is what answers it
        DevilCameraActivity camera = open(new JSONObject().put("ratio", 1.5));
        assertArrayEquals(new Object[]{ImageCapture.class, Preview.class}, bound(camera));
        // The shutter's capture never completes here. Only the later pick's unbind answers it,
        // with the "Camera is closed." log.
        camera.findViewById(R.id.take).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a cancelled pick leaves the camera as it was
        pick(camera, Activity.RESULT_CANCELED, null);
        assertEquals(DevilCameraActivity.UI_MODE.PICTURE, camera.ui);
        // A file Uri, decoded through DecodingMedia from the PNG written above.
        pick(camera, Activity.RESULT_OK, Uri.fromFile(picture));
        shadowOf(Looper.getMainLooper()).idle();
        // The first message logged under the tag DevilCamera is the unbound capture's failure.
        assertEquals("Camera is closed.", ShadowLog.getLogsForTag("DevilCamera").get(0).msg);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.taken_layer).getVisibility());
        camera.findViewById(R.id.complete).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(DevilCamera.RESULT_COMPLETE, shadowOf(camera).getResultCode());
        JSONObject result = new JSONObject(shadowOf(camera).getResultIntent().getStringExtra("result"));
        assertTrue(result.getBoolean("r"));
        // ratio 1.5 is height over width: the centred 267x400 part, starting inside the red quarter
        Bitmap cropped = BitmapFactory.decodeFile(result.getString("image"));
        // The width is 400 / 1.5 = 266.7, rounded to 267. Centred, it starts near column 66 of
        // 400, so crop column 10 (source 76) is red and crop column 200 (source 266) is blue.
        assertEquals(267, cropped.getWidth());
        assertEquals(400, cropped.getHeight());
        assertTrue(Color.red(cropped.getPixel(10, 200)) > 200 && Color.blue(cropped.getPixel(200, 200)) > 200);

        // a gallery video of 4 s: copied, previewed, then passed through the compressor on complete
        MediaRows.register();
        Uri video = Uri.parse("content://media/external/video/media/5");
        // The duration column is in milliseconds: 4000 is the 4 s video.
        MediaRows.add(video, MediaStore.Video.VideoColumns.DURATION, "4000");
        Files.write(MediaRows.file(video).toPath(), new byte[]{1, 2, 3, 4});
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), video, 200,
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        // video mode binds the VideoCapture stand-in and the preview; recording answers onError, shown as an alert
        camera = open(new JSONObject().put("hasVideo", true).put("startVideo", true).put("minSec", 1));
        assertArrayEquals(new Object[]{VideoCapture.class, Preview.class}, bound(camera));
        camera.findViewById(R.id.record_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No video encoder: the VideoCapture stand-in records no frames", DevilCameraTest.dialogMessage());
        // The picked video replaces the failed recording and moves the screen to RECORDED.
        pick(camera, Activity.RESULT_OK, video);
        assertEquals(DevilCameraActivity.UI_MODE.RECORDED, camera.ui);
        camera.findViewById(R.id.complete2).performClick();
        // Completing goes through the compressor off the main thread, so this polls up to 100 × 20
        // ms for the screen to finish.
        for (int i = 0; i < 100 && !camera.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        result = new JSONObject(shadowOf(camera).getResultIntent().getStringExtra("result"));
        assertTrue(result.getString("video").endsWith("-out.mp4"));
        // The output file holds the same four bytes that were written to the picked video.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(result.getString("video")).toPath()));
        // The preview is the 8-pixel-wide frame registered for the picked video.
        assertEquals(8, BitmapFactory.decodeFile(result.getString("preview")).getWidth());
    }
}
