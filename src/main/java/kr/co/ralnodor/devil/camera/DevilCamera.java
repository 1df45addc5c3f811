/*
 * Bridges script calls to the device's camera, QR scanner, gallery picker and media store, and
 * hands every outcome to a DevilCameraCallback as (success flag, message, JSON data). Each entry
 * point except changeGalleryImages and viewImageToAlbum first asks DevilPermission for the
 * permissions it needs and, on a denial, reports failure and shows an alert. The gallery, camera
 * and finishing QR flows register a result handler on the host activity before launching a screen
 * with REQUEST_CAMERA, so the reply is caught there and its "result" JSON is parsed. galleryList
 * queries the media store directly instead, and viewImageToAlbum writes a snapshot of a view into
 * the shared pictures collection.
 */
package kr.co.ralnodor.devil.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 카메라 및 갤러리 모듈
 */
public class DevilCamera {

    /**
     * Request code shared by the gallery, camera and finishing QR flows; each handler matches only
     * this code and passes other codes on by returning false.
     */
    public static final int REQUEST_CAMERA = 4123;
    /**
     * Result code the launched screens set when their "result" extra holds JSON; any other result
     * code, the platform's cancel included, is reported to the callback as "Canceled" with {"r":
     * false}.
     */
    public static final int RESULT_COMPLETE = 4921;
    public static final int RESULT_CANCEL = 3923;

    /**
     * r tells success, m carries a message ("" or null on success, a reason on failure) and d
     * carries the JSON payload, which is null on permission denial.
     */
    public interface DevilCameraCallback {
        void onComplete(boolean r, String m, JSONObject d);
    }

    /**
     * Lazily created single holder, used only to keep the callback cameraQr stores when its screen
     * is not meant to finish.
     */
    private static DevilCamera instance;

    public static DevilCamera getInstance() {
        if(instance == null) {
            instance = new DevilCamera();
        }
        return instance;
    }

    /**
     * Set by cameraQr when "finish" is false and read back through getDevilCameraCallback.
     */
    DevilCameraCallback devilCameraCallback;

    public void setDevilCameraCallback(DevilCameraCallback devilCameraCallback) {
        this.devilCameraCallback = devilCameraCallback;
    }

    public DevilCameraCallback getDevilCameraCallback() {
        return devilCameraCallback;
    }

    public static void changeGalleryImages(Context context, JSONArray data, DevilCameraCallback callback) {
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        JSONArray result = new JSONArray();

                        // Output keeps input order, one entry per input entry, so callers can
                        // match results by index.
                        for(int i = 0; i < data.length(); i++) {

                            String url = data.optString(i);

                            if(url.startsWith("gallery://")) {

                                String path = url.replace("gallery://", "");

                                Bitmap bitmap = BitmapFactory.decodeFile(path);

                                bitmap = DevilUtil.modifyOrientation(bitmap, path);

                                // Written to the app's own Pictures directory, named with the
                                // current time in milliseconds.
                                String savePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/temp"+System.currentTimeMillis()+".jpg";

                                // The stream is closed before the path is handed back.
                                try (FileOutputStream fos = new FileOutputStream(savePath)) {
                                    // Quality 60 trades size for fidelity; the file holds the
                                    // oriented copy, not the original.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                                }

                                result.put(savePath);

                            }else {
                                result.put(url);
                            }

                        }

                        // The callback runs on the main thread, so it may touch views.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    callback.onComplete(true, null, new JSONObject().put("list", result));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        // An image that cannot be decoded or written ends the call with a failure.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onComplete(false, e.toString(), null);
                            }
                        });
                    }
                }
            }).start();


        }catch (Exception e) {
            // Only a failure to create or start the thread lands here, and then no callback is
            // made.
            e.printStackTrace();
        }
    }

    /**
     * Flow: permission grant, then result handler registration, then DevilGalleryActivity with
     * params serialized under "param"; the callback fires later from the activity result, not from
     * this call.
     */
    public static void gallery(final DevilActivity activity, final JSONObject params, final DevilCameraCallback callback) {

            String[] permission = new String[2];
            permission[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
            permission[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean r) {

                try {
                    if(r) {

                        // Registered before the screen starts so the result cannot arrive before a
                        // handler exists.
                        activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                            @Override
                            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

                                if(requestCode == REQUEST_CAMERA) {
                                    try{
                                        if(resultCode == RESULT_COMPLETE) {
                                            // The gallery screen is expected to put its whole
                                            // answer as a JSON string under "result"; a missing or
                                            // malformed extra goes to DevilExceptionHandler and
                                            // the callback is not called.
                                            JSONObject jsonObject = new JSONObject(data.getStringExtra("result"));
                                            callback.onComplete(true, "", jsonObject);
                                        }else {
                                            callback.onComplete(false, "Canceled", new JSONObject().put("r", false));
                                        }


                                        // True marks the result as consumed for this request code.
                                        return true;

                                    }catch (Exception e) {
                                        DevilExceptionHandler.handle(e);
                                        return true;
                                    }
                                }

                                return false;
                            }
                        });

                        Intent intent = new Intent(activity, DevilGalleryActivity.class);
                        intent.putExtra("param", params.toString());
                        activity.startActivityForResult(intent, REQUEST_CAMERA);

                    }else {
                        // Reported before the alert, so the caller sees the failure even if the
                        // alert is dismissed.
                        callback.onComplete(false, "Permission is not accquired.", null);
                        Jevil.alert("권한을 허용해주세요");
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Builds the list synchronously inside the permission callback with no screen launched: newest
     * images and, optionally, videos as rows holding url, type, id and a display path, merged and
     * sorted newest first.
     */
    public static void galleryList(final Activity activity, final JSONObject params, final DevilCameraCallback callback) {

        String[] permission = new String[2];
        permission[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
        permission[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean r) {

                try {
                    if (r) {

                        JSONArray result = new JSONArray();

                        List<JSONObject> jsons = new ArrayList<>();

                        // The image column constants are reused for the video query below; both
                        // come from the shared media columns, so the names match.
                        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media._ID};

                        // "hasPicture" also turns on videos unless "hasVideo" is given
                        boolean hasVideo = false;

                        if(params.has("hasPicture")){
                            hasVideo = params.optBoolean("hasPicture");
                        }

                        if(params.has("hasVideo")) {
                            hasVideo = params.optBoolean("hasVideo");
                        }


                        // Ordering by _ID descending puts the most recently added items first, so
                        // the cap below keeps the newest ones.
                        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID+" DESC");

                        int index = 0;

                        while(cursor.moveToNext()) {

                            String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                            imagePath = "gallery://"+imagePath;

                            JSONObject row = new JSONObject().put("url", imagePath);
                            // The MIME value set here is replaced by "image" a few lines later, so
                            // rows end with type "image".
                            if(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE) >= 0) {
                                row.put("type", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
                            }

                            // The id feeds the final sort; it is read as an int.
                            row.put("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));

                            row.put("type", "image");

                            row.put("image", imagePath);

                            jsons.add(row);

                            index++;

                            // index is raised after each add, so the loop stops once it passes
                            // 5000, keeping at most 5001 images; videos get their own count.
                            if(index > 5000)
                                break;

                        }
                        cursor.close();

                        // Video rows are added only when hasPicture or hasVideo resolved to true.
                        if(hasVideo) {

                            // 비디오 가져오기

                            index = 0;

                            // Same projection, now against the video collection, again newest
                            // first.
                            cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media._ID+" DESC");

                            while(cursor.moveToNext()) {
                                String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

                                // The video's own item uri, from which its thumbnail is read.
                                Uri thumbUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID)));


                                JSONObject row = new JSONObject().put("url", "gallery://"+dataPath);
                                if(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE) >= 0) {
                                    row.put("type", cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
                                }

                                row.put("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                                row.put("type", "video");
                                // Callers get the video's item uri as preview and can load a
                                // thumbnail from it.
                                row.put("preview", thumbUri);
                                row.put("video", dataPath);

                                jsons.add(row);

                                index++;

                                if(index > 5000)
                                    break;

                            }
                            cursor.close();


                        }

                        // Images and videos were gathered separately, so this sort interleaves
                        // them into one list by id.
                        Collections.sort(jsons, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject o1, JSONObject o2) {
                                // Descending order: for ids 10 and 7 this returns 7 - 10 = -3, so
                                // the row with id 10 comes first.
                                return o2.optInt("id") - o1.optInt("id");
                            }
                        });

                        for(JSONObject row : jsons) {
                            result.put(row);
                        }



                        // Success payload is {"r": true, "list": [...]}; an empty store yields an
                        // empty list, still with r true.
                        callback.onComplete(true, "", new JSONObject().put("r", true).put("list", result));
                    } else {
                        callback.onComplete(false, "Permission is not acquired.", null);
                        Jevil.alert("권한을 허용해주세요");
                    }
                } catch (JSONException e) {
                    // A JSON failure is only printed, and the callback is not called.
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Asks for camera and storage access, plus audio when "hasVideo" is true, then opens
     * DevilCameraActivity with the params JSON and answers through the REQUEST_CAMERA handler.
     */
    public static void camera(final DevilBaseActivity activity, final JSONObject params, final DevilCameraCallback callback) {

        String[] permission = new String[3];
        permission[0] = Manifest.permission.CAMERA;

        permission[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
        permission[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Recording video needs the microphone, so the permission array is rebuilt with four
        // entries, RECORD_AUDIO second.
        if(params.optBoolean("hasVideo")) {
            permission = new String[4];
            permission[0] = Manifest.permission.CAMERA;
            permission[1] = Manifest.permission.RECORD_AUDIO;
            permission[2] = Manifest.permission.READ_EXTERNAL_STORAGE;
            permission[3] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }


        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean r) {
                if(r) {

                    activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                        @Override
                        public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

                            if(requestCode == REQUEST_CAMERA) {
                                try{

                                    if(resultCode == RESULT_COMPLETE) {
                                        // The capture screen returns its result as a JSON string;
                                        // parse errors are handled without calling the callback.
                                        JSONObject jsonObject = new JSONObject(data.getStringExtra("result"));
                                        callback.onComplete(true, "", jsonObject);
                                    }else {
                                        callback.onComplete(false, "Canceled", new JSONObject().put("r", false));
                                    }
                                    return true;

                                }catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                    return true;
                                }
                            }

                            return false;
                        }
                    });


                    // Launched only after the handler is in place, with params passed on unchanged
                    // as "param".
                    Intent intent = new Intent(activity, DevilCameraActivity.class);
                    intent.putExtra("param", params.toString());
                    activity.startActivityForResult(intent, REQUEST_CAMERA);
                }else {
                    callback.onComplete(false, "Permission is not accquired.", null);
                    Jevil.alert("권한을 허용해주세요");
                }

            }
        });

    }

    /**
     * Starts a ZXing scan in DevilQrCameraActivity; a decoded code reaches the callback as
     * {"code": ..., "r": true}. "finish" (true when absent) picks whether a REQUEST_CAMERA handler
     * is also registered or the callback is stored on the singleton.
     */
    public static void cameraQr(final DevilActivity activity, final JSONObject params, final DevilCameraCallback callback) {

        String[] permission = new String[3];
        permission[0] = Manifest.permission.CAMERA;

        permission[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
        permission[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean r) {

                if(r) {

                    // Absent "finish" means true; only an explicit false changes the path.
                    boolean finish = true;

                    if(params.has("finish")) {
                        finish = params.optBoolean("finish");
                    }

                    if(finish) {
                        activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                            @Override
                            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

                                if(requestCode == REQUEST_CAMERA) {
                                    try{

                                        if(resultCode == RESULT_COMPLETE) {
                                            JSONObject jsonObject = new JSONObject(data.getStringExtra("result"));
                                            callback.onComplete(true, "", jsonObject);
                                        }else {
                                            callback.onComplete(false, "Canceled", new JSONObject().put("r", false));
                                        }
                                        return true;

                                    }catch (Exception e) {
                                        DevilExceptionHandler.handle(e);
                                        return true;
                                    }
                                }

                                return false;
                            }
                        });
                    }else {
                        // Kept on the singleton so code outside this method can report later
                        // results through getDevilCameraCallback.
                        DevilCamera.getInstance().setDevilCameraCallback(callback);
                    }


                    // Handles the scanner's own request code, separate from REQUEST_CAMERA.
                    activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                        @Override
                        public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                            if (requestCode == IntentIntegrator.REQUEST_CODE) {
                                try{
                                    // Yields null when the code does not belong to ZXing; a null
                                    // result or null contents (scan cancelled) makes no callback.
                                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                                    if(result != null) {
                                        String contents = result.getContents();

                                        if(contents != null) {

                                            callback.onComplete(true, "", new JSONObject().put("code", contents).put("r", true));



                                        }

                                    }
                                    // Returns false even after a code was delivered, so the result
                                    // still counts as not consumed.
                                    return false;

                                }catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                    return true;
                                }
                            }

                            return false;
                        }
                    });




                    IntentIntegrator intentIntegrator = new IntentIntegrator(activity);

                    intentIntegrator.setOrientationLocked(true);
                    intentIntegrator.setBeepEnabled(true);
                    intentIntegrator.setCaptureActivity(DevilQrCameraActivity.class);

                    // startFront true selects camera id 1, otherwise id 0.
                    if(params.optBoolean("startFront")) {
                        intentIntegrator.setCameraId(1);
                    }else {
                        intentIntegrator.setCameraId(0);
                    }

                    // The capture screen receives the same params JSON as "param".
                    intentIntegrator.addExtra("param", params.toString());
                    intentIntegrator.initiateScan();
                }else {
                    callback.onComplete(false, "Permission is not accquired.", null);
                    Jevil.alert("권한을 허용해주세요");
                }

            }
        });

    }

    /**
     * 뷰를 이미지로 만들어 앨범에 저장하는 함수
     */
    public static void viewImageToAlbum(Activity activity, final View v, DevilCameraCallback callback) {

        // Captures the view through its drawing cache, saves the bitmap as a PNG in the pictures
        // collection, then reports {"r": true}; any exception is printed and the callback is not
        // called.
        try{
            v.clearFocus();
            v.setPressed(false);

            // The flag and background color are saved so they can be restored after capture.
            boolean willNotCache = v.willNotCacheDrawing();
            v.setWillNotCacheDrawing(false);

            // Reset the drawing cache background color to fully transparent
            // for the duration of this operation
            int color = v.getDrawingCacheBackgroundColor();
            v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

            // A cache built with another background color would be reused, so it is discarded
            // first.
            if (color != Color.TRANSPARENT) {
                v.destroyDrawingCache();
            }


            v.buildDrawingCache();


            // The bitmap is taken from the cache before the cache is destroyed below.
            Bitmap cacheBitmap = Bitmap.createBitmap(v.getDrawingCache());


            v.destroyDrawingCache();
            // Restores the view's earlier caching state so its later drawing is unchanged.
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);


            // saveImage catches its own stream errors, so success is reported once the view was
            // captured.
            saveImage(activity, cacheBitmap);


            callback.onComplete(true, null, new JSONObject().put("r", true));
        }catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * From Android Q on, a pending row is inserted under Pictures/temp, filled through its output
     * stream, then marked not pending; before Q, a PNG is written under external storage in "temp"
     * and its path is registered in the media store.
     */
    private static void saveImage(Activity activity, Bitmap bitmap) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = contentValues();

            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + "temp");
            values.put(MediaStore.Images.Media.IS_PENDING, true);

            // RELATIVE_PATH and IS_PENDING are introduced in API 29.

            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // A null uri from insert skips the write without any signal to the caller.
            if (uri != null) {
                try {
                    saveImageToStream(bitmap, activity.getContentResolver().openOutputStream(uri));
                    // Clearing the pending flag after the write makes the item visible to other
                    // apps only once it is complete.
                    values.put(MediaStore.Images.Media.IS_PENDING, false);
                    activity.getContentResolver().update(uri, values, null, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }


        }else {
            // Directory is created on first use; mkdirs failure is not checked.
            File directory = new File(Environment.getExternalStorageDirectory().toString() + '/' + "temp");

            if (!directory.exists()) {
                directory.mkdirs();
            }

            // Current time in milliseconds names the file, e.g. 5432.png.
            String fileName = System.currentTimeMillis() + ".png";
            File file = new File(directory, fileName);
            try {
                saveImageToStream(bitmap, new FileOutputStream(file));

                ContentValues values = new ContentValues();
                // Pointing DATA at the written file lets the gallery index it.
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared row fields for the Q path: PNG MIME type and timestamps.
     */
    private static ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // DATE_ADDED is in seconds, so 5432 ms gives 5.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // DATE_TAKEN is stored in milliseconds, unlike DATE_ADDED.
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }

        return values;
    }

    /**
     * A null stream, as openOutputStream may give, makes this a no-op; the stream is closed here,
     * so callers must not reuse it.
     */
    private static void saveImageToStream(Bitmap bitmap, OutputStream outputStream) {
        if (outputStream != null) {
            try {
                // Quality 100 is given; PNG is lossless, so it does not change the pixels.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
