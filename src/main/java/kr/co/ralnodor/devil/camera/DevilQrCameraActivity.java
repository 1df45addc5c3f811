/*
 * Runs a zxing QR scanner screen through CaptureManager, which is given every lifecycle call of
 * this activity. A JSON "param" extra picks front or back camera, whether scanning goes on after a
 * hit ("finish" false) and an optional overlay block with cancel and camera-switch buttons. In
 * continuous mode each code, at most once in 3 seconds, goes to DevilCamera's shared callback
 * while the screen stays open. Switching camera closes this screen and starts a new scan with the
 * flag reversed. The torch button flips on each tap, tracked by a flag that only the torch
 * callbacks change.
 */
package kr.co.ralnodor.devil.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class DevilQrCameraActivity extends Activity implements DecoratedBarcodeView.TorchListener, WildCardMeta.WildCardConstructorInstanceCallback {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    private ImageButton switchFlashlightButton;
    private ImageButton setting_btn;
    /**
     * True means the next tap turns the torch on; only onTorchOn and onTorchOff change it.
     */
    private Boolean switchFlashlightButtonCheck;

    View mainWc;

    /**
     * Whether the scan is on the front camera; set from "startFront" and read by backFront to
     * choose the other one.
     */
    boolean front = true;
    /**
     * Time in milliseconds of the last code reported; 0 lets the first scan through.
     */
    long lastCapture = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.devil_qr_activity);
        switchFlashlightButtonCheck = true;

        setting_btn = findViewById(R.id.setting_btn);
        switchFlashlightButton = findViewById(R.id.switch_flashlight);

        // Devices without a flash feature get no torch button.
        if (!hasFlash()) {
            switchFlashlightButton.setVisibility(View.GONE);
        }

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);

        capture = new CaptureManager(this, barcodeScannerView);
        // Scan options come from the launching intent, such as the camera id that backFront sets
        // through IntentIntegrator.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // A single-shot decode is always started; with "finish" false a continuous decode is
        // also set up below.
        capture.decode();

        try {

            String param = getIntent().getStringExtra("param");

            if(param != null) {
                JSONObject request = new JSONObject(param);

                // An absent "startFront" reads as false, so the back camera is assumed.
                if(request.optBoolean("startFront")){
                    front = true;
                }else{
                    front = false;
                }

                // "finish" defaults to true, so continuous scanning happens only when it is false.
                if (!request.optBoolean("finish", true)) {
                    barcodeScannerView.decodeContinuous(new BarcodeCallback() {
                        @Override
                        public void barcodeResult(BarcodeResult result) {
                            try {
                                long now = System.currentTimeMillis();

                                // ignore repeated scans within 3 seconds
                                if (result.getText() != null && now - lastCapture > 3000) {
                                    // For example, with hits at 0, 2000 and 3500 ms, the first is
                                    // reported, the second is dropped (2000 ≤ 3000) and the third
                                    // is reported.
                                    lastCapture = now;

                                    DevilUtil.playSound(getApplicationContext(), R.raw.devil_camera_record);
                                    // Reports through DevilCamera's shared callback and leaves the
                                    // activity open for more scans.
                                    DevilCamera.getInstance().getDevilCameraCallback().onComplete(true, "", new JSONObject()
                                            .put("code", result.getText())
                                            .put("r", true)
                                    );
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void possibleResultPoints(List<ResultPoint> resultPoints) {

                        }
                    });
                }

                // The block is found by name, then by id, built into devil_container and given its
                // rules with empty data; its views named "cancel" and "front" are then wired up.
                if (request.has("blockName")) {
                    String blockName = request.optString("blockName");
                    String id = WildCardConstructor.getInstance().getBlockIdByName(blockName);
                    JSONObject json = WildCardConstructor.getInstance().getBlockJson(id);

                    ViewGroup container = findViewById(R.id.devil_container);
                    mainWc = WildCardConstructor.constructLayer(getApplicationContext(), container, json, this);
                    WildCardConstructor.applyRule(getApplicationContext(), mainWc, new JSONObject());

                    WildCardMeta meta = (WildCardMeta) mainWc.getTag(R.id.wcMeta);

                    meta.getView("cancel").setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancel();
                        }
                    });

                    meta.getView("front").setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backFront();
                        }
                    });
                }
            }

        } catch (Exception e) {
            // An error in the param or the block leaves the scanner running with the settings read
            // so far.
            e.printStackTrace();
        }
    }

    public void cancel(){
        finish();
    }

    /**
     * Closes this screen and starts a new scan with the same request, but with "startFront"
     * reversed.
     */
    public void backFront(){
        finish();

        try {
            String param = getIntent().getStringExtra("param");
            JSONObject request = new JSONObject(param);
            request.put("startFront", !front);

            // The new scan is started from the activity of the current JevilInstance, not from
            // this one, which is finishing.
            IntentIntegrator integrator = new IntentIntegrator(JevilInstance.getCurrentInstance().getActivity());
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(true);
            integrator.setCaptureActivity(DevilQrCameraActivity.class);
            // Switching from back to front sets startFront true and camera id 1; from front to
            // back, false and 0.
            integrator.setCameraId(!front ? 1 : 0);
            integrator.addExtra("param", request.toString());
            integrator.initiateScan();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * CaptureManager needs onResume, onPause, onDestroy and onSaveInstanceState passed on to
     * start, stop and keep the camera and decoder.
     */
    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }


    /**
     * Turns the torch on or off from the flag; the icon and flag change only when the scanner view
     * reports the change.
     */
    public void switchFlashlight(View view) {
        if (switchFlashlightButtonCheck) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }


    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Both torch callbacks set the same icon; only the flag differs, so the next tap does the
     * opposite.
     */
    @Override
    public void onTorchOn() {
        switchFlashlightButton.setImageResource(R.drawable.devil_camera_flash);
        switchFlashlightButtonCheck = false;
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setImageResource(R.drawable.devil_camera_flash);
        switchFlashlightButtonCheck = true;
    }

    /**
     * No custom actions are handled here; returning false for every action.
     */
    @Override
    public boolean onInstanceCustomAction(Context baseContext, WildCardMeta sender, String action, List<String> params, View callerView) {
        return false;
    }
}
