package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevilCameraActivityTest.DecodingMedia.class)
public class DevilCameraActivityTest {

    /** Robolectric's getBitmap answers a blank 100x100; this decodes the picked stream as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Opens the camera screen and waits for CameraX. The host has no camera, so the bind in the
     * provider's listener throws "No available camera can be found" out of whichever idle runs it.
     */
    static DevilCameraActivity open(JSONObject params) throws Exception {
        ActivityController<DevilCameraActivity> controller = Robolectric.buildActivity(DevilCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DevilCameraActivity.class)
                        .putExtra("param", params.toString()));
        Runnable[] steps = {controller::create, controller::start, controller::resume, controller::visible,
                () -> shadowOf(Looper.getMainLooper()).idle()};
        for (int i = 0; i < steps.length || (i < 200 && controller.get().cameraProvider == null); i++) {
            try {
                steps[Math.min(i, steps.length - 1)].run();
            } catch (IllegalArgumentException noCamera) {
                assertTrue(noCamera.getMessage().startsWith("No available camera"));
            }
            Thread.sleep(i < steps.length ? 0 : 20);
        }
        assertNotNull(controller.get().cameraProvider);
        return controller.get();
    }

    /** Clicks the gallery button and answers the pick it starts. */
    static void pick(DevilCameraActivity activity, int resultCode, Uri picked) {
        activity.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, resultCode, picked == null ? null : new Intent().setData(picked));
    }

    @Test
    public void galleryPictureIsCroppedAtTheRatioAndGalleryVideoGoesThroughTheCompressor() throws Exception {
        FlexScreen.init(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // 400x400: red left quarter, blue rest
        int[] pixels = new int[400 * 400];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 400 < 100 ? Color.RED : Color.BLUE;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        DevilCameraActivity camera = open(new JSONObject().put("ratio", 1.5));
        // a cancelled pick leaves the camera as it was
        pick(camera, Activity.RESULT_CANCELED, null);
        assertEquals(DevilCameraActivity.UI_MODE.PICTURE, camera.ui);
        pick(camera, Activity.RESULT_OK, Uri.fromFile(picture));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.taken_layer).getVisibility());
        camera.findViewById(R.id.complete).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(DevilCamera.RESULT_COMPLETE, shadowOf(camera).getResultCode());
        JSONObject result = new JSONObject(shadowOf(camera).getResultIntent().getStringExtra("result"));
        assertTrue(result.getBoolean("r"));
        // ratio 1.5 is height over width: the centred 267x400 part, starting inside the red quarter
        Bitmap cropped = BitmapFactory.decodeFile(result.getString("image"));
        assertEquals(267, cropped.getWidth());
        assertEquals(400, cropped.getHeight());
        assertTrue(Color.red(cropped.getPixel(10, 200)) > 200 && Color.blue(cropped.getPixel(200, 200)) > 200);

        // a gallery video of 4 s: copied, previewed, then passed through the compressor on complete
        MediaRows.register();
        Uri video = Uri.parse("content://media/external/video/media/5");
        MediaRows.add(video, MediaStore.Video.VideoColumns.DURATION, "4000");
        Files.write(MediaRows.file(video).toPath(), new byte[]{1, 2, 3, 4});
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), video, 200,
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        camera = open(new JSONObject().put("hasVideo", true).put("startVideo", true).put("minSec", 1));
        pick(camera, Activity.RESULT_OK, video);
        assertEquals(DevilCameraActivity.UI_MODE.RECORDED, camera.ui);
        camera.findViewById(R.id.complete2).performClick();
        for (int i = 0; i < 100 && !camera.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        result = new JSONObject(shadowOf(camera).getResultIntent().getStringExtra("result"));
        assertTrue(result.getString("video").endsWith("-out.mp4"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(result.getString("video")).toPath()));
        assertEquals(8, BitmapFactory.decodeFile(result.getString("preview")).getWidth());
    }
}
