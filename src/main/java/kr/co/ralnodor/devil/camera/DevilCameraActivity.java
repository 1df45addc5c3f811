/*
 * Runs a camera screen that takes a photo or records a short video with CameraX, or takes one from
 * the gallery, shows it for review, and returns a JSON result string to the calling activity.
 * Options arrive as a JSON string in the "param" extra and fix which modes, buttons and duration
 * limits apply. The ui field plus the uiPicture, uiTaken, uiRecord, uiRecording and uiRecorded
 * methods drive which views show, while bindPreview and bindVideo rebind the camera and update the
 * shared front and video flags. Capture callbacks and gallery results write to the file paths
 * chosen in onCreate, unbind the camera and switch to a review mode. The complete buttons then set
 * the result and finish. Most handlers use cameraProvider, which is only set once the provider
 * future's listener has run.
 */
package kr.co.ralnodor.devil.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.google.common.util.concurrent.ListenableFuture;
import com.naver.android.helloyako.imagecrop.view.ImageCropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;
import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.devil.view.WildCardVideoView;

import org.json.JSONObject;

/**
 * Holds all screen state in plain fields shared by the click handlers, capture callbacks and bind
 * methods, and all of them run on the main thread.
 */
public class DevilCameraActivity extends AppCompatActivity {

    /**
     * Set once, by the listener on cameraProviderFuture, and passed to every bind and unbindAll
     * call afterwards.
     */
    ProcessCameraProvider cameraProvider;
    /**
     * Replaced on each bindVideo call; bindPreview does not touch it, so it may still point at the
     * last video use case while in photo mode.
     */
    VideoCapture videoCapture;
    /**
     * Replaced on each bindPreview call and read by captureImage, the flash button and the
     * orientation listener; bindVideo leaves it as it was.
     */
    ImageCapture imageCapture;
    CameraSelector cameraSelector;
    /**
     * Current lens (true means front), flash and mode flags; the bind methods overwrite front and
     * video each time they run.
     */
    boolean front = true;
    boolean flash = true;
    boolean video = true;
    Camera camera;
    /**
     * The loading dialog while it is showing, and null otherwise; showIndicator and hideIndicator
     * use the null check to keep at most one open.
     */
    Dialog dialog;

    /**
     * Defaults for the start options below; each is replaced only when its key is present in the
     * "param" JSON.
     */
    boolean startVideo = false;
    boolean startFront = true;
    boolean startFlash = false;
    boolean hasPicture = true;
    boolean hasVideo = false;
    boolean hasGallery = true;
    /**
     * Duration limits in seconds; checkVideoDuration compares them against millisecond durations
     * by multiplying by 1000.
     */
    int minSec = 3;
    int maxSec = 10;
    /**
     * Preview height as a multiple of screen width, so 1.0 gives a square area and 1.25 a 4:5 area
     * for the crop view and the recorded view.
     */
    float ratio = 1.0f;

    /**
     * Request codes that onActivityResult uses to tell a picked photo from a picked video.
     */
    public static final int REQUEST_GALLERY_PICTURE = 9253;
    public static final int REQUEST_GALLERY_VIDEO = 9254;

    /**
     * Built once per activity instance, so every retake in the same session overwrites the same
     * three files.
     */
    String targetPreviewPath;
    String targetVideoPath;
    String targetImagePath;

    /**
     * PICTURE leads to TAKEN after a capture, and RECORD leads to RECORDING and then RECORDED;
     * back and cancel return from a review mode to its capture mode.
     */
    enum UI_MODE {
        PICTURE, TAKEN,
        RECORD, RECORDING, RECORDED
    }

    UI_MODE ui = UI_MODE.PICTURE;
    /**
     * True when the media under review came from the gallery and false after a camera capture;
     * complete2 compresses the video again only when it is true.
     */
    boolean galleryImage = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_sdk_camera_activity);
        // All setup sits in one try, so an exception at any step (bad JSON, for example) skips
        // every step after it, including the remaining click listeners.
        try {
            // Paths under the app's own external files directories, each with a millisecond
            // timestamp so separate launches do not share file names.
            targetImagePath = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp" + System.currentTimeMillis() + ".jpg";
            targetPreviewPath = this.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/preview" + System.currentTimeMillis() + ".jpg";
            targetVideoPath = this.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/temp" + System.currentTimeMillis() + ".mp4";

            // 페러미터 파싱
            String param = getIntent().getStringExtra("param");
            // With no "param" extra, all the defaults above stay in force.
            if (param != null) {
                // Malformed JSON throws here and is caught by the outer catch.
                JSONObject json = new JSONObject(param);
                // The has() check matters because optBoolean returns false for a missing key,
                // which would override a default of true such as startFront.
                if (json.has("startVideo")) {
                    startVideo = json.optBoolean("startVideo");
                }
                if (json.has("startFront")) {
                    startFront = json.optBoolean("startFront");
                }
                if (json.has("startFlash")) {
                    startFlash = json.optBoolean("startFlash");
                }
                if (json.has("hasPicture")) {
                    hasPicture = json.optBoolean("hasPicture");
                }
                if (json.has("hasVideo")) {
                    hasVideo = json.optBoolean("hasVideo");
                }
                if (json.has("hasGallery")) {
                    hasGallery = json.optBoolean("hasGallery");
                }
                // For example "minSec": 5 makes any video shorter than 5000 ms fail the duration
                // check.
                if (json.has("minSec")) {
                    minSec = json.optInt("minSec");
                }
                if (json.has("maxSec")) {
                    maxSec = json.optInt("maxSec");
                }
                if (json.has("ratio")) {
                    // optDouble returns a double, narrowed to float for the layout math.
                    ratio = (float) json.optDouble("ratio");
                }
            }

            // 시작옵션
            front = startFront;
            // The working flags start from the option values and then change as the user switches
            // lens, mode or flash.
            flash = startFlash;
            video = startVideo;
            // When only video is allowed, startVideo is forced on so the branch below opens the
            // record screen.
            if (hasPicture == false && hasVideo == true) {
                startVideo = true;
            }

            // Video mode needs both hasVideo and startVideo; if hasPicture and hasVideo are both
            // false, neither branch runs, ui stays PICTURE and the layout keeps its inflated
            // visibility.
            if (hasVideo && startVideo) {
                video = true;
                uiRecord();
            } else if (hasPicture) {
                video = false;
                uiPicture();
            }

            // Sizes the bars above and below the preview once, from the ratio option.
            adjustRatioCapHeight(ratio);

            // Yellow tint marks flash on and grey marks it off; the flash click handler repeats
            // this same rule.
            if (flash) {
                ((ImageView) findViewById(R.id.flash)).setColorFilter(Color.parseColor("#fada52"));
            } else {
                ((ImageView) findViewById(R.id.flash)).setColorFilter(Color.parseColor("#999999"));
            }

            // 카메라
            cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            // Runs on the main thread once the provider is ready, binding the mode chosen above;
            // before then cameraProvider is null for any handler that uses it.
            cameraProviderFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        cameraProvider = cameraProviderFuture.get();
                        if (video) {
                            bindVideo(cameraProvider, front);
                        } else {
                            bindPreview(cameraProvider, front);
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }, ContextCompat.getMainExecutor(this));

            // Only onFling has its own behaviour; onSingleTapUp just returns the default.
            GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return super.onSingleTapUp(e);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // A fling in any direction flips the lens in the current mode, as the front
                    // button does; while recording, when that button is hidden, it does nothing.
                    if (ui != UI_MODE.RECORDING) {
                        if (video) {
                            bindVideo(cameraProvider, !front);
                        } else {
                            bindPreview(cameraProvider, !front);
                        }
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            };
            GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);

            // Returning true consumes every touch, so the detector receives the whole down-move-up
            // sequence it needs to recognise a fling.
            findViewById(R.id.previewView).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            // Binds the opposite lens in the current mode; the bind method stores the new value
            // back into front.
            findViewById(R.id.front).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (video) {
                            bindVideo(cameraProvider, !front);
                        } else {
                            bindPreview(cameraProvider, !front);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Opens the video picker in video mode and the image picker otherwise; the picked item
            // arrives in onActivityResult.
            findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (video) {
                            pickVideoFromGallery();
                        } else {
                            pickFromGallery();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Switches to photo mode, keeping the current lens.
            findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        uiPicture();
                        bindPreview(cameraProvider, front);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Switches to video mode, keeping the current lens.
            findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        bindVideo(cameraProvider, front);
                        uiRecord();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // uiRecord hides this button, so it is only reachable in photo mode.
            findViewById(R.id.flash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        flash = !flash;
                        if (flash) {
                            ((ImageView) findViewById(R.id.flash)).setColorFilter(Color.parseColor("#fada52"));
                        } else {
                            ((ImageView) findViewById(R.id.flash)).setColorFilter(Color.parseColor("#999999"));
                        }
                        // Updates the bound ImageCapture so the next shot uses the new mode;
                        // bindPreview also reads flash when it builds a new one.
                        imageCapture.setFlashMode(flash ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            findViewById(R.id.take).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        captureImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Starts writing to targetVideoPath, then switches to RECORDING, which starts the
            // on-screen timer.
            findViewById(R.id.record_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        captureVideo();
                        uiRecording();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Stopping makes CameraX call onVideoSaved in captureVideo, which checks the duration
            // and moves to the review screen.
            findViewById(R.id.recording).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        stopVideo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Saves the user's crop from the review view over targetImagePath (the capture's own
            // file) as a quality-60 JPEG and returns {"r":true,"image":path}.
            findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bitmap bm = ((ImageCropView) findViewById(R.id.taken)).getCroppedImage();
                        try (FileOutputStream out = new FileOutputStream(targetImagePath)) {
                            bm.compress(Bitmap.CompressFormat.JPEG, 60, out);
                        }
                        JSONObject json = new JSONObject().put("r", true).put("image", targetImagePath);
                        Intent intent = new Intent();
                        intent.putExtra("result", json.toString());
                        // RESULT_COMPLETE is the result code for a completed capture and RESULT_CANCEL the one for
                        // backing out, so the caller tells them apart by code, not by JSON
                        // content.
                        setResult(DevilCamera.RESULT_COMPLETE, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Discards the reviewed photo and goes back to live photo capture with the same lens.
            findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        bindPreview(cameraProvider, front);
                        uiPicture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Finishes the video flow, returning {"r":true,"preview":...,"video":...}.
            findViewById(R.id.complete2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // 갤러리 영상에 대한 재압축
                        if (galleryImage) {
                            showIndicator();
                            // Output goes next to the copy, for example ".../temp123.mp4" becomes
                            // ".../temp123-out.mp4", and that output path is what gets returned.
                            final String outputVideoPath = targetVideoPath.replace(".mp4", "-out.mp4");
                            // Compresses the copy made in onActivityResult at HIGH quality; the
                            // result is returned only from onSuccess.
                            VideoCompressor.start(getApplicationContext(), Uri.parse(targetVideoPath), targetVideoPath, outputVideoPath, new CompressionListener() {
                                @Override
                                public void onStart() {
                                    // showIndicator was already called above, so this call finds
                                    // the dialog open and does nothing.
                                    showIndicator();
                                }

                                @Override
                                public void onSuccess() {
                                    hideIndicator();
                                    try {
                                        JSONObject json = new JSONObject().put("r", true).put("preview", targetPreviewPath).put("video", outputVideoPath);
                                        Intent intent = new Intent();
                                        intent.putExtra("result", json.toString());
                                        setResult(DevilCamera.RESULT_COMPLETE, intent);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(String failureMessage) {
                                    // On failure the screen stays in RECORDED with no result set,
                                    // so the user can try again or cancel.
                                    hideIndicator();
                                }

                                @Override
                                public void onProgress(float percent) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                }

                                @Override
                                public void onCancelled() {

                                }
                            }, VideoQuality.HIGH, false, false);
                        } else {
                            // A video recorded by the camera is returned as it was recorded, with
                            // no further compression.
                            JSONObject json = new JSONObject().put("r", true).put("preview", targetPreviewPath).put("video", targetVideoPath);
                            Intent intent = new Intent();
                            intent.putExtra("result", json.toString());
                            setResult(DevilCamera.RESULT_COMPLETE, intent);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Discards the reviewed video and goes back to the record screen with the same lens.
            findViewById(R.id.cancel2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        bindVideo(cameraProvider, front);
                        uiRecord();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the last orientation listener created by bindPreview so it gets no more sensor
        // events after destroy.
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * Null until the first bindPreview call, then replaced on every later one.
     */
    OrientationEventListener orientationListener;

    /**
     * Binds a Preview and an ImageCapture for photo mode on the requested lens and records that
     * lens in front and photo mode in video.
     */
    void bindPreview(ProcessCameraProvider cameraProvider, boolean front) {
        imageCapture = null;
        video = false;
        this.front = front;
        // Removes whatever was bound before, including a VideoCapture, so only this mode's use
        // cases stay attached.
        cameraProvider.unbindAll();

        Preview preview = new Preview.Builder().build();
        // front true selects the front lens and false the back lens.
        cameraSelector = (new CameraSelector.Builder()).requireLensFacing(!front ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT).build();
        PreviewView previewView = findViewById(R.id.previewView);
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Output is 16:9 and uses the current flash flag; the display rotation is used when the
        // view is attached, else ROTATION_0 until the orientation listener updates it.
        imageCapture = new ImageCapture.Builder()
                .setFlashMode(flash ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF)
                .setTargetRotation(previewView.getDisplay() != null ? previewView.getDisplay().getRotation() : Surface.ROTATION_0)
                .setTargetAspectRatio(AspectRatio.RATIO_16_9).build();
        cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture);

        // The preview is bound in a second call with the same selector, and the Camera from this
        // call is the one kept.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview);

        // A new orientation listener is enabled on every bind, after the previous one is disabled;
        // the last is disabled at destroy. It only sets the target rotation of the current
        // imageCapture, which keeps saved JPEG orientation in line with how the device is held.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation;
                // orientation is how far the device is turned clockwise from its natural position,
                // so for example 100 maps to ROTATION_270; ORIENTATION_UNKNOWN (-1) and angles
                // from 315 up to 44 map to ROTATION_0.
                if (orientation >= 45 && orientation < 135) {
                    rotation = Surface.ROTATION_270;
                } else if (orientation >= 135 && orientation < 225) {
                    rotation = Surface.ROTATION_180;
                } else if (orientation >= 225 && orientation < 315) {
                    rotation = Surface.ROTATION_90;
                } else {
                    rotation = Surface.ROTATION_0;
                }
                // Uses the imageCapture field as it stands at event time, which after bindVideo is
                // still the last photo use case.
                imageCapture.setTargetRotation(rotation);
            }
        };
        orientationListener.enable();
    }

    /**
     * Binds a Preview and a VideoCapture for video mode on the requested lens and records that
     * lens in front and video mode in video.
     */
    void bindVideo(ProcessCameraProvider cameraProvider, boolean front) {
        videoCapture = null;
        video = true;
        this.front = front;
        cameraProvider.unbindAll();

        Preview preview = new Preview.Builder().build();
        cameraSelector = (new CameraSelector.Builder()).requireLensFacing(!front ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT).build();
        PreviewView previewView = findViewById(R.id.previewView);
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        CamcorderProfile.get(CamcorderProfile.QUALITY_480P);

        // Records at 4:3, about 1.5 Mbit/s and at most 480x640.
        videoCapture = new VideoCapture.Builder()
                .setTargetRotation(previewView.getDisplay() != null ? previewView.getDisplay().getRotation() : Surface.ROTATION_0)
                .setCameraSelector(cameraSelector)
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .setBitRate(1500000)
                .setMaxResolution(new Size(480, 640))
                .build();
        cameraProvider.bindToLifecycle(this, cameraSelector, videoCapture);

        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only an OK result is handled; if the user backs out of the picker nothing changes
            // and the camera stays bound.
            if (requestCode == REQUEST_GALLERY_PICTURE && resultCode == Activity.RESULT_OK) {
                Uri pickedImageUri = data.getData();
                // Decodes the full picked image, then passes it through DevilUtil.resizeIfTooBig
                // before any rotation.
                Bitmap captureBitmap = DevilUtil.resizeIfTooBig(MediaStore.Images.Media.getBitmap(getContentResolver(), pickedImageUri));
                try (InputStream inputStream = getContentResolver().openInputStream(pickedImageUri)) {
                    // Reading EXIF from a stream needs API 24 (ExifInterface(InputStream)), so on
                    // older devices the picked image is shown without EXIF rotation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ExifInterface exif = new ExifInterface(inputStream);
                        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // For example ORIENTATION_ROTATE_90 gives 90, and the bitmap is rotated by
                        // that amount.
                        int exifDegree = exifOrientationToDegrees(exifOrientation);
                        captureBitmap = DevilUtil.rotate(captureBitmap, exifDegree);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Stops the live camera while the picked image sits in the crop view.
                cameraProvider.unbindAll();
                galleryImage = true;
                showTaken(captureBitmap);
                return;
            }

            if (requestCode == REQUEST_GALLERY_VIDEO && resultCode == Activity.RESULT_OK) {
                Uri pickedVideoUri = data.getData();
                // An out-of-range video shows an alert from checkVideoDuration and stays on the
                // record screen with the camera still bound.
                if (checkVideoDuration(pickedVideoUri) == false) {
                    uiRecord();
                    return;
                }
                cameraProvider.unbindAll();

                // Copies the picked content into targetVideoPath in 1 KB chunks until read returns
                // -1 at end of stream; complete2 compresses this copy.
                try (InputStream input = getContentResolver().openInputStream(pickedVideoUri);
                     OutputStream output = new FileOutputStream(targetVideoPath)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = input.read(buf)) > 0) {
                        output.write(buf, 0, len);
                    }
                }

                // Grabs a frame from the picked video and saves it as a quality-60 JPEG at
                // targetPreviewPath for the result's "preview" field.
                Bitmap preview = DevilCameraUtil.getPreview(this, pickedVideoUri);
                try (FileOutputStream out = new FileOutputStream(targetPreviewPath)) {
                    preview.compress(Bitmap.CompressFormat.JPEG, 60, out);
                }

                WildCardVideoView recoredView = findViewById(R.id.recoredView);
                recoredView.setPreview(targetPreviewPath);
                // Playback uses the picked URI directly, not the copied file.
                recoredView.setVideoForce(pickedVideoUri.toString());

                // Marks the video as a gallery pick so complete2 compresses it before returning.
                galleryImage = true;
                uiRecorded();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the crop frame to screen width by width times ratio, so for example 1080 wide with
     * ratio 1.25 gives 1080:1350, then shows the bitmap in it.
     */
    public void showTaken(Bitmap takenBitmap) {
        uiTaken();
        ImageCropView takenView = findViewById(R.id.taken);
        takenView.setAspectRatio(FlexScreen.getInstance().getScreenWidth(), (int) (FlexScreen.getInstance().getScreenWidth() * ratio));
        takenView.setImageBitmap(takenBitmap);
    }

    /**
     * Plays the record sound and stops recording; the saved or error callback from captureVideo
     * follows.
     */
    public void stopVideo() throws Exception {
        DevilUtil.playSound(this, R.raw.devil_camera_record);
        videoCapture.stopRecording();
    }

    /**
     * Records to targetVideoPath; the callbacks run on the main executor, so they can update views
     * directly.
     */
    public void captureVideo() throws Exception {
        if (videoCapture == null) {
            return;
        }
        File file = new File(targetVideoPath);
        VideoCapture.OutputFileOptions outputFileOptions = new VideoCapture.OutputFileOptions.Builder(file).build();
        videoCapture.startRecording(outputFileOptions, ContextCompat.getMainExecutor(this), new VideoCapture.OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {
                try {
                    // The duration is checked in milliseconds against minSec and maxSec.
                    int duration = DevilCameraUtil.getDuration(targetVideoPath);
                    // A recording that is too short or too long shows an alert and returns to
                    // RECORD with the camera still bound, ready for another try.
                    if (checkVideoDuration(duration) == false) {
                        uiRecord();
                        return;
                    }

                    // Stops the live camera while the recorded clip is under review.
                    cameraProvider.unbindAll();

                    Bitmap preview = DevilCameraUtil.getPreview(targetVideoPath);
                    try (FileOutputStream out = new FileOutputStream(targetPreviewPath)) {
                        preview.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    }

                    WildCardVideoView recoredView = findViewById(R.id.recoredView);
                    recoredView.setPreview(targetPreviewPath);
                    recoredView.setVideoForce(targetVideoPath);

                    // Camera recordings are returned without a second compression pass.
                    galleryImage = false;
                    uiRecorded();
                    Log.i("DevilCamera", "length = " + file.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause) {
                Log.e("DevilCamera", message);
                showAlert(message);
            }
        });
    }

    /**
     * Updates the caption once a second while ui is RECORDING and stops itself once ui changes, so
     * nothing needs cancelling; for example tickIndex 75 shows "01:15".
     */
    public void tick() {
        if (ui != UI_MODE.RECORDING) {
            return;
        }
        final TextView caption = findViewById(R.id.caption);
        caption.setText(String.format("%02d:%02d", tickIndex / 60, tickIndex % 60));
        // Increments after display, so the caption starts at 00:00 and reads 00:01 about a second
        // later.
        tickIndex++;
        caption.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000);
    }

    /**
     * Seconds shown by the recording timer; uiRecording resets it to 0.
     */
    int tickIndex = 0;

    /**
     * Reads the DURATION column (milliseconds) for the picked video; if the cursor has no row, the
     * check passes.
     */
    public boolean checkVideoDuration(Uri contentUri) throws IOException {
        boolean valid = true;
        String[] proj = {MediaStore.Video.VideoColumns.DURATION};
        Cursor videoCursor = MediaStore.Video.query(getContentResolver(), contentUri, proj);

        if (videoCursor.moveToFirst()) {
            // The column is read as a string and parsed, for example "12500" becomes 12500 ms.
            int duration = Integer.parseInt(videoCursor.getString(0));
            valid = checkVideoDuration(duration);
        }
        videoCursor.close();
        return valid;
    }

    /**
     * Accepts durations from minSec*1000 through maxSec*1000 inclusive; with 3 and 10, 2999 fails
     * as too short, 10000 passes and 10001 fails as too long, each failure showing an alert asking
     * for a longer or shorter video.
     */
    public boolean checkVideoDuration(int duration) {
        if (duration < minSec * 1000) {
            showAlert(String.format("%d초 이상의 동영상을 올려주세요", minSec));
            return false;
        }
        if (duration > maxSec * 1000) {
            showAlert(String.format("%d초 미만의 동영상을 올려주세요", maxSec));
            return false;
        }
        return true;
    }

    /**
     * Plays the shutter sound and saves a JPEG to targetImagePath; the saved callback decodes,
     * orients and shows it.
     */
    public void captureImage() throws Exception {
        DevilUtil.playSound(this, R.raw.devil_camera_shutter);

        final File file = new File(targetImagePath);
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                try {
                    // BitmapFactory ignores EXIF orientation, so the degree is read from the saved
                    // file and applied to the decoded bitmap by hand.
                    ExifInterface exif = new ExifInterface(targetImagePath);
                    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int exifDegree = exifOrientationToDegrees(exifOrientation);
                    Bitmap captureBitmap = DevilUtil.resizeIfTooBig(BitmapFactory.decodeFile(targetImagePath));
                    captureBitmap = DevilUtil.rotate(captureBitmap, exifDegree);

                    // 전면사진은 좌우반전 처리
                    if (front) {
                        // Flips horizontally, based on the front flag at the moment the callback
                        // runs.
                        captureBitmap = DevilUtil.createFlippedBitmap(captureBitmap, true, false);
                    }

                    // Stops the live camera, then shows the photo for cropping.
                    cameraProvider.unbindAll();
                    galleryImage = false;
                    showTaken(captureBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                exception.printStackTrace();
                Log.e("DevilCamera", exception.getLocalizedMessage());
            }
        });
    }

    /**
     * EXIF 방향 값을 회전 각도로 변환
     */
    public int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Created in onCreate; its listener fills in cameraProvider.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens the image picker, limited to JPEG and PNG through EXTRA_MIME_TYPES.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, REQUEST_GALLERY_PICTURE);
    }

    /**
     * Opens the video picker; the duration is checked when the result arrives.
     */
    private void pickVideoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_GALLERY_VIDEO);
    }

    /**
     * Photo mode hides the bars above and below the preview and both review layers; gallery and
     * video use INVISIBLE when unavailable so they keep their place in the layout.
     */
    public void uiPicture() {
        ui = UI_MODE.PICTURE;
        ((TextView) findViewById(R.id.caption)).setText("");
        findViewById(R.id.capTop).setVisibility(View.GONE);
        findViewById(R.id.capBottom).setVisibility(View.GONE);
        findViewById(R.id.recorded_layer).setVisibility(View.GONE);
        findViewById(R.id.taken_layer).setVisibility(View.GONE);
        findViewById(R.id.take).setVisibility(View.VISIBLE);
        findViewById(R.id.record_start).setVisibility(View.GONE);
        findViewById(R.id.recording).setVisibility(View.GONE);
        findViewById(R.id.front).setVisibility(View.VISIBLE);
        findViewById(R.id.flash).setVisibility(View.VISIBLE);
        findViewById(R.id.gallery).setVisibility(hasGallery ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.video).setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.picture).setVisibility(View.GONE);
    }

    /**
     * Only shows the photo review layer over the controls; bindPreview or the back and cancel
     * paths restore the capture screen.
     */
    public void uiTaken() {
        ui = UI_MODE.TAKEN;
        ((TextView) findViewById(R.id.caption)).setText("");
        findViewById(R.id.recorded_layer).setVisibility(View.GONE);
        findViewById(R.id.taken_layer).setVisibility(View.VISIBLE);
    }

    /**
     * Record mode shows the bars that frame the ratio area, hides flash and offers a switch back
     * to photo only when hasPicture is set.
     */
    public void uiRecord() {
        ui = UI_MODE.RECORD;
        ((TextView) findViewById(R.id.caption)).setText("동영상");
        findViewById(R.id.capTop).setVisibility(View.VISIBLE);
        findViewById(R.id.capBottom).setVisibility(View.VISIBLE);
        findViewById(R.id.recorded_layer).setVisibility(View.GONE);
        findViewById(R.id.taken_layer).setVisibility(View.GONE);
        findViewById(R.id.take).setVisibility(View.GONE);
        findViewById(R.id.record_start).setVisibility(View.VISIBLE);
        findViewById(R.id.recording).setVisibility(View.GONE);
        findViewById(R.id.front).setVisibility(View.VISIBLE);
        findViewById(R.id.flash).setVisibility(View.GONE);
        findViewById(R.id.gallery).setVisibility(hasGallery ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.video).setVisibility(View.GONE);
        findViewById(R.id.picture).setVisibility(hasPicture ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * ui is set to RECORDING before tick() is called, because tick returns at once in any other
     * mode; lens, gallery and mode buttons are hidden while recording.
     */
    public void uiRecording() {
        ((TextView) findViewById(R.id.caption)).setText("00:00");
        ui = UI_MODE.RECORDING;
        findViewById(R.id.capTop).setVisibility(View.VISIBLE);
        findViewById(R.id.capBottom).setVisibility(View.VISIBLE);
        findViewById(R.id.recorded_layer).setVisibility(View.GONE);
        findViewById(R.id.taken_layer).setVisibility(View.GONE);
        findViewById(R.id.take).setVisibility(View.GONE);
        findViewById(R.id.record_start).setVisibility(View.GONE);
        findViewById(R.id.recording).setVisibility(View.VISIBLE);
        findViewById(R.id.front).setVisibility(View.GONE);
        findViewById(R.id.flash).setVisibility(View.GONE);
        findViewById(R.id.gallery).setVisibility(View.INVISIBLE);
        findViewById(R.id.video).setVisibility(View.GONE);
        findViewById(R.id.picture).setVisibility(View.INVISIBLE);
        tickIndex = 0;
        tick();
    }

    /**
     * Only shows the video review layer over the controls.
     */
    public void uiRecorded() {
        ui = UI_MODE.RECORDED;
        ((TextView) findViewById(R.id.caption)).setText("");
        findViewById(R.id.recorded_layer).setVisibility(View.VISIBLE);
        findViewById(R.id.taken_layer).setVisibility(View.GONE);
    }

    /**
     * The dialog can only be closed with its OK button, which just dismisses it.
     */
    public void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    /************************************************************************************************
     *
     * 뒤로가기
     *
     ***********************************************************************************************/
    @Override
    public void onBackPressed() {
        // 사진찍고 나서 재촬영/종료
        if (ui == UI_MODE.TAKEN) {
            uiPicture();
            bindPreview(cameraProvider, front);

            // 동영상찍고 나서 재촬영/종료
        } else if (ui == UI_MODE.RECORDED) {
            uiRecord();
            bindVideo(cameraProvider, front);

            // 기본상태
        } else {
            // Cancelling returns an empty JSON object with RESULT_CANCEL.
            Intent intent = new Intent();
            JSONObject res = new JSONObject();
            intent.putExtra("result", res.toString());
            setResult(DevilCamera.RESULT_CANCEL, intent);
            finish();
        }
    }

    /************************************************************************************************
     *
     * 사진 / 자르기 셀렉트 시 프리뷰 크기 조정
     *
     ***********************************************************************************************/
    public void adjustRatioCapHeight(float ratio) {
        int screenHeight = FlexScreen.getInstance().getScreenHeight();
        int previewHeight = (int) (FlexScreen.getInstance().getScreenWidth() * ratio);
        int capHeight = (screenHeight - previewHeight) / 2;
        findViewById(R.id.capTop).getLayoutParams().height = capHeight;
        findViewById(R.id.capBottom).getLayoutParams().height = capHeight;
        findViewById(R.id.recoredView).getLayoutParams().height = previewHeight;
    }

    /************************************************************************************************
     *
     * 작업 중 로딩창
     *
     ***********************************************************************************************/
    public void showIndicator() {
        try {
            if (dialog == null) {
                dialog = new DevilLoadingDialog(this);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the dialog and clears the field so the next showIndicator creates a fresh one.
     */
    public void hideIndicator() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
