/*
 * Reacts to Bluetooth adapter and location-provider broadcasts by starting or stopping
 * BleScanService. Starts go through BleScanService.startIfReady, which re-checks location,
 * Bluetooth and the device list, while stops call stopService directly.
 */
package kr.co.ralnodor.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BleReceiver extends BroadcastReceiver {
    Context context;
    BleScanService service;

    public BleReceiver(){
    }

    /**
     * startService and stopService use this stored context, not the one passed to onReceive.
     */
    public BleReceiver(Context context) {
        this.context = context;
    }

    public void startService() {
        BleScanService.startIfReady(context);
    }

    public void stopService() {
        context.stopService(new Intent(context, BleScanService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // ERROR is the default, so an intent without the state extra matches no case and does
            // nothing.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.i(BleManager.TAG, "STATE_OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.i(BleManager.TAG, "STATE_TURNING_OFF");
                    // The service stops as soon as the adapter begins turning off; STATE_OFF and
                    // STATE_TURNING_ON are only logged.
                    stopService();
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.i(BleManager.TAG, "STATE_ON");
                    startService();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.i(BleManager.TAG, "STATE_TURNING_ON");
                    break;
            }
        }else if(intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            if (BleManager.isLocationOn(context)) {
                startService();
            }else{
                stopService();
            }
        }else{
            Log.i(BleManager.TAG, action);
        }
    }
}
