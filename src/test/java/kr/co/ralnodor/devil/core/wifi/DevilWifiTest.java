/*
 * Drives DevilWifi's scan listing, its connection check, the broadcast-based connect and connectQ,
 * all against Robolectric's WifiManager and ConnectivityManager shadows. Scan and connect answers
 * arrive through broadcast receivers, so the tests send broadcasts and drain the main looper.
 * Permission outcomes are pushed into the DevilPermission singleton by hand. Each WifiCallback
 * answer is flattened into a list, so a test can check both its content and that a request
 * answered exactly once.
 */
package kr.co.ralnodor.devil.core.wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DevilWifiTest {
    /**
     * These are in the order the test passes to onRequestPermissionsResult. The grant array lines
     * up with it, so its first entry refers to coarse location.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE};

    /**
     * Only the SSID and capabilities are set, the two fields the expected listing depends on.
     */
    private static ScanResult scan(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void getListAnswersOnceWithNamedNetworksAndTheirSecurity() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> answers = new ArrayList<>();
        DevilWifi.WifiCallback callback = (result, message, data) -> answers.add(result + " " + message + " " + data);

        new DevilWifi().getList(activity, callback);
        // Plays the user's answer to the request getList raised. One denied entry is enough to
        // produce a false answer whose data is null.
        DevilPermission.getInstance().onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});
        assertEquals(List.of("false Permission is not accquired. null"), answers);

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Expected mapping: the empty SSID is dropped, WPA2 and WPA both become "WPA", WEP becomes
        // "WEP", and the open "[ESS]" network gets no type key. Scan order is kept.
        shadowOf(wifiManager).setScanResults(List.of(scan("home", "[WPA2-PSK-CCMP][ESS]"), scan("", "[ESS]"),
                scan("office", "[WPA-PSK-TKIP][ESS]"), scan("old", "[WEP][ESS]"), scan("cafe", "[ESS]")));
        new DevilWifi().getList(activity, callback);
        // Lets the scan-results broadcast reach DevilWifi's receiver, which then answers.
        shadowOf(Looper.getMainLooper()).idle();
        // The two spaces come from the empty message between the true result and the JSON data.
        assertEquals("true  {\"list\":[{\"ssid\":\"home\",\"type\":\"WPA\"},{\"ssid\":\"office\",\"type\":\"WPA\"},"
                + "{\"ssid\":\"old\",\"type\":\"WEP\"},{\"ssid\":\"cafe\"}]}", answers.get(1));

        // the receiver took itself off, so a later scan broadcast is not reported again
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
    }

    @Test
    public void wifiIsOnFollowsTheWifiConnection() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));

        // wifiIsOn is read straight after each change, with no looper step, so it reflects the
        // current Wi-Fi network info.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DevilWifi.wifiIsOn(activity));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(DevilWifi.wifiIsOn(activity));
    }

    @Test
    public void connectAnswersAfterTheDeviceJoinsThatSsid() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi);
        List<Boolean> answers = new ArrayList<>();

        // connect answers only when a network-state broadcast arrives while the connection info
        // names the requested SSID.
        new DevilWifi().connect(activity, "home", "secret123", (result, message, data) -> answers.add(result));
        // another network: keeps waiting
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setSsid("cafe".getBytes()).build());
        activity.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());

        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setSsid("home".getBytes()).build());
        activity.sendBroadcast(changed);
        // The answer is not expected on the first idle, so the loop sleeps on the wall clock and
        // drains the looper again. The 10-second cap turns a missing answer into a failed
        // assertion instead of a hang.
        long deadline = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(true), answers);
        // After answering, connect has unregistered every receiver it added.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void connectQBindsTheGrantedNetworkAndAnswersOnceOnTheMainThread() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        List<Boolean> answers = new ArrayList<>();
        DevilWifi wifi = new DevilWifi();

        wifi.connectQ(activity, "home", "secret123", (result, message, data) -> answers.add(result));
        // connectQ registers one network callback; the test takes it and plays the system's part.
        ConnectivityManager.NetworkCallback request = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(7);
        // onAvailable binds the process to the network at once, but the answer is posted to the
        // main looper, so answers stays empty until idle.
        request.onAvailable(network);
        assertEquals(network, cm.getBoundNetworkForProcess());
        // the request is held, so the system keeps the joined Wi-Fi; its loss releases it
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), answers);
        // Losing the network unbinds the process and unregisters the callback.
        request.onLost(network);
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

        // an open network (no key) that the system cannot provide
        wifi.connectQ(activity, "cafe", null, (result, message, data) -> answers.add(result));
        // onUnavailable unregisters right away. Its false answer, like the earlier true, arrives
        // only after the looper runs, which gives the final order true, false.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onUnavailable();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false), answers);
    }
}
