/*
 * Robolectric tests of BleManager. GatewayHost is started before each test and stopped after it,
 * and its helpers build advertisements and deliver them to the shadow scanner. One test covers
 * listen: it matches a typed id, answers once, stops its scan and times out. The other covers
 * which macs startScanning turns into scan filters.
 */
package kr.co.ralnodor.ble;

import android.bluetooth.le.BluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Instrumenting the package makes BleManager's time reads follow ShadowSystemClock, which the
 * timeout check depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.co.ralnodor.ble")
public class BleManagerTest {
    GatewayHost host;

    @Before
    public void setUp() {
        host = GatewayHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** MainActivity's add path: listen for one typed id, answered once, or (null, null) after 2 minutes. */
    @Test
    public void listenAnswersOnceForTheAdvertisedIdThenTimesOut() throws Exception {
        List<String> heard = new ArrayList<>();
        BleManager manager = new BleManager(RuntimeEnvironment.getApplication());
        BluetoothLeScanner scanner = manager.btScanner;
        manager.listen("0A1B2C3D", (id, mac) -> heard.add(id + "/" + mac));
        // Runs the work that listen queued before any advertisement is delivered.
        GatewayHost.drainAsync();

        // A v2 record with a different id (0x0a1b2c3e against the typed 0A1B2C3D) and a legacy
        // record both get no answer.
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:77", GatewayHost.v2(0x0a1b2c3e, 0xC0)));
        GatewayHost.deliver(scanner, GatewayHost.advert("AA:BB:CC:DD:EE:01", GatewayHost.legacy(false)));
        assertEquals(List.of(), heard);
        // The matching id with 0xD0 gets no answer. With 0xC0 it does, and the answer carries the
        // id as typed plus the advertising mac.
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", GatewayHost.v2(0x0a1b2c3d, 0xD0)));
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", GatewayHost.v2(0x0a1b2c3d, 0xC0)));
        assertEquals(List.of("0A1B2C3D/11:22:33:44:55:66"), heard);
        // After the single answer, no scan is left running.
        assertEquals("listen scan stopped", 0, shadowOf(scanner).getActiveScans().size());

        heard.clear();
        // No advertisement carries this lower-case id, so only the timeout can answer it.
        manager.listen("0a1b2c3f", (id, mac) -> heard.add(id + "/" + mac));
        GatewayHost.drainAsync();
        // At 119 s the listen is still inside its two-minute window. After 2 more seconds (121 s
        // in total) it has answered (null, null) exactly once, even with two more adverts
        // delivered.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119));
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", GatewayHost.v2(0x0a1b2c3d, 0xC0)));
        assertEquals(List.of(), heard);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", GatewayHost.v2(0x0a1b2c3d, 0xC0)));
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", GatewayHost.v2(0x0a1b2c3d, 0xC0)));
        assertEquals(List.of("null/null"), heard);
        assertEquals("listen scan stopped", 0, shadowOf(scanner).getActiveScans().size());
    }

    /** BleScanService's scan: an entry without a usable mac makes no filter; the others are scanned. */
    @Test
    public void startScanningSkipsAShortMac() throws Exception {
        BleManager manager = new BleManager(RuntimeEnvironment.getApplication());
        // "AABB" is too short to form a mac, so only the 12-digit entry becomes a filter, written
        // with colons.
        manager.startScanning(List.of(new JSONObject().put("mac", "AABB"), new JSONObject().put("mac", "AABBCCDDEE01")));
        GatewayHost.drainAsync();
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(manager.btScanner).getActiveScans();
        assertEquals(1, scans.size());
        assertEquals(1, scans.get(0).scanFilters().size());
        assertEquals("AA:BB:CC:DD:EE:01", scans.get(0).scanFilters().get(0).getDeviceAddress());
    }
}
