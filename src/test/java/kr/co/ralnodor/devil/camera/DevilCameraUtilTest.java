/*
 * Checks two camera helpers against Robolectric's media shadows, and checks the grid spacing
 * decoration by laying out a real RecyclerView. The first test registers metadata and one frame
 * with ShadowMediaMetadataRetriever. It then expects the duration back as an int, and the preview
 * path to name a non-empty image file of the frame's width, or null for a uri with no frame. The
 * second test lays out six fixed-height cells in three columns and compares each cell's left,
 * right and top with positions worked out by hand.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class DevilCameraUtilTest {

    @Test
    public void readsDurationAndWritesAPreviewFrame() {
        Context context = RuntimeEnvironment.getApplication();
        String path = "/sdcard/clip.mp4";
        // Metadata is keyed by this exact path string, so getDuration must open the same path for
        // the shadow to answer; the string 4200 comes back as the int 4200.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        assertEquals(4200, DevilCameraUtil.getDuration(path));

        Uri uri = Uri.parse("content://media/external/video/7");
        // This 8 x 6 bitmap is the only frame known for the uri, so a width of 8 in the written
        // file shows that the frame itself was saved.
        ShadowMediaMetadataRetriever.addFrame(context, uri, 200, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        String preview = DevilCameraUtil.getPreviewPath(context, uri);
        assertTrue(new File(preview).length() > 0);
        assertEquals(8, BitmapFactory.decodeFile(preview).getWidth());
        // no frame for that uri: null, not an exception
        assertNull(DevilCameraUtil.getPreviewPath(context, Uri.parse("content://media/external/video/8")));
    }

    @Test
    public void gridDeviderLeavesEqualCellsAndGaps() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new GridLayoutManager(context, 3));
        list.addItemDecoration(new DevilGridDevider(6, 3));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(context);
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(v) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 6; }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 400);

        // The 300-pixel width gives each of the 3 spans 100 pixels, and with 6-pixel gaps the
        // cells are 96 wide (3 x 96 + 2 x 6 = 300), so the middle column runs from 102 to 198; the
        // second row starts at the 50-pixel cell height plus 6, which is 56.
        int[][] expected = {{0, 96, 0}, {102, 198, 0}, {204, 300, 0}, {0, 96, 56}, {102, 198, 56}, {204, 300, 56}};
        for (int i = 0; i < 6; i++) {
            View child = list.getChildAt(i);
            assertArrayEquals("item " + i, expected[i], new int[]{child.getLeft(), child.getRight(), child.getTop()});
        }
    }
}
