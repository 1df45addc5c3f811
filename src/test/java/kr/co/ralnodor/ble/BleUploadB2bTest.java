/*
 * Checks that in the b2b build a V2 advertisement from a registered device becomes exactly one
 * JSON POST to the b2b upload endpoint. GatewayHost is started before each test and stopped after
 * it, so its listener catches the request the moment it is queued. The test starts BleScanService
 * itself and takes the scanner held by the service's BleManager. It waits for the queued AsyncTask
 * work, delivers a built advertisement to the active scans, and then inspects the captured
 * request.
 */
package kr.co.ralnodor.ble;

import android.app.Application;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;

import com.android.volley.Request;

import java.net.URL;

import kr.co.ralnodor.template.core.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Runs with -Dapp.package=kr.co.craders.hygerab2b (the b2b build). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.co.ralnodor.ble")
public class BleUploadB2bTest {
    /**
     * A new host is made for each test, so the count of one request covers only this test's
     * uploads.
     */
    GatewayHost host;

    @Before
    public void setUp() {
        // Runs before the service starts, so Bluetooth is on and the request listener is attached
        // before anything is queued.
        host = GatewayHost.start();
    }

    @After
    public void tearDown() {
        // Detaching the listener keeps later tests' requests out of this host's list.
        host.stop();
    }

    @Test
    public void v2AdvertisementUploadsToTheB2bEndpoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The endpoint and the divCd value asserted below depend on the b2b build being selected.
        assertTrue(App.getInstance().isB2b());
        // The id string matches the hex value written into the record's id bytes below, so the
        // advertisement belongs to a registered device.
        GatewayHost.register("11:22:33:44:55:66", "0a1b2c3d");
        BleScanService.startIfReady(app);
        // Robolectric only records the started service's intent, so the test builds and starts the
        // service from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        BluetoothLeScanner scanner = Robolectric.buildService(BleScanService.class, started)
                .create().startCommand(0, 1).get().bleManager.btScanner;
        // BleManager's setup work runs on AsyncTask's serial executor, so the scan must be active
        // before an advertisement is delivered.
        GatewayHost.drainAsync();

        byte[] record = GatewayHost.v2(0x0a1b2c3d, 0xD0);
        // deliver calls the scan callbacks directly, so the upload is already queued when the next
        // line runs.
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", record));
        assertEquals(1, host.requests.size());
        Request<?> r = host.requests.get(0);
        assertEquals(Request.Method.POST, r.getMethod());
        // The code's URL keeps two leading spaces; java.net.URL, as Volley's HurlStack uses it, drops them.
        assertEquals("https://ublelogs.medband.example/api/v1/blegw/uclip/b2b", new URL(r.getUrl()).toString());
        assertEquals("application/json", r.getHeaders().get("Content-Type"));
        JSONObject b = new JSONObject(new String(r.getBody(), "UTF-8"));
        assertEquals(App.getInstance().getUdid(), b.getString("clientUid"));
        assertEquals(BleManager.byteToString(record), b.getString("rawdata"));
        // In the b2b build the user id is sent as an empty string.
        assertEquals("", b.getString("userId"));
        assertEquals("B", b.getString("divCd"));
        // Only the shape of collectedAt is checked: a date and a time to the second, separated by
        // a space.
        assertTrue(b.getString("collectedAt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
