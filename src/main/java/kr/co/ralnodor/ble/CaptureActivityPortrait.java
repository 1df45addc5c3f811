/*
 * Reuses the barcode library's capture activity unchanged, under its own class name.
 */
package kr.co.ralnodor.ble;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
