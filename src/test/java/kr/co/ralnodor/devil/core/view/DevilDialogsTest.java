/*
 * Exercises the dialog helpers on a DevilActivity running screen s1 of the local project "t9". It
 * covers alert and confirm templates built from project blocks, where DevilBlockDialog is placed
 * and how its buttons report, date and time pickers set from a "selectedKey", and DevilDrawer's
 * per-activity menus sliding in from each side. The helpers start the activity, idle the main
 * looper and read the block built into the latest dialog through its WildCardMeta tag. Each button
 * click is followed by an idle, so posted dismissals and callbacks run before the assertions.
 */
package kr.co.ralnodor.devil.core.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DevilDialogsTest {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadProject() {
        // Loads the project before each test; the dialogs build their blocks from it.
        WildCardConstructor.getInstance("t9").initWithLocal(app, "t9");
    }

    private DevilActivity start() {
        DevilActivity activity = Robolectric.buildActivity(DevilActivity.class,
                new Intent(app, DevilActivity.class).putExtra("screen_id", "s1")).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The meta of the block built into the latest dialog's content frame. */
    private static WildCardMeta shownBlock() {
        FrameLayout content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        // The content frame's first child is the built block view, and its tag holds that block's
        // meta.
        return (WildCardMeta) content.getChildAt(0).getTag(R.id.wcMeta);
    }

    private static String text(WildCardMeta meta, String node) {
        return meta.getTextView(node).getText().toString();
    }

    @Test
    public void alertAndConfirmTemplatesShowTheMessageAndReportTheButton() throws Exception {
        start();
        List<Boolean> picks = new ArrayList<>();

        // true means the template was shown. Clicking "yes" reports true and dismisses the dialog.
        assertTrue(DevilAlertDialog.showAlertTemplate("Saved", picks::add));
        WildCardMeta alert = shownBlock();
        assertEquals("Saved", text(alert, "msg"));
        assertEquals("OK", text(alert, "yes"));
        alert.getView("yes").performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The confirm template shows the message and both labels, and "no" reports false, so picks
        // becomes [true, false].
        assertTrue(DevilAlertDialog.showConfirmTemplate("Delete?", "Yes", "No", picks::add));
        WildCardMeta confirm = shownBlock();
        assertEquals("Delete? No Yes", text(confirm, "msg") + " " + text(confirm, "no") + " " + text(confirm, "yes"));
        confirm.getView("no").performClick();
        idle();
        assertEquals(List.of(true, false), picks);

        // Jevil.alert shows the project's template in place of the plain dialog.
        Jevil.alert("Hi");
        assertEquals("Hi", text(shownBlock(), "msg"));

        // After the "ct" block's name is changed, showConfirmTemplate returns false and shows
        // nothing, so the latest dialog is still the one before.
        WildCardConstructor.getInstance().getBlock("ct").put("name", "other");
        Dialog last = ShadowDialog.getLatestDialog();
        assertFalse(DevilAlertDialog.showConfirmTemplate("Delete?", "Yes", "No", picks::add));
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void blockDialogShowsTheBlockWhereAskedAndReportsTheButton() throws Exception {
        DevilActivity activity = start();
        List<String> picks = new ArrayList<>();
        // Each case lists the side, title, yes label and no label. A null side gives center
        // gravity, and no slide style is checked for it; a null title or no label hides that view.
        String[][] cases = {{"top", "Title", "Yes", "No"}, {"bottom", "Title", "Yes", "No"}, {null, null, "OK", null}};
        int[] gravities = {Gravity.TOP, Gravity.BOTTOM, Gravity.CENTER};
        int[] slides = {R.style.devil_block_dialog_show_top, R.style.devil_block_dialog_show_bottom};
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            DevilBlockDialog dialog = new DevilBlockDialog(activity, "panel", new JSONObject().put("name", "Lee"),
                    c[1], c[2], c[3], c[0], isYes -> picks.add(c[0] + ":" + isYes));
            dialog.show();
            assertEquals(gravities[i], dialog.getWindow().getAttributes().gravity);
            if (i < 2) assertEquals(slides[i], dialog.getWindow().getAttributes().windowAnimations);
            assertEquals("Lee", text(shownBlock(), "name"));
            TextView title = dialog.findViewById(R.id.title);
            TextView no = dialog.findViewById(R.id.no);
            assertEquals(c[1] == null ? View.GONE : View.VISIBLE, title.getVisibility());
            assertEquals(c[3] == null ? View.GONE : View.VISIBLE, no.getVisibility());
            // The first click is the button under test: "yes" in cases 0 and 2, "no" in case 1.
            // The click on the other button after dismissal adds nothing, since picks ends with
            // one entry per case.
            dialog.findViewById(i == 1 ? R.id.no : R.id.yes).performClick();
            dialog.findViewById(i == 1 ? R.id.yes : R.id.no).performClick();
            assertFalse(dialog.isShowing());
        }
        // A null side appears as "null" through string concatenation.
        assertEquals(List.of("top:true", "bottom:false", "null:true"), picks);
    }

    @Test
    public void dateAndTimePopupsOpenOnTheKeyAndReportThePick() throws Exception {
        start();
        List<String> picks = new ArrayList<>();

        // "20990315" opens the picker on 15 March 2099. DatePicker months start at 0, so March
        // reads as 2. "future" sets the minimum date about one day from now, checked to within a
        // minute.
        DevilDateTimePopup.popupDate(new JSONObject().put("selectedKey", "20990315").put("future", true).put("title", "When"),
                (view, y, m, d) -> picks.add(y + "-" + m + "-" + d));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("2099-2-15", date.getDatePicker().getYear() + "-" + date.getDatePicker().getMonth() + "-"
                + date.getDatePicker().getDayOfMonth());
        long tomorrow = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
        assertTrue(Math.abs(date.getDatePicker().getMinDate() - tomorrow) < 60_000);
        assertEquals("When", shadowOf(date).getTitle().toString());
        date.updateDate(2099, 5, 1);
        // The positive button reports the picker's current date after updateDate, which is
        // 2099-5-1 in DatePicker's 0-based months.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // "0930" opens the picker at 9:30; after updateTime the positive button reports 14:5.
        DevilDateTimePopup.popupTime(new JSONObject().put("selectedKey", "0930"), (view, h, m) -> picks.add(h + ":" + m));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("9:30", shadowOf(time).getHourOfDay() + ":" + shadowOf(time).getMinute());
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of("2099-5-1", "14:5"), picks);
    }

    @Test
    public void drawerLetsGoOfADestroyedScreen() throws Exception {
        ActivityController<DevilActivity> c = Robolectric.buildActivity(DevilActivity.class,
                new Intent(app, DevilActivity.class).putExtra("screen_id", "s1")).setup();
        idle();
        // menuReady keys the menu by the current activity, and destroying that activity removes
        // the key.
        DevilDrawer.menuReady("panel", new JSONObject());
        assertTrue(DevilDrawer.getInstance().menuInstance.containsKey(c.get()));
        c.destroy();
        assertFalse(DevilDrawer.getInstance().menuInstance.containsKey(c.get()));
    }

    /** Runs the menu's slide to its end, as drawing frames would. */
    private static void finishSlide(View menu) {
        // Calls at 0 ms and 1000 ms start the animation and then read it at its end for any slide
        // lasting a second or less, leaving the margins at their final values.
        Animation animation = menu.getAnimation();
        Transformation t = new Transformation();
        animation.getTransformation(0, t);
        animation.getTransformation(1000, t);
    }

    @Test
    public void drawerSlidesInFromEachSideAndBackClosesIt() throws Exception {
        for (String side : new String[]{"left", "right", "top", "bottom"}) {
            // Each side gets a new activity, and FlexScreen is initialized from it to read the
            // screen size.
            DevilActivity activity = start();
            FlexScreen.init(activity);
            int sw = FlexScreen.getInstance().getScreenWidth();
            int sh = FlexScreen.getInstance().getScreenHeight();

            DevilDrawer.menuReady("panel", new JSONObject().put("show", side));
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
            LeftMenuView menu = root.findViewWithTag("panel");
            View content = menu.getContentView();
            assertEquals("Kim", ((WildCardMeta) content.getTag(R.id.wcMeta)).getTextView("name").getText().toString());
            FrameLayout.LayoutParams slot = (FrameLayout.LayoutParams) ((View) content.getParent()).getLayoutParams();
            int w = content.getLayoutParams().width;
            int h = content.getLayoutParams().height;
            boolean horizontal = side.equals("left") || side.equals("right");
            // The closed margin puts the menu just off screen, and the open margin makes it flush
            // with that edge. On the right, with a menu width of 300 and a screen width of 1080,
            // that is 1080 closed and 780 open.
            int[] closedOpen = side.equals("left") ? new int[]{-w, 0} : side.equals("right") ? new int[]{sw, sw - w}
                    : side.equals("top") ? new int[]{-h, 0} : new int[]{sh, sh - h};

            // Margins are read from the content's parent frame slot: leftMargin for left and
            // right, topMargin for top and bottom.
            assertEquals(side, closedOpen[0], horizontal ? slot.leftMargin : slot.topMargin);
            DevilDrawer.menuOpen("panel");
            finishSlide(menu);
            assertTrue(DevilDrawer.getInstance().isOpen());
            assertEquals(side, closedOpen[1], horizontal ? slot.leftMargin : slot.topMargin);

            // With the drawer open, back closes the drawer and the activity does not finish.
            activity.onBackPressed();
            finishSlide(menu);
            assertFalse(DevilDrawer.getInstance().isOpen());
            assertFalse(activity.isFinishing());
            assertEquals(side, closedOpen[0], horizontal ? slot.leftMargin : slot.topMargin);
        }
    }
}
