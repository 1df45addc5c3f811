/*
 * Robolectric tests of the background scan service and its helpers. They cover startIfReady's
 * warning notifications and service start, the per-device throttling of uploads, BleReceiver
 * stopping and starting the service as Bluetooth and location change, and the checker started by
 * MainActivity that restarts the service after five minutes without sent rawdata. GatewayHost is
 * started before each test and stopped after it. It registers devices, delivers adverts and
 * collects outgoing requests in host.requests. The helpers here start the service as the system
 * would, count and clear uploads, and read notification text and request bodies.
 */
package kr.co.ralnodor.ble;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.Request;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.ralnodor.template.MainActivity;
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
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BleManager reads System.currentTimeMillis; instrumenting its package puts it on the host clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.co.ralnodor.ble")
public class BleScanServiceTest {
    Application app;
    GatewayHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = GatewayHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    void location(boolean on) {
        // Turns location on or off through the secure LOCATION_MODE setting.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    /** startIfReady as the app calls it, then the system starts the service with the intent it got. */
    BleScanService startService() throws Exception {
        BleScanService.startIfReady(app);
        // startIfReady only asks for a start, which the shadow records as an intent. Building the
        // service with that same intent runs create and one start command, and drainAsync then
        // runs the work the service queued.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("service not started", started);
        BleScanService service = Robolectric.buildService(BleScanService.class, started).create().startCommand(0, 1).get();
        GatewayHost.drainAsync();
        return service;
    }

    @Test
    public void startIfReadyWarnsOrStartsTheForegroundScan() throws Exception {
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A device is registered first, so only the location and Bluetooth checks can hold the
        // service back here.
        GatewayHost.register("11:22:33:44:55:66", "0a1b2c3d");

        location(false);
        BleScanService.startIfReady(app);
        // With location off, the location warning is posted under the warn id.
        assertEquals("위치 서비스를 켜주세요", text(notes.getNotification(NotificationMaster.HYGERA_MAIN_SERVICE_WARN_ID)));

        location(true);
        // With location on and Bluetooth off, the warning under the same id changes to the
        // Bluetooth text. Neither case started the service.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleScanService.startIfReady(app);
        assertEquals("블루투스를 켜주세요", text(notes.getNotification(NotificationMaster.HYGERA_MAIN_SERVICE_WARN_ID)));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With both radios on but no registered device, nothing starts.
        App.getInstance().deviceRemove("11:22:33:44:55:66");
        BleScanService.startIfReady(app);
        assertNull("no device, nothing starts", shadowOf(app).getNextStartedService());

        GatewayHost.register("11:22:33:44:55:66", "0a1b2c3d");
        // This mac is lower case without colons and has no id. It is still scanned, as the filter
        // check below shows.
        GatewayHost.register("aabbccddee01", null);
        BleScanService service = startService();
        // A successful start removes the warning notification.
        assertNull("warning cleared", notes.getNotification(NotificationMaster.HYGERA_MAIN_SERVICE_WARN_ID));
        assertEquals(KeyConstants.HYGERA_MAIN_SERVICE_NOTI_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification fg = shadowOf(service).getLastForegroundNotification();
        assertEquals("하이제라 기저귀 서비스 중..", text(fg));
        assertEquals("Ble Scan", fg.getChannelId());

        // The filter addresses are upper case with colons, in registration order.
        List<String> filtered = shadowOf(service.bleManager.btScanner).getActiveScans().get(0).scanFilters()
                .stream().map(ScanFilter::getDeviceAddress).collect(Collectors.toList());
        assertEquals(List.of("11:22:33:44:55:66", "AA:BB:CC:DD:EE:01"), filtered);
    }

    static JSONObject body(Request<?> r) throws Exception {
        return new JSONObject(new String(r.getBody(), "UTF-8"));
    }

    int uploads() {
        // Returns the count and clears it, so each assertion sees only the uploads since the
        // previous call.
        int n = host.requests.size();
        host.requests.clear();
        return n;
    }

    @Test
    public void registeredAdvertisementsUploadThrottledPerDevice() throws Exception {
        location(true);
        GatewayHost.register("11:22:33:44:55:66", "0a1b2c3d");
        GatewayHost.register("11:22:33:44:55:77", "0a1b2c3e");
        GatewayHost.register("AA:BB:CC:DD:EE:01", null);
        BluetoothLeScanner scanner = startService().bleManager.btScanner;
        String udid = App.getInstance().getUdid();

        byte[] normal = GatewayHost.v2(0x0a1b2c3d, 0xC0), abnormal = GatewayHost.v2(0x0a1b2c3d, 0xD0);
        // An advert from an unregistered mac uploads nothing.
        GatewayHost.deliver(scanner, GatewayHost.advert("99:88:77:66:55:44", normal));
        assertEquals("unregistered device", 0, uploads());

        // The first advert from a registered v2 device is POSTed at once, with the udid, the raw
        // hex, the user and a seconds-precision timestamp.
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", normal));
        Request<?> r = host.requests.get(0);
        assertEquals(Request.Method.POST, r.getMethod());
        assertEquals("https://ublelogs.medband.example/api/v1/blegw/uclip/b2c", r.getUrl());
        assertEquals("application/json", r.getHeaders().get("Content-Type"));
        JSONObject b = body(r);
        assertEquals(udid, b.getString("clientUid"));
        assertEquals(BleManager.byteToString(normal), b.getString("rawdata"));
        assertEquals("tester@mail.example", b.getString("userId"));
        assertEquals("C", b.getString("divCd"));
        assertTrue(b.getString("collectedAt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, uploads());

        // normal: one per 55 s, abnormal: one per 3 s, each per device
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", normal));
        // A second normal advert inside the 55 s window is dropped.
        assertEquals(0, uploads());
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", abnormal));
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", abnormal));
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:77", GatewayHost.v2(0x0a1b2c3e, 0xC0)));
        // The two abnormal adverts give one upload, even though a normal one was just sent, so
        // each kind has its own window. The other device's first advert gives the second upload.
        assertEquals(2, uploads());
        ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", abnormal));
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", normal));
        // At 3001 ms the abnormal window has passed but the normal one has not, so one upload.
        assertEquals(1, uploads());
        ShadowSystemClock.advanceBy(Duration.ofMillis(52000));
        GatewayHost.deliver(scanner, GatewayHost.advert("11:22:33:44:55:66", normal));
        // 3001 + 52000 = 55001 ms since the first normal upload, just past 55 s, so the normal
        // advert uploads again.
        assertEquals(1, uploads());

        // legacy record from a registered MAC: App.sendData
        byte[] legacy = GatewayHost.legacy(false);
        GatewayHost.deliver(scanner, GatewayHost.advert("AA:BB:CC:DD:EE:01", legacy));
        GatewayHost.deliver(scanner, GatewayHost.advert("AA:BB:CC:DD:EE:01", GatewayHost.legacy(true)));
        // Both legacy records, false and true, are uploaded with no throttle between them.
        assertEquals(2, host.requests.size());
        r = host.requests.get(0);
        assertEquals(Request.Method.POST, r.getMethod());
        // The url ends with the client udid, and deviceUid is the mac in upper case without
        // colons.
        assertEquals("https://blelogs.medband.example/api/v1/blegw/rawdata/" + udid, r.getUrl());
        assertEquals("application/json", r.getHeaders().get("Content-Type"));
        b = body(r);
        assertEquals("AABBCCDDEE01", b.getString("deviceUid"));
        assertEquals(BleManager.byteToString(legacy), b.getString("rawdata"));
        assertTrue(b.getString("collectedAt").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    void assertRestarted(boolean expected) {
        // Each call takes one entry from the stopped queue and one from the started queue. true
        // requires both entries to be BleScanService, and false requires neither to be.
        Intent stopped = shadowOf(app).getNextStoppedService(), started = shadowOf(app).getNextStartedService();
        assertEquals(expected, stopped != null && stopped.getComponent().getClassName().equals(BleScanService.class.getName()));
        assertEquals(expected, started != null && started.getComponent().getClassName().equals(BleScanService.class.getName()));
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is delivered through the main looper, so idling it runs the receiver
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bleReceiverStopsAndStartsTheServiceOnStateChanges() {
        location(true);
        GatewayHost.register("11:22:33:44:55:66", "0a1b2c3d");
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        app.registerReceiver(new BleReceiver(app), filter);
        Intent bt = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The same intent is reused, and putExtra replaces the state. TURNING_OFF only stops the
        // service, and STATE_ON starts it again.
        broadcast(bt.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        broadcast(bt.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        location(false);
        // A provider change follows the current location setting: off stops the service and on
        // starts it.
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        location(true);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void checkerRestartsTheScanAfterFiveQuietMinutes() {
        location(true);
        GatewayHost.register("11:22:33:44:55:66", "0a1b2c3d");
        // Setting up MainActivity starts the checker. Clearing the started services lets the
        // assertions see only the checker's starts.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearStartedServices();

        // The last send is set 240 s back, so after 60 s of idling at most 300 s have passed and
        // there is no restart.
        App.getInstance().setLastRawdataSent(System.currentTimeMillis() - 240 * 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertRestarted(false);

        // Set 301 s back, the quiet interval is already past five minutes, so the next check stops
        // and starts the service.
        App.getInstance().setLastRawdataSent(System.currentTimeMillis() - 301 * 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertRestarted(true);
        // The restart also resets the last-sent time to about now, so the quiet interval starts
        // over.
        assertTrue(System.currentTimeMillis() - App.getInstance().getLastRawdataSent() < 10 * 1000);
    }
}
