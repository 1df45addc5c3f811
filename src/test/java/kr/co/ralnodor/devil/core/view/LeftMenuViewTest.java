/*
 * Checks LeftMenuView's sliding by reading the layout margins of the frame that wraps the panel's
 * content, after each move has settled on simulated looper time. The fixed 360x640dp xxhdpi
 * qualifier gives a known screen, which FlexScreen.init must record before a panel is placed. The
 * same root hosts a 600 px left panel, opened and closed by call and by drag, and then a bottom
 * panel.
 */
package kr.co.ralnodor.devil.core.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;

import kr.co.ralnodor.devil.extra.FlexScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LeftMenuViewTest {

    /**
     * Half a second of looper time is taken to be enough for an open or close move to finish.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void panelsSlideInAndOutByTheirRealMarginsAndBackdropAlpha() throws Exception {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FlexScreen.init(act);
        int screenH = FlexScreen.getInstance().getScreenHeight();
        FrameLayout root = new FrameLayout(act);
        act.setContentView(root);

        LeftMenuView left = new LeftMenuView(act);
        root.addView(left);
        left.setContentView(act, new View(act), 600);
        // The backdrop is the panel's first child; its alpha tracks the open state.
        View backdrop = left.getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((View) left.getContentView().getParent()).getLayoutParams();
        // A 600 px left panel starts fully off screen, so its left margin is minus its width.
        assertEquals(-600, lp.leftMargin);
        left.uiUp();
        settle();
        assertTrue(left.isOpen());
        assertEquals(0, lp.leftMargin);
        // Fully open, the backdrop sits at 0.8 alpha; fully closed, it sits at 0.
        assertEquals(0.8f, backdrop.getAlpha(), 0.001f);
        left.uiDown();
        settle();
        assertEquals(-600, lp.leftMargin);
        assertEquals(0f, backdrop.getAlpha(), 0.001f);

        // Slowly dragged from open to 400 px closed and let go: the nearer end, closed, is taken.
        left.uiUp();
        settle();
        // Moving from x=700 to x=300 drags the open panel 400 px toward closed, which leaves 200
        // px of its 600 px visible. Closed is therefore the nearer end.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 700, 300, 0));
        Thread.sleep(350); // longer than a tap, by the wall clock the panel reads
        left.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, 300, 300, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 300, 300, 0));
        settle();
        assertFalse(left.isOpen());
        assertEquals(-600, lp.leftMargin);

        // A bottom panel 600 px tall with 100 px peeking out moves by its top margin.
        LeftMenuView bottom = new LeftMenuView(act);
        root.addView(bottom);
        bottom.setContentView(act, new View(act), 1080, 600, "bottom", 100);
        FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) ((View) bottom.getContentView().getParent()).getLayoutParams();
        // Closed, only the 100 px peek of the bottom panel is on screen, so its top margin is
        // screenH - 100. Open, its full 600 px height shows, so the margin is screenH - 600.
        assertEquals(screenH - 100, bp.topMargin);
        bottom.uiUp();
        settle();
        assertEquals(screenH - 600, bp.topMargin);
    }
}
