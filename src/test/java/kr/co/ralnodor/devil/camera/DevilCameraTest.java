/*
 * Tests of DevilCamera's static entry points as a screen calls them: the camera's permission check
 * and result relay, the QR scanner's finish and overlay-block options, saving a view's drawing to
 * MediaStore, and turning gallery paths into files. screen() loads the local project cam7 and
 * opens its screen s1 to act as the caller. dialogMessage reads the text of the latest alert and
 * is also used by DevilCameraActivityTest. Each result handler is a lambda that records what
 * DevilCamera passes back, and the assertions read those lists.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DevilCameraTest {
    /**
     * The order matters: the grant array passed to onRequestPermissionsResult is read against
     * these entries position by position.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A screen of the test project cam7 (src/test/assets/json/cam7.json). */
    static DevilActivity screen() {
        Application app = RuntimeEnvironment.getApplication();
        // The project must be initialised before the DevilActivity is built, because the screen id
        // s1 is looked up in it.
        WildCardConstructor.getInstance("cam7").initWithLocal(app, "cam7");
        DevilActivity activity = Robolectric.buildActivity(DevilActivity.class,
                new Intent(app, DevilActivity.class).putExtra("screen_id", "s1")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null when no dialog has been shown. Otherwise it reads the standard message TextView
     * that an alert dialog lays out.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void cameraAsksPermissionOpensTheCameraAndHandsBackItsResult() throws Exception {
        DevilActivity screen = screen();
        List<Boolean> results = new ArrayList<>();
        List<JSONObject> answers = new ArrayList<>();
        // Records r and the data; the message argument is ignored.
        DevilCamera.DevilCameraCallback callback = (r, m, d) -> {
            results.add(r);
            answers.add(d);
        };
        JSONObject params = new JSONObject().put("hasPicture", true).put("ratio", 1.5);

        // denied: no camera screen, the callback gets r false without data and the alert is shown
        DevilCamera.camera(screen, params, callback);
        // Only CAMERA is denied, and that alone is enough to refuse.
        screen.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, CAMERA, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(results.get(0));
        assertNull(answers.get(0));
        assertEquals("권한을 허용해주세요", dialogMessage());
        // In Robolectric the permission request is itself a started activity. The null that
        // follows shows that no camera screen was started after it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // granted: the camera screen gets the params; its complete and cancel results reach the callback
        shadowOf(screen.getApplication()).grantPermissions(CAMERA);
        DevilCamera.camera(screen, params, callback);
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DevilCameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(params.toString(), started.getStringExtra("param"));
        // The JSON string under "result" is parsed and passed back with r true for
        // RESULT_COMPLETE.
        shadowOf(screen).receiveResult(started, DevilCamera.RESULT_COMPLETE,
                new Intent().putExtra("result", "{\"r\":true,\"image\":\"/x/temp1.jpg\"}"));
        assertEquals("/x/temp1.jpg", answers.get(1).getString("image"));
        assertTrue(results.get(1) && answers.get(1).getBoolean("r"));
        shadowOf(screen).receiveResult(started, Activity.RESULT_CANCELED, null);
        // A cancel gives r false both as the callback's argument and inside its data.
        assertFalse(results.get(2) || answers.get(2).getBoolean("r"));
    }

    /** Hands the scanner view a decoded result the way zxing's decoder thread does. */
    static void decoded(DevilQrCameraActivity scanner, String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // resultCallback is a private handler field of BarcodeView, so it is reached through
        // reflection.
        Field field = BarcodeView.class.getDeclaredField("resultCallback");
        field.setAccessible(true);
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        ((Handler.Callback) field.get(view)).handleMessage(
                Message.obtain(null, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result));
        // Idling runs whatever the scanner posts after handling the scan.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrScanReturnsTheCodeAndTheOverlayBlockCancelsOrSwitchesCamera() throws Exception {
        // the scanner's beep and the per-scan sound play through the shadow player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        DevilActivity screen = screen();
        shadowOf(screen.getApplication()).grantPermissions(CAMERA);
        List<JSONObject> answers = new ArrayList<>();

        // finish: the scanner closes with the code, and the screen's result handler reports it
        DevilCamera.cameraQr(screen, new JSONObject().put("finish", true), (r, m, d) -> answers.add(d));
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DevilQrCameraActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch the started intent, so the scanner is built from it here.
        DevilQrCameraActivity scanner = Robolectric.buildActivity(DevilQrCameraActivity.class, started).setup().get();
        // the layout's torch button reaches switchFlashlight
        scanner.findViewById(R.id.switch_flashlight).performClick();
        decoded(scanner, "HELLO-1");
        assertTrue(scanner.isFinishing());
        // The scanner's own result code and intent are fed back to the calling screen.
        shadowOf(screen).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("{\"code\":\"HELLO-1\",\"r\":true}", answers.get(0).toString());
        // finish left out counts as true in cameraQr, and so in the scanner
        DevilCamera.cameraQr(screen, new JSONObject(), (r, m, d) -> answers.add(d));
        started = shadowOf(screen).getNextStartedActivityForResult().intent;
        scanner = Robolectric.buildActivity(DevilQrCameraActivity.class, started).setup().get();
        decoded(scanner, "HELLO-0");
        assertTrue(scanner.isFinishing());
        shadowOf(screen).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Removing this answer leaves a single entry, so the next scan lands at index 1.
        assertEquals("HELLO-0", answers.remove(1).getString("code"));

        // not finish, with a block: each scan is reported while the scanner stays open
        JSONObject params = new JSONObject().put("finish", false).put("blockName", "qr_overlay");
        DevilCamera.cameraQr(screen, params, (r, m, d) -> answers.add(d));
        started = shadowOf(screen).getNextStartedActivityForResult().intent;
        scanner = Robolectric.buildActivity(DevilQrCameraActivity.class, started).setup().get();
        decoded(scanner, "HELLO-2");
        assertEquals("{\"code\":\"HELLO-2\",\"r\":true}", answers.get(1).toString());
        assertFalse(scanner.isFinishing());
        // the block's front node restarts the scan from the screen with the other camera
        WildCardMeta meta = (WildCardMeta) scanner.mainWc.getTag(R.id.wcMeta);
        meta.getView("front").performClick();
        assertTrue(scanner.isFinishing());
        Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The restart asks for the front camera both in the params and as zxing's camera id 1.
        assertTrue(new JSONObject(again.getStringExtra("param")).getBoolean("startFront"));
        assertEquals(1, again.getIntExtra(Intents.Scan.CAMERA_ID, -1));
        // its cancel node closes it
        scanner = Robolectric.buildActivity(DevilQrCameraActivity.class, again).setup().get();
        meta = (WildCardMeta) scanner.mainWc.getTag(R.id.wcMeta);
        meta.getView("cancel").performClick();
        assertTrue(scanner.isFinishing());
        // Neither the front nor the cancel click reported an answer of its own.
        assertEquals(2, answers.size());
    }

    @Test
    public void viewImageGoesIntoTheAlbumAndGalleryPathsBecomeFiles() throws Exception {
        // MediaRows is registered before any insert, so the written rows and files can be read
        // back through it.
        MediaRows.register();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<JSONObject> answers = new ArrayList<>();

        // the view's drawing is written as a PNG into MediaStore, pending until written
        View view = new View(activity);
        view.setBackgroundColor(Color.RED);
        // Measuring and laying out gives the view a 40x30 size for its drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 40, 30);
        DevilCamera.viewImageToAlbum(activity, view, (r, m, d) -> answers.add(d));
        // This answer is checked at once, with no polling.
        assertTrue(answers.get(0).getBoolean("r"));
        Uri item = MediaRows.values.keySet().iterator().next();
        assertTrue(item.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        ContentValues values = MediaRows.values.get(item);
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/temp", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // IS_PENDING reads false again once the PNG has been written.
        assertFalse(values.getAsBoolean(MediaStore.Images.Media.IS_PENDING));
        Bitmap saved = BitmapFactory.decodeFile(MediaRows.file(item).getPath());
        assertEquals(40, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(20, 15));

        // gallery:// paths are re-encoded as JPEG files, other entries pass unchanged
        File picture = new File(activity.getCacheDir(), "g1.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DevilCamera.changeGalleryImages(activity, new JSONArray().put("gallery://" + picture).put("/data/x.jpg"),
                (r, m, d) -> answers.add(d));
        // Conversion finishes asynchronously, so this polls up to 100 × 20 ms for the second
        // answer.
        for (int i = 0; i < 100 && answers.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONArray list = answers.get(1).getJSONArray("list");
        // Converted pictures land under the app's external Pictures directory with names starting
        // "temp".
        assertTrue(list.getString(0).startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp"));
        assertEquals(16, BitmapFactory.decodeFile(list.getString(0)).getWidth());
        assertEquals("/data/x.jpg", list.getString(1));
        // a path that can't be decoded (null, as on a device) still answers, with a failure
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The handler stores null when r is false, so the assertion below checks for failure.
        DevilCamera.changeGalleryImages(activity, new JSONArray().put("gallery:///no/such.jpg"), (r, m, d) -> answers.add(r ? d : null));
        for (int i = 0; i < 100 && answers.size() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }
}
