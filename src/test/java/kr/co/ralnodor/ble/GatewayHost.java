package kr.co.ralnodor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.compat.Compatibility;
import android.os.AsyncTask;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.ralnodor.template.core.App;
import kr.co.ralnodor.volley.VolleyInstance;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test host for the BLE jobs: a phone with location and Bluetooth on, advertisements in the
 * byte layouts BleManager reads, and the Volley queue's requests caught (and cancelled) as queued.
 */
public class GatewayHost implements RequestQueue.RequestEventListener {

    /** BluetoothDevice.toString redacts the address only for targetSdk 34+; the app targets 30. */
    static final long CHANGE_TO_STRING_REDACTED = 265103382L;

    /**
     * Synchronized because a request can be queued from a thread other than the test thread, such
     * as the AsyncTask worker.
     */
    public final List<Request<?>> requests = Collections.synchronizedList(new ArrayList<>());

    public static GatewayHost start() {
        // The second set lists disabled changes, so toString keeps the plain address; stop()
        // clears this so later tests see the default.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(),
                Collections.singleton(CHANGE_TO_STRING_REDACTED)));
        // A fixed ANDROID_ID, so anything the app reads from it is the same on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GatewayHost host = new GatewayHost();
        // The listener is on the shared queue singleton and must be removed in stop(), or it goes
        // on catching requests from later tests.
        VolleyInstance.getInstance().getRequestQueue().addRequestEventListener(host);
        return host;
    }

    public void stop() {
        VolleyInstance.getInstance().getRequestQueue().removeRequestEventListener(this);
        Compatibility.clearOverrides();
    }

    @Override
    public void onRequestEvent(Request<?> request, int event) {
        // Only the queued event counts, so later events for the same request add no duplicate
        // entries.
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            // The endpoints are outside hosts: keep the request as built, never send it.
            request.cancel();
            requests.add(request);
        }
    }

    /** A V2 record: flags, then manufacturer data F1 0A (bytes 5-6), id at bytes 8-11, status at 12. */
    static byte[] v2(int id, int status) {
        // Example: v2(0x0a1b2c3d, 0xD0) puts 0A 1B 2C 3D, big-endian, into bytes 8-11 and D0 into
        // byte 12.
        byte[] r = record(0xF1, 0x0A);
        r[8] = (byte) (id >>> 24); r[9] = (byte) (id >>> 16); r[10] = (byte) (id >>> 8); r[11] = (byte) id;
        r[12] = (byte) status;
        return r;
    }

    /** A legacy record: abnormal when bytes 7-10 are all zero. */
    static byte[] legacy(boolean abnormal) {
        byte[] r = record(0x59, 0x00);
        // The chained assignment sets all four bytes to 0x21. An abnormal record keeps the zeros
        // from new byte[31].
        if (!abnormal) r[7] = r[8] = r[9] = r[10] = 0x21;
        return r;
    }

    private static byte[] record(int b5, int b6) {
        byte[] r = new byte[31];
        // These are two AD structures. The flags entry has length 2, type 1 and value 6. The
        // manufacturer entry has length 27 and type 0xFF, covering bytes 5-30, so 4 + 27 fills the
        // 31 bytes exactly.
        r[0] = 2; r[1] = 1; r[2] = 6; r[3] = 27; r[4] = (byte) 0xFF; r[5] = (byte) b5; r[6] = (byte) b6;
        r[30] = 0x64;
        return r;
    }

    static ScanResult advert(String mac, byte[] record) {
        // The record is parsed from the raw bytes, so scan filters see the same fields a real
        // advertisement would give.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(record), -60, 0);
    }

    /** Delivers the advertisement to every active scan whose filters let it through, as the stack does. */
    static void deliver(BluetoothLeScanner scanner, ScanResult result) {
        // This walks a copy, so a callback that stops or starts a scan does not change the list
        // being iterated.
        for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            List<ScanFilter> filters = p.scanFilters();
            // A scan with no filters takes every advertisement.
            if (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))) {
                p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Waits for the work BleManager hands to AsyncTask's serial executor. */
    static void drainAsync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order. Once the latch task has run, everything
        // submitted before it has finished. The timeout fails the test instead of hanging it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void register(String mac, String deviceId) {
        App.getInstance().deviceAdd(mac, deviceId);
    }
}
