/*
 * Drives the media picker and the galleryList call over rows registered through MediaRows, with
 * Robolectric shadows for permissions, video frames and activity results. The first test seeds two
 * PNGs and a video and checks the list order and each entry's fields. In the picker it then
 * completes below min and above max, and finally reads the selection from the result intent. The
 * second test covers denied storage, a cell rebound before its thumbnail loads, and camera shots
 * that carry no id. Between steps, idle gives work posted to the main looper time to run.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class DevilGalleryActivityTest {

    /** Writes a w x 10 PNG and returns its path. */
    static String png(String name, int w) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the width tells the test images apart: 20 for the older and 30 for the newer,
            // and the width is checked again on the returned file.
            Bitmap.createBitmap(w, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static void idle() throws Exception {
        // Ten rounds of a 10 ms sleep followed by a main-looper drain give work from other threads
        // about 100 ms to post its results and have them run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void galleryListsMediaNewestFirstAndReturnsTheSelectionWithinMinAndMax() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted up front so the picker lists the rows; the second test shows the
        // denied case, where only the camera tile is left.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FlexScreen.init(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        MediaRows.register();
        String older = png("a.png", 20);
        String newer = png("b.png", 30);
        String video = app.getCacheDir() + "/c.mp4";
        // Ids 1, 3 and 2 are split over the image and video tables, so newest-first ordering must
        // merge both tables by id: 3, then 2, then 1.
        MediaRows.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 1, "_data", older, "mime_type", "image/png");
        MediaRows.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 3, "_data", newer, "mime_type", "image/png");
        MediaRows.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", 2, "_data", video, "mime_type", "video/mp4");
        ShadowMediaMetadataRetriever.addFrame(app, Uri.parse(video), 200, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));

        // the list as gallery:// urls, newest id first across images and videos
        List<JSONObject> answers = new ArrayList<>();
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the third callback argument, the data object, is kept, and hasVideo is set so that
        // video rows are asked for.
        DevilCamera.galleryList(any, new JSONObject().put("hasVideo", true), (r, m, d) -> answers.add(d));
        JSONArray list = answers.get(0).getJSONArray("list");
        assertEquals(3, list.length());
        assertEquals("gallery://" + newer, list.getJSONObject(0).getString("image"));
        assertEquals("video", list.getJSONObject(1).getString("type"));
        assertEquals(video, list.getJSONObject(1).getString("video"));
        assertEquals("content://media/external/video/media/2", list.getJSONObject(1).getString("preview"));
        assertEquals("gallery://" + older, list.getJSONObject(2).getString("url"));

        // the picker shows the camera tile then the same rows
        DevilGalleryActivity gallery = Robolectric.buildActivity(DevilGalleryActivity.class, new Intent(app, DevilGalleryActivity.class)
                .putExtra("param", new JSONObject().put("title", "Pick").put("min", 1).put("max", 2).toString())).setup().get();
        idle();
        RecyclerView grid = gallery.findViewById(R.id.list);
        // Four items: the camera tile at position 0, then the three rows in the same newest-first
        // order.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertNull(grid.getChildAt(0).findViewById(R.id.img));
        // Child 2 is the video (camera tile, id 3, id 2, id 1), so its play mark is shown.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.play).getVisibility());
        TextView title = gallery.findViewById(R.id.title);
        View complete = gallery.findViewById(R.id.complete);

        // fewer than min, then more than max: an alert each and no result
        complete.performClick();
        assertEquals("1개 이상 선택해주세요", DevilCameraTest.dialogMessage());
        // Selects children 1 to 3, which are all three media items and one more than max 2.
        for (int i = 1; i <= 3; i++) {
            grid.getChildAt(i).findViewById(R.id.img).performClick();
        }
        assertEquals("3개 선택", title.getText().toString());
        complete.performClick();
        assertEquals("2개 이하를 선택해주세요", DevilCameraTest.dialogMessage());
        assertFalse(gallery.isFinishing());

        // unchecking the older image leaves the newer image and the video: both come back as files
        grid.getChildAt(3).findViewById(R.id.img).performClick();
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.check).getVisibility());
        complete.performClick();
        // The result comes as a JSON string in the result extra, with r true and the kept items
        // under list.
        assertEquals(DevilCamera.RESULT_COMPLETE, shadowOf(gallery).getResultCode());
        JSONObject result = new JSONObject(shadowOf(gallery).getResultIntent().getStringExtra("result"));
        assertTrue(result.getBoolean("r"));
        JSONObject image = result.getJSONArray("list").getJSONObject(0);
        assertEquals(30, BitmapFactory.decodeFile(image.getString("image")).getWidth());
        assertFalse(image.has("url") || image.has("id") || image.has("selected"));
        JSONObject clip = result.getJSONArray("list").getJSONObject(1);
        assertEquals(video, clip.getString("video"));
        // The preview decodes to the 8-pixel-wide frame registered for the video path.
        assertEquals(8, BitmapFactory.decodeFile(clip.getString("preview")).getWidth());

        // back closes without a result
        gallery = Robolectric.buildActivity(DevilGalleryActivity.class).setup().get();
        // Built without the param extra, the picker still comes up, and back ends it with the
        // canceled code.
        gallery.findViewById(R.id.back).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
    }

    @Test
    public void deniedStorageShowsTheCameraTileAndShotsUncheckThemselvesAndRecycledCellsKeepNoOldThumbnail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FlexScreen.init(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        MediaRows.register();
        String video = app.getCacheDir() + "/d.mp4";
        // The video row has no mime_type column, and the image row points at a file that is never
        // written.
        MediaRows.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", 2, "_data", video);
        MediaRows.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 1, "_data", app.getCacheDir() + "/gone.png");
        ShadowMediaMetadataRetriever.addFrame(app, Uri.parse(video), 200, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        DevilGalleryActivity gallery = Robolectric.buildActivity(DevilGalleryActivity.class).setup().get();
        // The denial is delivered straight to the activity with the shared request code, as the
        // system would deliver it after its dialog.
        gallery.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, new String[]{"r"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.list)).getAdapter().getItemCount());

        // Camera and audio are granted as well, because the camera tile is tapped later in this
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        gallery = Robolectric.buildActivity(DevilGalleryActivity.class, new Intent(app, DevilGalleryActivity.class)
                .putExtra("param", "{\"max\":3}")).setup().get();
        idle();
        RecyclerView grid = gallery.findViewById(R.id.list);
        // a cell bound to the video, then to the missing image before the thumbnail came
        RecyclerView.Adapter adapter = grid.getAdapter();
        // A holder made outside the layout can be rebound at will: here to position 1, the video,
        // and then at once to position 2, the missing image.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 1);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 2);
        idle();
        // After idle lets any thumbnail load finish, the cell still shows a drawable with no
        // bitmap, so the video's late thumbnail did not land on the rebound cell.
        assertNull(((BitmapDrawable) ((ImageView) holder.itemView.findViewById(R.id.img)).getDrawable()).getBitmap());

        // two camera shots (no id), then the second unchecked: the first stays selected
        for (String shot : new String[]{"/x/s1.jpg", "/x/s2.jpg"}) {
            // Tapping the camera tile starts an activity for result, and the result fed back
            // carries an image path and no id.
            grid.getChildAt(0).performClick();
            shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, DevilCamera.RESULT_COMPLETE,
                    new Intent().putExtra("result", "{\"r\":true,\"image\":\"" + shot + "\"}"));
            idle();
        }
        // Child 1 is the second shot, so the test expects each new shot to go right after the
        // camera tile.
        grid.getChildAt(1).findViewById(R.id.img).performClick();
        // With no id to tell the shots apart, unchecking the second shot must still leave the
        // first as the single selected entry.
        assertEquals(1, gallery.selected.length());
        assertEquals("/x/s1.jpg", gallery.selected.getJSONObject(0).getString("image"));
    }
}
