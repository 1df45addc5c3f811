/*
 * Walks DevilPermission through requesting CAMERA. A permission not yet held is requested through
 * the activity, and the callback waits for onRequestPermissionsResult with DEVIL_REQUEST. It gets
 * false on a denial or on empty results, true on a grant, and fires once per request. A permission
 * already held calls back true as soon as request is called.
 */
package kr.co.ralnodor.devil.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevilPermissionTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void requestAsksOnceAndReportsTheUsersAnswer() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Boolean> results = new ArrayList<>();
        DevilPermission permission = DevilPermission.getInstance();

        permission.request(activity, CAMERA, results::add);
        // Nothing is reported until a result arrives.
        assertTrue(results.isEmpty());
        // The activity was asked for exactly the CAMERA array.
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A result with another request code (1) is not handled, so false is returned and the
        // pending callback is kept for the denial that follows.
        assertFalse(permission.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED}));
        // Its own code is handled and returns true, delivering false for the denial.
        assertTrue(permission.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, CAMERA,
                new int[]{PackageManager.PERMISSION_DENIED}));
        // the pending callback is cleared, so a repeated result is not delivered twice
        permission.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(false), results);

        // Each new request sets up a callback again, so this grant is reported as true.
        permission.request(activity, CAMERA, results::add);
        permission.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(false, true), results);
        // an interrupted request gives empty results: nothing was granted
        permission.request(activity, CAMERA, results::add);
        permission.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, new String[0], new int[0]);
        assertEquals(List.of(false, true, false), results);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is now held, so the callback runs inside request, with no result step.
        permission.request(activity, CAMERA, results::add);
        assertEquals(List.of(false, true, false, true), results);
    }
}
