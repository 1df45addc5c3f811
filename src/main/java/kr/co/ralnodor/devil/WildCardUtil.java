package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the devil SDK: sketch/pixel conversion (sketch units scale with the screen
 * width), string checks, tablet detection and on-screen view bounds.
 */
public class WildCardUtil {

    /**
     * The status-bar height in sketch units. WildCardConstructor.updateSketchWidth recomputes it
     * whenever the sketch width changes.
     */
    public static float SKETCH_STATUS_BAR_HEIGHT = 0;

    public static boolean isEmpty(String s) {
        // A string of spaces is not empty.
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

    /**
     * Sketch units to pixels. WildCardConstructor.convertSketchToPixel delegates here.
     */
    public static int convertSketchToPixel(Context context, float sketch) {
        // With a 1080 px wide screen and a sketch width of 360, 10 sketch units give 30 px; the
        // cast truncates toward zero.
        return (int) (sketch * FlexScreen.getInstance().getScreenWidth() / WildCardConstructor.SKETCH_WIDTH);
    }

    public static float convertPixelToSketch(Context context, float px) {
        // Not rounded, so the result can be fractional.
        return px * WildCardConstructor.SKETCH_WIDTH / FlexScreen.getInstance().getScreenWidth();
    }

    /**
     * The screen height in sketch units.
     */
    public static float getSketchHeight() {
        FlexScreen screen = FlexScreen.getInstance();
        // Scaled by the width ratio, so the screen's aspect is kept: 1920 px high and 1080 px wide
        // with sketch width 360 gives 640.
        return (float) screen.getScreenHeight() * WildCardConstructor.SKETCH_WIDTH / screen.getScreenWidth();
    }

    /**
     * Resizes the block in place so that it is as tall as the screen plus sketchHeightMore.
     */
    public static void fitToScreen(JSONObject blockJson, float sketchHeightMore) throws JSONException {
        // The block must have a "frame" object; only its "h" changes.
        blockJson.optJSONObject("frame").put("h", getSketchHeight() + sketchHeightMore);
    }
}
