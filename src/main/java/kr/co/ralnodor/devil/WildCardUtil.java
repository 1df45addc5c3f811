package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * Static helpers of the devil SDK: string checks, tablet detection and on-screen view bounds.
 */
public class WildCardUtil {

    /**
     * The status-bar height in sketch units. WildCardConstructor.updateSketchWidth recomputes it
     * whenever the sketch width changes.
     */
    public static float SKETCH_STATUS_BAR_HEIGHT = 0;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Tablet-class screens are those whose smallest width is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The view's bounds in screen coordinates.
     */
    public static Rect locateView(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }
}
