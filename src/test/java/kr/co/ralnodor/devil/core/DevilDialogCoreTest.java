/*
 * Shows a DevilDialogCore for each "show" side and checks that its window's gravity and animation
 * style match that side. The helper also checks that the dialog is showing and that its root view
 * sits inside a FrameLayout.
 */
package kr.co.ralnodor.devil.core;

import static org.junit.Assert.*;

import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.view.DevilDialogCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevilDialogCoreTest {

    private Window show(String show) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // An empty item list and a callback that does nothing, so only the "show" option is
        // tested.
        DevilDialogCore dialog = new DevilDialogCore(activity, new JSONArray(),
                new JSONObject().put("show", show), (index, value) -> { });
        dialog.show();
        assertTrue(dialog.isShowing());
        View root = dialog.findViewById(R.id.root);
        // The root view is placed inside a FrameLayout.
        assertTrue(root.getParent() instanceof FrameLayout);
        return dialog.getWindow();
    }

    @Test
    public void slidesInFromTheSideItIsShownOn() throws Exception {
        Window bottom = show("bottom");
        // "bottom" gives bottom gravity with the bottom slide style, and "top" gives the top pair.
        assertEquals(Gravity.BOTTOM, bottom.getAttributes().gravity);
        assertEquals(R.style.devil_block_dialog_show_bottom, bottom.getAttributes().windowAnimations);

        Window top = show("top");
        assertEquals(Gravity.TOP, top.getAttributes().gravity);
        assertEquals(R.style.devil_block_dialog_show_top, top.getAttributes().windowAnimations);
    }
}
