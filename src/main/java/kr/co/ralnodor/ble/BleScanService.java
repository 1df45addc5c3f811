/*
 * Runs the filtered background scan as a sticky foreground service. onCreate builds one BleManager
 * for the service's lifetime, each onStartCommand re-posts the foreground notification and calls
 * startScanning with App's current device list, and onDestroy stops that scan. Callers enter
 * through startIfReady, which checks location, then Bluetooth, and starts the service only when a
 * device list exists.
 */
package kr.co.ralnodor.ble;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import kr.co.ralnodor.template.core.App;

public class BleScanService extends Service {

    private String TAG = "SERVICEMASTER.Vendor";

    BleManager bleManager;
    NotificationMaster notificationMaster;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bleManager = new BleManager(this);

        notificationMaster = new NotificationMaster();
    }

    /**
     * startForeground comes before scanning because a service started with startForegroundService
     * must call it promptly; every start request passes App's device list to startScanning again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        // start notification
        startForeground(KeyConstants.HYGERA_MAIN_SERVICE_NOTI_ID, notificationMaster.createForegroundNotification(this));

        // start scanning
        bleManager.startScanning(App.getInstance().getDeviceMacList());

        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bleManager != null) bleManager.stopScanning();
    }

    public static void startIfReady(Context context) {
        // A warning is posted and nothing starts until location and Bluetooth are both on; with an
        // empty device list it returns without any notice.
        if (!BleManager.isLocationOn(context)) {
            NotificationMaster n = new NotificationMaster();
            n.warning(context, "위치 서비스를 켜주세요");
        } else if (!BleManager.isBluetoothOn(context)) {
            NotificationMaster n = new NotificationMaster();
            n.warning(context, "블루투스를 켜주세요");
        } else {
            // TIP: check if there is device list
            if (App.getInstance().getDeviceMacList().size() > 0) {
                // send event
                NotificationMaster n = new NotificationMaster();
                n.cancelWarn(context);
                App.getInstance().sendEvent("Service Start");

                Intent intent = new Intent(context, BleScanService.class);
                // From API 26 on, startForegroundService is used, so the service can start while
                // the app is in the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }
    }
}
