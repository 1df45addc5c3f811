/*
 * Exercises the b2c MainActivity in Robolectric. It covers tab switching and each tab's page, the
 * device list, and adding a band by typed id or QR scan, with the Bluetooth scan answered by built
 * advertisements. It also covers the three-device limit, removal, settings pages, member info,
 * receiver cleanup and the battery-optimisation prompt. Each test stores a device list and builds
 * the activity through start, while HeldRequests holds every Volley request so tests can find them
 * by url and answer them by hand. The static helpers read dialogs, rows and tab icons from
 * Robolectric shadows and are shared with MainActivityB2bTest.
 */
package kr.co.ralnodor.template;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.compat.Compatibility;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.google.zxing.client.android.Intents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;
import kr.co.ralnodor.template.core.App;
import kr.co.ralnodor.view.DeviceDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base address of the b2c pages that tabs, settings and requests are checked against.
     */
    static final String B2C = "https://b2c.carelink.example/";
    /**
     * The band address used by advertisements, stored devices and removal.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated in hold before each test and released in release after it.
     */
    HeldRequests requests;

    @Before
    public void hold() {
        requests = new HeldRequests();
        // The app targets 30, where BluetoothDevice.toString is the plain address; its redaction
        // (change 265103382) applies from target 34 on, yet Robolectric enables every change.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(265103382L)));
    }

    @After
    public void release() {
        // Overrides apply process-wide, so they are cleared to keep them out of later tests.
        Compatibility.clearOverrides();
        requests.release();
    }

    MainActivity start(String deviceList) {
        // commit writes the list before the activity is built, so it starts with exactly these
        // devices.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString(App.DEVICE_LIST_KEY, deviceList).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, such as the battery prompt that several tests read.
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.list);
        // Builds the row view fresh from the adapter, so it reflects the current list even without
        // a layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String alertText() {
        // Text of the latest dialog's message view, which AlertDialog keeps under
        // android.R.id.message.
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static int resId(MainActivity main, int tab) {
        // The drawable records the resource it was created from, so a tab's state is read as its
        // on or off icon id.
        return shadowOf(((ImageView) main.findViewById(tab)).getDrawable()).getCreatedFromResId();
    }

    /** Picks a row of the DevilSelectDialog that popupDevice shows. */
    static void choose(String key) {
        // Every row whose title equals key is clicked; if none matches, nothing is clicked.
        DevilSelectDialog select = (DevilSelectDialog) ShadowDialog.getLatestDialog();
        ListView list = select.findViewById(kr.co.ralnodor.devil.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (text(item.findViewById(kr.co.ralnodor.devil.R.id.title)).equals(key)) {
                item.performClick();
            }
        }
        idle();
    }

    /** A V2 advertisement: F1 0A at bytes 5-6, the 4-byte device id at bytes 8-11. */
    static ScanResult advert(String mac, int id) {
        // The id is split big-endian by shifts, so 0x0a0b0c0d fills bytes 8 to 11 with 0a, 0b, 0c
        // and 0d.
        byte[] record = {2, 1, 6, 9, (byte) 0xFF, (byte) 0xF1, 0x0A, 0, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 0};
        // The device comes from the default adapter for the given mac, with -60 as signal strength
        // and 0 as timestamp.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -60, 0);
    }

    static BluetoothLeScanner scanner() {
        // The app adapter's scanner, whose shadow lists the scan callbacks that deliver feeds.
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
    }

    /**
     * Waits for BleManager.listen's scan to start on AsyncTask's serial executor, then delivers the
     * results to it on the main thread, as the platform does.
     */
    static void deliver(ScanResult... results) throws InterruptedException {
        // An empty task queued on the serial executor runs only after the tasks queued before it.
        // Its countdown therefore shows that the listen task has run, and ten seconds is the
        // limit.
        CountDownLatch started = new CountDownLatch(1);
        AsyncTask.execute(started::countDown);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Copied, so the loop does not depend on the shadow's collection staying the same while
        // results are handled.
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner()).getScanCallbacks())) {
            for (ScanResult result : results) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        idle();
    }

    @Test
    public void tabsShowTheirPagesListOrSettings() {
        MainActivity main = start("[]");
        int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};
        int[] on = {R.drawable.home_on, R.drawable.ai_on, R.drawable.stats_on, R.drawable.device_on, R.drawable.mypage_on};
        int[] off = {R.drawable.home_off, R.drawable.ai_off, R.drawable.stats_off, R.drawable.device_off, R.drawable.mypage_off};
        String[] pages = {"m/main.do", "m/aiDolbomMain.do", "m/statisticMain.do"};
        for (int t = 0; t < tabs.length; t++) {
            main.findViewById(tabs[t]).performClick();
            for (int i = 0; i < tabs.length; i++) {
                // Only the clicked tab shows its on icon; every other tab shows its off icon.
                assertEquals(i == t ? on[i] : off[i], resId(main, tabs[i]));
            }
            // Tabs 1 to 3 show the web view with their page, tab 4 the device list and tab 5 the
            // settings.
            assertEquals(t < 3, main.findViewById(R.id.web).getVisibility() == View.VISIBLE);
            assertEquals(t == 3, main.findViewById(R.id.list).getVisibility() == View.VISIBLE);
            assertEquals(t == 4, main.findViewById(R.id.setting).getVisibility() == View.VISIBLE);
            if (t < 3) {
                assertEquals(B2C + pages[t], shadowOf((android.webkit.WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void deviceListShowsNoneRowOrEachDeviceId() {
        MainActivity main = start("[]");
        // An empty list still gives one row, a none row that has no text view.
        assertEquals(1, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
        assertNull(row(main, 0).findViewById(R.id.text));

        // Started again with two devices; each row shows its deviceId.
        main = start("[{\"mac\":\"" + MAC + "\",\"deviceId\":\"0a0b0c0d\"},{\"mac\":\"AA:BB:CC:DD:EE:02\",\"deviceId\":\"0a0b0c0e\"}]");
        assertEquals(2, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("0a0b0c0d", text(row(main, 0).findViewById(R.id.text)));
        assertEquals("0a0b0c0e", text(row(main, 1).findViewById(R.id.text)));
    }

    @Test
    public void addByTypedIdListensForItsAdvertisement() throws Exception {
        // Bluetooth is enabled so that adding a device goes on to scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = start("[]");

        main.findViewById(R.id.right1).performClick();
        choose("기기 번호 입력");
        DeviceDialog dialog = (DeviceDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.device_id)).setText(" 0a0b0c ");
        dialog.findViewById(R.id.ok).performClick();
        idle();
        // The input is trimmed to 0a0b0c, which is rejected, and the message shows the trimmed
        // value.
        assertEquals("잘못된 deviceId 입니다 0a0b0c", alertText());

        main.findViewById(R.id.right1).performClick();
        choose("기기 번호 입력");
        dialog = (DeviceDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.device_id)).setText("0a0b0c0d");
        dialog.findViewById(R.id.ok).performClick();
        // A valid id shows the loading indicator while the scan waits for the band.
        DevilLoadingDialog indicator = (DevilLoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(indicator.isShowing());

        // another band's advertisement is passed over; the one carrying the id is taken
        deliver(advert("AA:BB:CC:DD:EE:09", 0x0a0b0c0e), advert(MAC, 0x0a0b0c0d));
        // Taking the matching band hides the indicator, stores one device with that mac and id,
        // refreshes the list and queues a GET for the elder info page.
        assertFalse(indicator.isShowing());
        assertEquals(1, App.getInstance().getDeviceList().length());
        JSONObject saved = App.getInstance().getDeviceList().getJSONObject(0);
        assertEquals(MAC, saved.getString("mac"));
        assertEquals("0a0b0c0d", saved.getString("deviceId"));
        assertEquals("0a0b0c0d", text(row(main, 0).findViewById(R.id.text)));
        assertEquals(Request.Method.GET, requests.last(B2C + "m/elderInfo.do?deviceUid=0a0b0c0d").getMethod());
    }

    @Test
    public void addByQrTakesTheScannedIdInAnyCase() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The camera permission is granted so that choosing QR starts the scanner straight away.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity main = start("[]");

        main.findViewById(R.id.right1).performClick();
        choose("QR 코드로 입력");
        // The scanner is started for a result, so the test answers it with receiveResult.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(kr.co.ralnodor.ble.CaptureActivityPortrait.class.getName(), scan.getComponent().getClassName());

        // The id arrives in upper case and is stored as scanned, yet the advertisement carrying
        // 0x0a0b0c0d still matches it.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "0A0B0C0D"));
        deliver(advert(MAC, 0x0a0b0c0d));
        assertEquals("0A0B0C0D", App.getInstance().getDeviceList().getJSONObject(0).getString("deviceId"));
    }

    @Test
    public void b2cTakesAtMostThreeDevices() {
        // Three stored devices already reach the b2c limit, so the add button alerts instead of
        // offering choices.
        MainActivity main = start("[{\"mac\":\"A1\"},{\"mac\":\"A2\"},{\"mac\":\"A3\"}]");
        main.findViewById(R.id.right1).performClick();
        idle();
        assertEquals("최대 3개까지만 기기 등록가능합니다", alertText());
    }

    @Test
    public void removeAsksThenDropsTheDeviceAndCallsDelete() throws Exception {
        MainActivity main = start("[{\"mac\":\"" + MAC + "\",\"deviceId\":\"0a0b0c0d\"}]");
        // The row's x button asks for confirmation first.
        row(main, 0).findViewById(R.id.btn_x).performClick();
        assertEquals("삭제하시겠습니까?", alertText());
        press(DialogInterface.BUTTON_POSITIVE);

        // Confirming empties the stored list, brings back the none row and queues the delete call
        // for that id.
        assertEquals(0, App.getInstance().getDeviceList().length());
        assertNull(row(main, 0).findViewById(R.id.text));
        Request<?> delete = requests.last(B2C + "m/deleteDevice.do?deviceUid=0a0b0c0d");
        assertEquals(Request.Method.GET, delete.getMethod());
        assertNull(delete.getBody());
        // The delete request has no body but carries the x-access-token header.
        assertTrue(delete.getHeaders().containsKey("x-access-token"));
    }

    @Test
    public void settingsItemsOpenTheirPageWithTitle() {
        MainActivity main = start("[]");
        main.findViewById(R.id.tab5).performClick();
        // Eight labelled items plus the edit entry; each entry in pages pairs an address with the
        // title the web screen shows.
        int[] items = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8, R.id.edit};
        String[][] pages = {
                {B2C + "m/HelpMain.do", "도움말"}, {B2C + "m/faqMain.do", "FAQ"}, {B2C + "m/qnaMain.do", "Q&A"},
                {"http://pf.kakao.com/_example/chat", "1:1상담"},
                {B2C + "m/pushMain.do", "푸시 알람"},
                {B2C + "member/memberPrivacy.do", "개인정보 취급방침"}, {B2C + "member/memberTermOfUse.do", "사용자 이용약관"},
                {B2C + "member/memberGPSTermOfUse.do", "위치정보 서비스 이용약관"}, {B2C + "m/memberEdit.do", "회원 정보 수정"}};
        String[] labels = {"도움말", "FAQ", "Q&A", "1:1상담", "푸시 알람", "개인정보 취급방침", "사용자 이용약관", "위치정보 서비스 이용약관"};
        for (int i = 0; i < items.length; i++) {
            // The edit entry has no label to compare, so only the first eight texts are checked.
            if (i < labels.length) {
                assertEquals(labels[i], text(main.findViewById(items[i]).findViewById(R.id.text)));
            }
            main.findViewById(items[i]).performClick();
            Intent page = shadowOf(main).getNextStartedActivity();
            // The started intent is given to a new WebViewActivity to read the title and address
            // it shows.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(pages[i][1], text(web.findViewById(R.id.title)));
            assertEquals(pages[i][0], shadowOf((android.webkit.WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        }
    }

    @Test
    public void destroyUnregistersTheBluetoothReceiver() {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // One BleReceiver is registered after setup and none after destroy.
        assertEquals(1, bleReceivers());
        screen.destroy();
        assertEquals(0, bleReceivers());
    }

    long bleReceivers() {
        // Counts only registered receivers that are BleReceiver instances.
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof kr.co.ralnodor.ble.BleReceiver).count();
    }

    @Test
    public void memberInfoShowsTheAnsweredName() throws Exception {
        MainActivity main = start("[]");
        main.findViewById(R.id.tab5).performClick();
        Request<?> member = requests.last(B2C + "m/memberGetView.do");
        assertEquals(Request.Method.GET, member.getMethod());

        // The same request is answered twice. An empty site name gives the generic label, while a
        // non-empty one gives the greeting with the name, and the id goes to the second text view.
        HeldRequests.answer(member, new JSONObject().put("siteNm", "").put("userNm", "홍길동"));
        assertEquals("회원 정보", text(main.findViewById(R.id.name)));
        HeldRequests.answer(member, new JSONObject().put("siteNm", "s").put("userNm", "홍길동").put("userId", "hong@mail.example"));
        assertEquals("안녕하세요\n홍길동님", text(main.findViewById(R.id.name)));
        assertEquals("hong@mail.example", text(main.findViewById(R.id.name2)));
    }

    @Test
    public void batteryPromptAsksForTheExemption() {
        MainActivity main = start("[]");
        // The prompt appears at start while the app is not exempt from battery optimisation.
        assertEquals("절전모드를 해제해주셔야 원활한 데이터 수집이 가능합니다. 절전 모드를 해제하시겠습니까?", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        // The settings intent names this app's package as a package: uri.
        assertEquals("package:" + app.getPackageName(), ask.getDataString());

        // once exempt, no prompt
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // reset clears the recorded dialogs, so the null check only sees dialogs from the second
        // start.
        ShadowDialog.reset();
        start("[]");
        assertNull(ShadowDialog.getLatestDialog());
    }
}
