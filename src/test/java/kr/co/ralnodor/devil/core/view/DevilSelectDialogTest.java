/*
 * Exercises DevilSelectDialog on a Robolectric activity, building the same two-entry key/value
 * list in every test through show. Given an option object, show uses the JSON-options constructor,
 * whose callback records its index and key into picked; given null, it uses the nine-argument
 * constructor with a no-op callback. It shows the dialog and drains the main looper before
 * returning, so the list rows exist when a test looks them up.
 */
package kr.co.ralnodor.devil.core.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevilSelectDialogTest {

    /**
     * JUnit makes a fresh instance of the class for each test, so each test gets its own activity
     * and starts with an empty picked list.
     */
    AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    List<Object> picked = new ArrayList<>();

    private DevilSelectDialog show(JSONObject param) throws Exception {
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("key", "num").put("value", "기기 번호 입력"))
                .put(new JSONObject().put("key", "qr").put("value", "QR 코드로 입력"));
        // In the nine-argument form, "qr" is the key of the second entry; the third test expects
        // only that row, plus the close button, in the highlight color.
        DevilSelectDialog dialog = param != null ? new DevilSelectDialog(act, list, param, (i, key) -> { picked.add(i); picked.add(key); })
                : new DevilSelectDialog(act, list, "key", "value", "qr", null, "Close", null, (i, key) -> { });
        dialog.show();
        // Without draining the main looper, the ListView would not yet have laid out its rows, and
        // getChildAt would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void tapOnAnItemGivesItsIndexAndKey() throws Exception {
        // As the app's add-device menu calls it: no options.
        DevilSelectDialog dialog = show(new JSONObject());
        ListView list = dialog.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("QR 코드로 입력", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // With an empty option object there is no header title and no close button; only the rows
        // show.
        assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());

        // Clicking row 1 must report index 1 and then key "qr", in that order, and must also
        // dismiss the dialog.
        list.getChildAt(1).performClick();
        assertEquals(List.of(1, "qr"), picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bottomAndTopSheets() throws Exception {
        // "show" picks the window gravity, "title" fills the header, and "yes" becomes the close
        // button's text.
        DevilSelectDialog bottom = show(new JSONObject().put("show", "bottom").put("title", "Device").put("yes", "Close"));
        assertEquals(Gravity.BOTTOM, bottom.getWindow().getAttributes().gravity);
        assertEquals("Device", ((TextView) bottom.findViewById(R.id.title)).getText().toString());
        TextView close = bottom.findViewById(R.id.cancel);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        assertFalse(bottom.isShowing());
        // Leaving through the close button must not reach the item callback.
        assertTrue(picked.isEmpty());

        DevilSelectDialog top = show(new JSONObject().put("show", "top"));
        assertEquals(Gravity.TOP, top.getWindow().getAttributes().gravity);
    }

    @Test
    public void nineArgumentDialogShowsItsTexts() throws Exception {
        DevilSelectDialog dialog = show(null);
        ListView list = dialog.findViewById(R.id.list);
        assertEquals(Color.BLACK, ((TextView) list.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(0xFF5596E0, ((TextView) list.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(0xFF5596E0, ((TextView) dialog.findViewById(R.id.cancel)).getCurrentTextColor());
    }
}
