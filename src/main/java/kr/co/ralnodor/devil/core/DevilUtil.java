package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;

import kr.co.ralnodor.devil.camera.DevilCameraUtil;
import kr.co.ralnodor.devil.extra.FlexScreen;

/**
 * Static helpers for full-screen windows, one-shot sounds, and bitmap size, rotation and
 * orientation.
 */
public class DevilUtil {

    /** Longest side a bitmap may keep before resizeIfTooBig scales it down. */
    static final int MAX_BITMAP_SIZE = 1920;

    /**
     * Sticky immersive: a swipe shows the bars only briefly, then they hide again.
     */
    private static final int FULL_SCREEN_UI = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Must be called before setContentView: it also removes the title bar, which can only be
     * requested before the content is set.
     */
    public static void requestFullScreen(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideSystemBars(dialog.getWindow());
    }

    /**
     * Hides the status and navigation bars of the activity again, e.g. after a dialog closed.
     */
    public static void requestFullScreen(Activity activity) {
        hideSystemBars(activity.getWindow());
    }

    private static void hideSystemBars(Window window) {
        // Both the window flag and the system UI flags are set; only the latter hide the
        // navigation bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(FULL_SCREEN_UI);
    }

    /**
     * The status bar height when the window lays out under the status bar (translucent status bar
     * or a full-screen layout), else 0.
     */
    public static int getAndroidAdjustY(Activity activity) {
        Window window = activity.getWindow();
        int flags = window.getAttributes().flags;
        int ui = window.getDecorView().getSystemUiVisibility();
        // Either window flag, or the layout-fullscreen UI flag, puts the content under the status
        // bar.
        boolean underStatusBar = (flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) != 0
                || (ui & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        return underStatusBar ? FlexScreen.getInstance().getStatusBarHeight() : 0;
    }

    /**
     * Plays a raw sound once without blocking; the player is released when it finishes.
     */
    public static void playSound(Context context, int rawResId) {
        MediaPlayer player = MediaPlayer.create(context, rawResId);
        // create answers null when the sound cannot be opened.
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is released only here, once playback has ended.
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Scales down, keeping the aspect ratio, so that neither side is over MAX_BITMAP_SIZE.
     */
    public static Bitmap resizeIfTooBig(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int longest = Math.max(w, h);
        if (longest <= MAX_BITMAP_SIZE) {
            return bitmap;
        }
        // Example: 4000 x 3000 gives scale 0.48 and a 1920 x 1440 result.
        float scale = (float) MAX_BITMAP_SIZE / longest;
        // A new bitmap is returned; the original is left as it is.
        return Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
    }

    /**
     * Rotates clockwise by the given degrees.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Negative degrees rotate counter-clockwise.
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result takes the rotated bounds: 400 x 300 at 90 degrees gives 300 x 400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap createFlippedBitmap(Bitmap bitmap, boolean xFlip, boolean yFlip) {
        Matrix matrix = new Matrix();
        // Scaling by -1 around the centre mirrors in place, so the size stays the same.
        matrix.postScale(xFlip ? -1 : 1, yFlip ? -1 : 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Turns the bitmap upright following the EXIF orientation of the file it was decoded from. A
     * null bitmap, or a file whose EXIF cannot be read, gives the bitmap back unchanged.
     */
    public static Bitmap modifyOrientation(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try {
            // A file without the tag reads as ORIENTATION_NORMAL and falls to the default branch.
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(bitmap, 270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return createFlippedBitmap(bitmap, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return createFlippedBitmap(bitmap, false, true);
            // Transpose is a 90 degree turn then a horizontal mirror; transverse uses 270 degrees.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return createFlippedBitmap(rotate(bitmap, 90), true, false);
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return createFlippedBitmap(rotate(bitmap, 270), true, false);
            default:
                return bitmap;
        }
    }

    /**
     * Turns a "gallery://" path or a content Uri into a plain file path; plain paths come back
     * unchanged.
     */
    public static String uriToPath(Context context, String uriOrPath) {
        // uriOrPath must not be null.
        if (uriOrPath.startsWith("gallery://")) {
            return uriOrPath.substring("gallery://".length());
        }
        if (uriOrPath.startsWith("content://")) {
            // Content Uris are resolved to a file path by DevilCameraUtil.
            return DevilCameraUtil.getRealPathFromURI(context, Uri.parse(uriOrPath));
        }
        return uriOrPath;
    }
}
