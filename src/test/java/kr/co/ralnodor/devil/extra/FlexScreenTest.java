/*
 * Checks FlexScreen's measurements on a fixed 360x640dp xxhdpi screen, where 360dp at 3x density
 * gives the 1080 px width asserted. The singleton has to be initialised with an activity before
 * getInstance is read.
 */
package kr.co.ralnodor.devil.extra;

import static org.junit.Assert.*;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FlexScreenTest {

    @Test
    public void measuresTheScreenWithTheStatusBar() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FlexScreen.init(activity);
        FlexScreen screen = FlexScreen.getInstance();

        int statusBar = screen.getStatusBarHeight();
        // The status bar height has to equal the platform's own status_bar_height dimension, in
        // pixels.
        assertEquals(activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android")), statusBar);
        assertTrue(statusBar > 0);
        assertEquals(1080, screen.getScreenWidth());
        // from SDK 29 on the status bar is added to the reported height
        assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight() + statusBar, screen.getScreenHeight());
    }
}
