/*
 * Checks that CaptureActivityPortrait starts under Robolectric without finishing and inflates the
 * ZXing DecoratedBarcodeView under the library's scanner id. It also checks that the activity is
 * declared portrait, reading the orientation from the package manager's ActivityInfo rather than
 * from the running activity.
 */
package kr.co.ralnodor.ble;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityPortraitTest {

    @Test
    public void startsTheScannerInPortrait() throws Exception {
        CaptureActivityPortrait activity = Robolectric.buildActivity(CaptureActivityPortrait.class).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
        assertTrue(activity.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
    }
}
