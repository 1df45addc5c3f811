/*
 * Checks the conversions between sketch units and pixels on a 360 dp xxhdpi screen, which is 1080
 * px wide. updateSketchWidth takes the design width from a block's frame. The finally block
 * restores 360, so other tests see the default width.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.*;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SketchConversionTest {

    @Test
    public void sketchAndPixelsRoundTripOnA1080PixelScreen() throws Exception {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FlexScreen.init(act);
        FlexScreen screen = FlexScreen.getInstance();
        try {
            // With a 360 design width one unit is 1080 / 360 = 3 px, so 180 units are 540 px, and
            // 540 px convert back to 180.
            WildCardConstructor.updateSketchWidth(act, new JSONObject("{\"frame\":{\"w\":360}}"));
            assertEquals(540, WildCardConstructor.convertSketchToPixel(act, 180));
            assertEquals(180f, WildCardConstructor.convertPixcelToSketch(act, 540), 0.001f);
            assertEquals(180f, WildCardUtil.convertPixelToSketch(act, 540), 0.001f);
            // The status bar and screen heights in sketch units are the FlexScreen pixel heights
            // divided by the same factor of 3.
            assertEquals(screen.getStatusBarHeight() / 3f, WildCardUtil.SKETCH_STATUS_BAR_HEIGHT, 0.001f);
            assertEquals(screen.getScreenHeight() / 3f, WildCardUtil.getSketchHeight(), 0.001f);

            // A wider design makes its own width span the screen.
            WildCardConstructor.updateSketchWidth(act, new JSONObject("{\"frame\":{\"w\":375}}"));
            // With a 375 width the factor is 1080 / 375 = 2.88, so 375 units fill the full 1080
            // px.
            assertEquals(1080, WildCardUtil.convertSketchToPixel(act, 375));
            assertEquals(375f, WildCardConstructor.convertPixcelToSketch(act, 1080), 0.001f);
        } finally {
            WildCardConstructor.updateSketchWidth(act, new JSONObject("{\"frame\":{\"w\":360}}"));
        }
    }
}
