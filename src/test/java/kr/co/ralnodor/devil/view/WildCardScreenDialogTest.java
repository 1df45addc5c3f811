/*
 * Opens a WildCardScreenDialog over a DevilActivity with the t9 project's s2 screen and checks its
 * layout and action handling. The window width must match the first block's sketch width converted
 * to pixels, and a title row sits above a list of the screen's blocks. The head block is filled
 * from the passed data, and a click in the foot block reaches the action callback, which dismisses
 * the dialog.
 */
package kr.co.ralnodor.devil.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardListView;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WildCardScreenDialogTest {

    @Test
    public void showsTheScreenBlocksAtTheFirstBlockWidthAndPassesActionsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WildCardConstructor.getInstance("t9").initWithLocal(app, "t9");
        DevilActivity activity = Robolectric.buildActivity(DevilActivity.class,
                new Intent(app, DevilActivity.class).putExtra("screen_id", "s1")).setup().get();
        FlexScreen.init(activity);
        List<String> actions = new ArrayList<>();
        // A one-element array lets the lambda reach the dialog that show returns, since a local
        // variable assigned later could not be captured.
        WildCardScreenDialog[] dialog = new WildCardScreenDialog[1];

        dialog[0] = WildCardScreenDialog.show(activity, "Choose", "s2", new JSONObject().put("title", "Pick"),
                (context, meta, action, args, view) -> {
                    actions.add(action + args);
                    dialog[0].dismiss();
                    return true;
                });
        shadowOf(Looper.getMainLooper()).idle();

        // The window width must equal 300 sketch units converted to pixels for this activity, the
        // width the test expects of the first block of s2.
        assertEquals(WildCardConstructor.convertSketchToPixel(activity, 300), dialog[0].getWindow().getAttributes().width);
        // The content frame's first child is the dialog's own layout: child 0 holds the title text
        // and child 1 the block list.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog[0].findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Choose", ((TextView) layout.getChildAt(0)).getText().toString());
        WildCardListView list = (WildCardListView) layout.getChildAt(1);
        ListAdapter rows = list.getAdapter();
        // Two rows, the head block and the foot block.
        assertEquals(2, rows.getCount());
        // Each row wraps the block view as its first child, and that view carries the WildCardMeta
        // under R.id.wcMeta.
        WildCardMeta head = (WildCardMeta) ((ViewGroup) rows.getView(0, null, list)).getChildAt(0).getTag(R.id.wcMeta);
        assertEquals("Pick", head.getTextView("head").getText().toString());
        WildCardMeta foot = (WildCardMeta) ((ViewGroup) rows.getView(1, null, list)).getChildAt(0).getTag(R.id.wcMeta);

        foot.getView("close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The callback received the close action with its argument string appended, and dismissing
        // from inside it closed the dialog.
        assertEquals(List.of("close['d2']"), actions);
        assertFalse(dialog[0].isShowing());
    }
}
