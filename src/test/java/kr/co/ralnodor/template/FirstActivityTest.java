/*
 * Tests the launcher's permission gate. With coarse location, fine location and Bluetooth already
 * granted, it goes straight to MainActivity without a dialog. Otherwise an explanation dialog
 * asks: NO finishes the launcher without starting anything, while YES requests exactly those
 * permissions and, once they are granted, starts MainActivity and finishes.
 */
package kr.co.ralnodor.template;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    /**
     * The permissions the launcher checks and requests, in request order; the second test compares
     * the requested array to this one.
     */
    static final String[] GATE = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH};

    /** Starts the launcher and lets the 300 ms intro pass. */
    static FirstActivity launch() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return first;
    }

    /**
     * Clicks a button of the most recent dialog, then idles so the click's posted effects run.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertStartedMain(FirstActivity first) {
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void grantedPermissionsGoStraightToMain() {
        // Granted before launch, so the launcher finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GATE);
        FirstActivity first = launch();
        assertStartedMain(first);
        assertTrue("intro closed", first.isFinishing());
        // No dialog was shown at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutPermissionsTheExplanationAsksAndNoFinishes() {
        FirstActivity first = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("위치(location) 권한을 허용해주십시오"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());

        // YES asks the system; granting goes on to MainActivity and closes the intro.
        first = launch();
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        assertArrayEquals(GATE, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GATE);
        // One granted result for each of the three entries in GATE.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        first.onRequestPermissionsResult(asked.requestCode, GATE, granted);
        assertStartedMain(first);
        assertTrue(first.isFinishing());
    }
}
