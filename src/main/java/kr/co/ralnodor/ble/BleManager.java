/*
 * Scans for Bluetooth LE advertisements and forwards selected ones through App, in two modes.
 * listen runs an unfiltered one-shot scan on a background task. It reports the first advertisement
 * whose embedded id matches the requested id, or nulls after two minutes. startScanning builds
 * address filters from a JSON list and starts leScanCallback, which first tries the V2 record
 * layout (marker bytes at offsets 5 and 6) and otherwise the older layout for addresses in
 * macList; stopScanning clears btScanning and stops that same callback. Both layouts send at most
 * once per address per time window, tracked in lastNormalSent and lastAbNormalSent, maps that the
 * old and V2 senders share.
 */
package kr.co.ralnodor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.template.core.App;

import org.json.JSONObject;

public class BleManager {
    static final String TAG = "BleManager";

    /**
     * Called once per listen: with the requested id and the matching device's string form on a
     * match, or with two nulls once the two-minute limit has passed.
     */
    public interface ListenCallback {
        void onListen(String deviceId, String mac);
    }

    Context context;
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    BluetoothLeScanner btScanner;

    /**
     * Gate read by leScanCallback: set true before the scan starts and false before stopScan runs
     * on the background task, so results already queued after stopScanning are ignored.
     */
    Boolean btScanning = false;

    List<BluetoothDevice> devicesDiscovered = new ArrayList<>();
    /**
     * Colon-separated addresses that leScanCallback accepts for older-layout records;
     * startScanning appends to it and only init replaces it with an empty list, so entries from
     * earlier calls stay.
     */
    private List<String> macList;

    // 지난 전송 시간
    Map<String, Long> lastNormalSent = new HashMap<>();
    /**
     * Keyed by the address with colons removed, holding the last send time in ms; both abnormal
     * senders, old and V2, share this map, as both normal senders share lastNormalSent.
     */
    Map<String, Long> lastAbNormalSent = new HashMap<>();

    public BleManager(Context context) {
        this.context = context;
        init();
    }

    protected void init() {
        try {
            if (btManager == null) {
                btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                btAdapter = btManager.getAdapter();
            }

            macList = new ArrayList<>();

            // The scanner is taken only if the adapter is enabled at this moment, so with
            // Bluetooth off here btScanner stays null and every later scan request skips its work.
            if (btAdapter == null || btAdapter.isEnabled()) {
                btScanner = btAdapter.getBluetoothLeScanner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scan runs without filters or settings, so every advertisement nearby reaches this
     * callback; each call creates its own callback instance holding its own copy of
     * listenCallback.
     */
    public void listen(String deviceId, ListenCallback listenCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null) {
                    /// 현재 시각
                    long start = System.currentTimeMillis();
                    btScanner.startScan(new ScanCallback() {
                        // Kept in a field so it can be set to null after the first report; results
                        // delivered after stopScan then fail the null check, so nothing is
                        // reported twice.
                        ListenCallback callback = listenCallback;

                        @Override
                        public void onScanResult(int callbackType, ScanResult scanResult) {
                            String device = scanResult.getDevice().toString();
                            byte[] scanRecord = scanResult.getScanRecord().getBytes();

                            // An advertisement not in the V2 layout gives null here and only
                            // counts toward the timeout check.
                            String v2DeviceId = getDeviceIdIfV2Device(scanRecord);

                            if (callback != null) {
                                Log.i(TAG, "mac = "+device+" / v2DeviceId = "+v2DeviceId);
                                // The extracted id is lower-case hex from byteToString, so the
                                // requested id is lowered before comparing; e.g. a requested
                                // "A1B2C3D4" matches an extracted "a1b2c3d4".
                                if (v2DeviceId != null && v2DeviceId.equals(deviceId.toLowerCase())) {
                                    // Stops this listen scan, which stopScan finds by its callback.
                                    btScanner.stopScan(this);
                                    callback.onListen(deviceId, device);
                                    callback = null;
                                } else {
                                    // The two-minute limit (120000 ms) is measured from the scan
                                    // start and is checked only when a non-matching advertisement
                                    // arrives.
                                    if ((System.currentTimeMillis() - start) > 2*60 * 1000) {
                                        btScanner.stopScan(this);
                                        callback.onListen(null, null);
                                        callback = null;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false only for an empty list; otherwise it returns true before the background task
     * runs, even if the scanner is missing or no filter survives.
     */
    public boolean startScanning(final List<JSONObject> macs) {
        if (macs.size() == 0) {
            return false;
        }

        btScanning = true;

        // clear backup datalist
        devicesDiscovered.clear();
        for (JSONObject device : macs) {
            // Each entry's "mac" is read with optString, which gives "" for a missing key, and
            // normalized by toMac before joining macList.
            macList.add(toMac(device.optString("mac")));
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null) {
                    Log.i(TAG, "startScanning "+macs);
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

                    List<ScanFilter> filters = new ArrayList<>();

                    // update filter
                    for (JSONObject device : macs) {
                        ScanFilter.Builder b = new ScanFilter.Builder();
                        String mac = toMac(device.optString("mac"));
                        // setDeviceAddress needs the colon-separated form, hence toMac; a mac that
                        // toMac turns into "" can't be a filter and is skipped.
                        if (mac.equals("")) {
                            continue;
                        }
                        b.setDeviceAddress(mac);
                        filters.add(b.build());
                        macList.add(mac);
                    }

                    // With no filter left an unfiltered scan would take every device nearby.
                    if (filters.isEmpty()) {
                        return;
                    }
                    // leScanCallback is one shared instance, so stopScanning can stop this scan by
                    // passing the same object.
                    btScanner.startScan(filters, settings, leScanCallback);

                    App.getInstance().sendEvent("Scan Start");
                }
            }
        });

        return true;
    }

    public void stopScanning() {

        btScanning = false;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null) {
                    Log.i(TAG, "stopScanning");
                    btScanner.stopScan(leScanCallback);

                    App.getInstance().sendEvent("Scan Stop");
                }
            }
        });
    }

    /**
     * The V2 layout is recognized by bytes 5 and 6 alone; the id is characters 16 to 23 of the hex
     * string, i.e. bytes 8 to 11 as eight lower-case hex digits. A record shorter than seven bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getDeviceIdIfV2Device(byte[] scanRecord) {
        // 0xF1 0x0A
        if ((scanRecord[5]) == (byte) 0xF1 && scanRecord[6] == (byte) 0x0A) {
            String strRawData = byteToString(scanRecord);
            return strRawData.substring(16, 24);
        }

        return null;
    }

    /**
     * Returns false only for records that are not V2, which leScanCallback then tries as the older
     * layout; once a V2 id is found it returns true even if sending throws, and an exception from
     * a too-short record is caught and also reported as handled.
     */
    public boolean checkNewAndProcess(String device, byte[] scanRecord) {
        try {
            String deviceId = getDeviceIdIfV2Device(scanRecord);
            if (deviceId == null) {
                return false;
            }

            boolean abnormal = isAbnormalV2(scanRecord);
            if (abnormal) {
                // Abnormal
                sendAbNormalDataOnceV2(device, deviceId, scanRecord);
            } else {
                // Normal
                sendNormalDataOnceV2(device, deviceId, scanRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * bytesToBinaryString puts the most significant bit first, so string indices 0, 1 and 3 are
     * the 0x80, 0x40 and 0x10 bits of byte 12. Example: 0xD0 is "11010000", with all three set, so
     * it is abnormal; 0xC0 is "11000000" and is not.
     */
    public boolean isAbnormalV2(byte[] scanRecord) {
        String binaryString = bytesToBinaryString(scanRecord[12]);

        String binarystr0 = binaryString.substring(0,1);
        String binarystr1 = binaryString.substring(1,2);

        String binarystr3 = binaryString.substring(3,4);

        // Abnormal 조건: 0비트 AND 1비트 AND 3비트 모두 1일 때
        return  (binarystr0.equals("1") && binarystr1.equals("1") && binarystr3.equals("1"));
    }

    String bytesToBinaryString(Byte b) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Shift binds tighter than &, so each step masks one bit from 0x80 down to 0x01; the
            // byte is sign-extended to int, but the mask only sees its low eight bits, e.g. (byte)
            // 0xF1 gives "11110001".
            builder.append((128 >>> i & b) == 0 ? '0' : '1');
        }
        return builder.toString();
    }

    /**
     * Upper-case hex for logging, e.g. {0x0A, (byte) 0xF1} becomes "[ 0x0A 0xF1 ]".
     */
    public static String print(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for (byte b : bytes) {
            sb.append(String.format("0x%02X ", b));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * The window is 3000 ms: a repeat from the same address within 3 s is dropped.
     */
    public boolean sendAbNormalDataOnce(String device, byte[] scanRecord) throws Exception {
        // The colon-free address is both the key into lastAbNormalSent and the id sent to App.
        String deviceUdid = device.replaceAll(":", "");
        String rawdata = byteToString(scanRecord);
        Long lastTime = lastAbNormalSent.get(deviceUdid);
        long curTime = System.currentTimeMillis();
        // The time is stored before sendData, so a send that throws still starts the window and
        // the exception reaches the caller.
        if ((lastTime == null) || (curTime - lastTime) > 3000) {
            lastAbNormalSent.put(deviceUdid, curTime);
            App.getInstance().sendData(deviceUdid, rawdata);

            // send event
            App.getInstance().sendEvent("BLE Event", deviceUdid, rawdata);
            return true;
        }
        return false;
    }

    /**
     * Same pattern as sendAbNormalDataOnce with a 55 s window; the comparison is strict, so after
     * a send at 0 a record at 55000 ms is dropped and one at 55001 ms is sent.
     */
    public boolean sendNormalDataOnce(String device, byte[] scanRecord) throws Exception {
        String deviceUdid = device.replaceAll(":", "");
        Long lastTime = lastNormalSent.get(deviceUdid);
        long curTime = System.currentTimeMillis();

        final int LIMIT = 55000;

        if ((lastTime == null) || (curTime - lastTime) > LIMIT) {
            lastNormalSent.put(deviceUdid, curTime);
            App.getInstance().sendData(deviceUdid, byteToString(scanRecord));

            // send event
            App.getInstance().sendEvent("BLE Normal", deviceUdid, byteToString(scanRecord));
            return true;
        }
        return false;
    }

    /**
     * Lower-case hex, two digits per byte; Formatter treats a negative byte as unsigned, so {0x0A,
     * (byte) 0xF1} gives "0af1".
     */
    public static String byteToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The older layout counts as abnormal only when bytes 7 through 10 are all zero; any non-zero
     * byte among them makes the record normal.
     */
    public boolean isAbnormal(byte[] scanRecord) {
        int b7 = scanRecord[7];
        int b8 = scanRecord[8];
        int b9 = scanRecord[9];
        int b10 = scanRecord[10];
        return b7 == 0 && b8 == 0 && b9 == 0 && b10 == 0;
    }

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!btScanning) {
                return;
            }

            String device = result.getDevice().toString();
            byte[] scanRecord = result.getScanRecord().getBytes();

            // V2 records are handled by checkNewAndProcess whatever their address; only non-V2
            // records go on to the macList check below.
            if (true == checkNewAndProcess(device, scanRecord)) {
                return;
            }

            // Matches the device's string form against the colon-separated entries made by toMac,
            // so only addresses passed to startScanning get through.
            int idx = macList.indexOf(device);
            if (idx == -1) {
                return;
            }

            Log.i(TAG, device + " " + print(scanRecord));
            String deviceAddress = result.getDevice().getAddress();
            int rssi = result.getRssi();

            try {
                boolean abnormal = isAbnormal(scanRecord);
                boolean sent;
                String type = "";
                if (abnormal) {
                    type = "Abnormal";
                    sent = sendAbNormalDataOnce(deviceAddress, scanRecord);
                } else {
                    type = "Normal";
                    sent = sendNormalDataOnce(deviceAddress, scanRecord);
                }

                if (sent) {
                    Log.i(TAG, deviceAddress + " " + type + " " + print(scanRecord));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A failed start is only reported as an event; btScanning keeps its value and no retry
            // is made here.
            App.getInstance().sendEvent("Scan failed");
        }
    };

    /**
     * Inserts colons into a bare hex address, e.g. "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff";
     * characters past the twelfth are dropped, input already containing a colon is returned as is,
     * and shorter bare input gives "".
     */
    public String toMac(String mac) {
        if (!mac.contains(":") && mac.length() >= 12) {
            // append ":"
            return mac.substring(0,2)
                    + ":" + mac.substring(2,4)
                    + ":" + mac.substring(4,6)
                    + ":" + mac.substring(6,8)
                    + ":" + mac.substring(8,10)
                    + ":" + mac.substring(10,12);
        }

        if (mac.contains(":")) {
            return mac;
        }

        return "";
    }

    public static boolean isLocationOn(Context context) {
        // Reads the secure LOCATION_MODE setting with OFF as the default, so a missing setting
        // counts as off.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean isBluetoothOn(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter().isEnabled();
    }

    /**
     * Shares the 3000 ms window in lastAbNormalSent with sendAbNormalDataOnce under the same
     * colon-free key, but sends only the raw hex via sendDataV2 and reports the upper-cased device
     * id in the event.
     */
    public boolean sendAbNormalDataOnceV2(String device, String deviceId, byte[] scanRecord) throws Exception {
        String deviceUdid = device.replaceAll(":", "");
        String rawdata = byteToString(scanRecord);
        Long lastTime = lastAbNormalSent.get(deviceUdid);
        long curTime = System.currentTimeMillis();
        if ((lastTime == null) || (curTime - lastTime) > 3000) {
            lastAbNormalSent.put(deviceUdid, curTime);
            Log.i(TAG, "AbNormal "+deviceUdid+" "+deviceId+" "+print(scanRecord));
            App.getInstance().sendDataV2(rawdata);

            // send event
            App.getInstance().sendEvent("BLE Event V2", deviceId.toUpperCase(), rawdata);
            return true;
        }
        return false;
    }

    /**
     * Sends only the raw hex via sendDataV2; the event carries the device id in upper case, e.g.
     * "a1b2c3d4" becomes "A1B2C3D4".
     */
    public boolean sendNormalDataOnceV2(String device, String deviceId, byte[] scanRecord) throws Exception {
        String deviceUdid = device.replaceAll(":", "");
        Long lastTime = lastNormalSent.get(deviceUdid);
        long curTime = System.currentTimeMillis();

        final int LIMIT = 55000;

        // Shares the 55 s window in lastNormalSent with sendNormalDataOnce.
        if ((lastTime == null) || (curTime - lastTime) > LIMIT) {
            lastNormalSent.put(deviceUdid, curTime);
            String rawdata = byteToString(scanRecord);
            Log.i(TAG, "Normal "+deviceUdid+" "+deviceId+" "+print(scanRecord));
            App.getInstance().sendDataV2(rawdata);

            // send event
            App.getInstance().sendEvent("BLE Normal V2", deviceId.toUpperCase(), rawdata);

            return true;
        }
        return false;
    }

}
