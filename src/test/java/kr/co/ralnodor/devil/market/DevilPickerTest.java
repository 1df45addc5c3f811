/*
 * Drives the picker screen of the market4c project in Robolectric. The screen is built and its
 * created script and list are checked. The list is then scrolled by one row height and left to
 * settle, and the test checks that the chosen row reaches the block's data, that the selected text
 * follows it, and that the follow-up script ran.
 */
package kr.co.ralnodor.devil.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DevilPickerTest {

    @Test
    public void pickerBuildsItsListAndSettlesTheScrolledRowIntoData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Prepared before the activity is built, so that setup() can build the picker screen named
        // by the screen_id extra.
        WildCardConstructor.getInstance("market4c").initWithLocal(app, "market4c");
        ActivityController<DevilActivity> controller = Robolectric.buildActivity(DevilActivity.class,
                new Intent(app, DevilActivity.class).putExtra("screen_id", "picker"));
        // the app's first activity sizes the screen before any devil block is built
        FlexScreen.init(controller.get());
        DevilActivity activity = controller.setup().get();
        // Advances the main looper by 100 ms so work posted during setup has run before anything
        // is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // the created script ran on the block's data
        assertEquals(3, activity.data.getInt("created"));
        WildCardMeta meta = (WildCardMeta) activity.mainWc.getTag(R.id.wcMeta);
        // The picker_list view is a FrameLayout whose first child is the RecyclerView holding the
        // rows.
        RecyclerView list = (RecyclerView) ((FrameLayout) meta.getView("picker_list")).getChildAt(0);
        assertEquals(3, list.getAdapter().getItemCount());
        // A child count above zero shows the rows were laid out, not only counted by the adapter.
        assertTrue(list.getChildCount() > 0);
        // Before any scroll the first row is selected, so the selected text shows that row.
        assertEquals("one", meta.getTextView("picker_selected_text").getText().toString());

        // the user flings one row down; when the list settles, row 1 is written to data[select5]
        list.smoothScrollBy(0, list.getChildAt(0).getHeight());
        // Two seconds of looper time cover the smooth scroll and its settling. The settled row is
        // the second one, so the selected text becomes two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, activity.data.get("picked"));
        assertEquals("two", meta.getTextView("picker_selected_text").getText().toString());
        // and the select6 script ran on that data
        assertEquals(2, activity.data.get("settled"));
    }
}
