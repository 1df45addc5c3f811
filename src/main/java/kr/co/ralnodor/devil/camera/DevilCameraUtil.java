/*
 * Reads video metadata and frames through MediaMetadataRetriever and resolves content uris to file
 * paths. Every method that opens a retriever passes it to release in a finally block, which also
 * absorbs the IOException newer platforms declare. getPreviewPath builds on getPreview, turning
 * the frame into a JPEG file.
 */
package kr.co.ralnodor.devil.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;

import java.io.FileOutputStream;

public class DevilCameraUtil {


    public interface Callback {
        void onFinish();
    }

    public static void resizeAndMerge(Context context, String[] paths, Size resultSize, Callback callback) {

    }

    /**
     * Returns the video length in milliseconds, e.g. metadata "12500" gives 12500; a missing or
     * unreadable source throws to the caller.
     */
    public static int getDuration(String videoPath) {

        String time;
        int millSecond;
        int width;
        int height;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource( videoPath );

            time = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION);

            // A null duration makes parseLong throw NumberFormatException.
            millSecond = (int) Long.parseLong(time);

            // Width and height are read but not returned; missing values make valueOf throw, and the
            // retriever is released all the same.
            width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            release(retriever);
        }

        return millSecond;

    }

    /**
     * Reads the DATA column of the first row; the cursor is closed even when the query or read
     * throws.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };

            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // An empty result leaves the cursor with no row, so the read below throws.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Saves a frame near the start of the video as a JPEG and returns its path, or null when any
     * step fails, including no frame.
     */
    public static String getPreviewPath(Context context, Uri videoUri) {

        try{
            Bitmap bitmap = getPreview(context, videoUri);

            // Written under the app's own Movies directory, named by current milliseconds.
            String path = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)+"/preview"+System.currentTimeMillis()+".jpg";

            try (FileOutputStream fos = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            }

            return path;

        }catch (Exception e) {
            e.printStackTrace();
        }


        return null;


    }


    /**
     * getFrameAtTime takes microseconds, so 200 means 0.2 ms into the video; failures are printed
     * and give null.
     */
    public static Bitmap getPreview(Context context, Uri videoUri) {
        Bitmap bitmap = null;

        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, videoUri);
            bitmap = mediaMetadataRetriever.getFrameAtTime(200);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) release(mediaMetadataRetriever);
        }

        return bitmap;
    }
    /**
     * Same as above, with the source given as a path string instead of a content uri.
     */
    public static Bitmap getPreview(String videoUri) {
        Bitmap bitmap = null;

        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoUri);
            bitmap = mediaMetadataRetriever.getFrameAtTime(200);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null) release(mediaMetadataRetriever);
        }

        return bitmap;
    }


    // MediaMetadataRetriever.release() declares IOException from API 29 on.
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}
