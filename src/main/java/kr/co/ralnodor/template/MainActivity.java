/*
 * Hosts the app's main screen, which has two layouts chosen once by App.isB2b(): a tab bar, a
 * WebView for server pages, a ListView of registered devices and a settings panel. tab() switches
 * which of the three panels shows, and in most tabs it loads a URL. Devices are added by typed
 * number or QR scan through checkDeviceIdAndAdd, which waits for the device over BLE before
 * storing it. They are removed from the list rows. Both changes refresh the list and restart
 * BleScanService. While the activity lives, it holds a partial wake lock and a Bluetooth/location
 * receiver. A one-minute ticker restarts scanning when raw data has stopped arriving.
 */
package kr.co.ralnodor.template;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

import kr.co.ralnodor.ble.BleManager;
import kr.co.ralnodor.ble.BleReceiver;
import kr.co.ralnodor.ble.BleScanService;
import kr.co.ralnodor.ble.CaptureActivityPortrait;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;
import kr.co.ralnodor.template.core.App;
import kr.co.ralnodor.view.DeviceDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Backed by App's device list. Its adapter reads that list directly, so callers change the
     * list in App and then call notifyDataSetChanged.
     */
    ListView list;
    /**
     * Registered in onCreate for Bluetooth-state and location-provider changes, and unregistered
     * in onDestroy.
     */
    BleReceiver bleReceiver;
    /**
     * Acquired in onCreate with no timeout, so it stays held until onDestroy releases it.
     */
    PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two layouts differ in which views they contain, so later code null-checks views such
        // as tab4, tab5, btn_regist and status_text before using them.
        setContentView(App.getInstance().isB2b() ? R.layout.activity_main : R.layout.activity_main_b2c);
        // One try covers all setup. An exception at any step is only printed, and every step after
        // it is skipped, including receiver registration and the wake lock.
        try {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


            findViewById(R.id.right1).setOnClickListener(this);
            findViewById(R.id.right2).setOnClickListener(this);

            list = findViewById(R.id.list);
            list.setDivider(null);
            // The adapter shows one placeholder row when App has no devices, and otherwise one row
            // per device JSONObject.
            list.setAdapter(new BaseAdapter() {

                // Refreshed only in getCount, so getItem, getItemViewType and getView rely on
                // getCount having run since the last data change, which notifyDataSetChanged
                // causes.
                boolean none = true;

                @Override
                public int getCount() {
                    none = App.getInstance().getDeviceList().length() == 0;
                    // For example, an empty list gives none = true and a count of 1, the
                    // placeholder row. Three devices give 3.
                    return !none ? App.getInstance().getDeviceList().length() : 1;
                }

                @Override
                public Object getItem(int position) {
                    return none ? new Object() : App.getInstance().getDeviceList().optJSONObject(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public int getViewTypeCount() {
                    // Two types keep recycling correct: type 1 is the item_none placeholder and
                    // type 0 is a device row. A convertView is therefore never reused across the
                    // two layouts.
                    return 2;
                }

                @Override
                public int getItemViewType(int position) {
                    return none ? 1 : 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    if (none) {


                        // A recycled placeholder view is returned as is, because it has nothing to
                        // bind.
                        if (convertView == null) {

                            convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_none, null);
                        }

                    } else {

                        // Device rows are rebound on every call, because a recycled convertView
                        // still holds the text and click listeners of the row it last showed.
                        final JSONObject item = App.getInstance().getDeviceList().optJSONObject(position);
                        if (convertView == null) {
                            if (App.getInstance().isB2b()) {
                                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_a, null);
                            } else {

                                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_a_b2c, null);
                            }
                        }
                        TextView text = convertView.findViewById(R.id.text);
                        // B2B shows the MAC with the device id in parentheses when one exists, for
                        // example "AA:BB" and "1234" give "AA:BB(1234)", or just "AA:BB" when
                        // deviceId is empty. B2C shows only the device id.
                        text.setText(App.getInstance().isB2b() ? (item.optString("mac") + (!item.optString("deviceId").equals("") ? "(" + item.optString("deviceId") + ")" : "")) : item.optString("deviceId"));

                        // Only row layouts that contain btn_regist get this handler. In any other
                        // layout findViewById returns null and the step is skipped.
                        if (
                                convertView.findViewById(R.id.btn_regist) != null) {
                            // Switches the screen to the WebView panel by hand, without tab(), so
                            // the tab icons keep their current state.
                            convertView.findViewById(R.id.btn_regist).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    findViewById(R.id.web).setVisibility(View.VISIBLE);
                                    findViewById(R.id.list).setVisibility(View.GONE);
                                    findViewById(R.id.setting).setVisibility(View.GONE);
                                    ((WebView) findViewById(R.id.web)).loadUrl("https://b2c.carelink.example/m/elderInfo.do?deviceUid=" + item.optString("deviceId"));
                                }
                            });
                        }
                        convertView.findViewById(R.id.btn_x).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // confirm() passes the same listener to both buttons, so the which
                                // check is what separates YES from NO.
                                confirm("삭제하시겠습니까?", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            try {

                                                // Read before the local removal, then used to build
                                                // the server delete request.
                                                String deviceId = item.optString("deviceId");


                                                // Removal is keyed by MAC. The list is refreshed and
                                                // the scan service restarted before the server call,
                                                // so the device is gone locally whatever the server
                                                // answers.
                                                App.getInstance().deviceRemove(item.optString("mac"));
                                                ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                                                restartScan();

                                                // The response is ignored, so a failed server delete
                                                // is neither retried nor reported.
                                                App.getInstance().request("https://b2c.carelink.example/m/deleteDevice.do?deviceUid=" + deviceId, null, new App.HttpCallback() {
                                                    @Override
                                                    public void onComplete(boolean success, JSONObject response) {
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                    return convertView;
                }
            });

            // JavaScript, DOM storage, databases and cookies are enabled because the server pages
            // shown in this WebView rely on them.
            WebView web = findViewById(R.id.web);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            WebView.setWebContentsDebuggingEnabled(true);

            web.setWebChromeClient(new MyChromeClient());
            web.setWebViewClient(new MyWebViewClient());
            web.setLongClickable(true);
            web.setFocusable(true);
            web.setFocusableInTouchMode(true);
            // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
            settings.setBuiltInZoomControls(true);   // 줌 가능
            settings.setSupportZoom(true);
            settings.setDisplayZoomControls(false);  // 줌 버튼 없앰

            // Lets page script open windows. Window creation itself is left to MyChromeClient,
            // which does not override it.
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);
            settings.setDomStorageEnabled(true); //로컬 스토리지 허용
            settings.setDatabaseEnabled(true);
            settings.setAppCachePath("storage");
            settings.setAppCacheEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            // The third-party cookie API only exists from Lollipop on, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

            // Shows the first tab at startup. In B2B this builds the login URL from the current
            // device list.
            tab(0);


            // Bluetooth on/off and location provider changes are the two system events that can
            // affect BLE scanning. BleReceiver gets this activity so it can act on them.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            bleReceiver = new BleReceiver(this);
            registerReceiver(bleReceiver, filter);


            // The name says the service starts only when its conditions are met; restartScan uses
            // the same call.
            BleScanService.startIfReady(getApplicationContext());

            App.getInstance().dozePower(this);

            App.getInstance().sendEvent("MainActivity Start");

            // A partial wake lock keeps the CPU running with the screen off, alongside
            // FLAG_KEEP_SCREEN_ON above.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            wakeLock.acquire();

            findViewById(R.id.tab1).setOnClickListener(this);
            findViewById(R.id.tab2).setOnClickListener(this);
            findViewById(R.id.tab3).setOnClickListener(this);

            // The three-tab layout has no tab4 or tab5, and these checks let the same code run on
            // it.
            if (findViewById(R.id.tab4) != null)
                findViewById(R.id.tab4).setOnClickListener(this);
            if (findViewById(R.id.tab5) != null)
                findViewById(R.id.tab5).setOnClickListener(this);


            initSetting();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Labels the settings rows and wires them to onClick, whose item1–item8 cases must stay in the
     * same order as these labels. B2B uses five rows and B2C uses eight. The version line comes
     * from the installed package. A NameNotFoundException is thrown to the caller, and in onCreate
     * that caller's catch absorbs it.
     */
    public void initSetting() throws PackageManager.NameNotFoundException {


        if (App.getInstance().isB2b()) {
            ((TextView) findViewById(R.id.item1).findViewById(R.id.text)).setText("도움말");
            ((TextView) findViewById(R.id.item2).findViewById(R.id.text)).setText("Q&A");
            ((TextView) findViewById(R.id.item3).findViewById(R.id.text)).setText("개인정보 취급방침");
            ((TextView) findViewById(R.id.item4).findViewById(R.id.text)).setText("사용자 이용약관");
            ((TextView) findViewById(R.id.item5).findViewById(R.id.text)).setText("위치정보 서비스 이용약관");
            findViewById(R.id.item1).setOnClickListener(this);
            findViewById(R.id.item2).setOnClickListener(this);
            findViewById(R.id.item3).setOnClickListener(this);
            findViewById(R.id.item4).setOnClickListener(this);
            findViewById(R.id.item5).setOnClickListener(this);

            findViewById(R.id.edit).setOnClickListener(this);


            ((TextView) findViewById(R.id.version)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName
            );

        } else {
            ((TextView) findViewById(R.id.item1).findViewById(R.id.text)).setText("도움말");
            ((TextView) findViewById(R.id.item2).findViewById(R.id.text)).setText("FAQ");
            ((TextView) findViewById(R.id.item3).findViewById(R.id.text)).setText("Q&A");
            ((TextView) findViewById(R.id.item4).findViewById(R.id.text)).setText("1:1상담");
            ((TextView) findViewById(R.id.item5).findViewById(R.id.text)).setText("푸시 알람");
            ((TextView) findViewById(R.id.item6).findViewById(R.id.text)).setText("개인정보 취급방침");
            ((TextView) findViewById(R.id.item7).findViewById(R.id.text)).setText("사용자 이용약관");
            ((TextView) findViewById(R.id.item8).findViewById(R.id.text)).setText("위치정보 서비스 이용약관");
            findViewById(R.id.item1).setOnClickListener(this);
            findViewById(R.id.item2).setOnClickListener(this);
            findViewById(R.id.item3).setOnClickListener(this);
            findViewById(R.id.item4).setOnClickListener(this);
            findViewById(R.id.item5).setOnClickListener(this);
            findViewById(R.id.item6).setOnClickListener(this);
            findViewById(R.id.item7).setOnClickListener(this);
            findViewById(R.id.item8).setOnClickListener(this);

            findViewById(R.id.edit).setOnClickListener(this);


            ((TextView) findViewById(R.id.version)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName
            );
        }
    }

    /**
     * Fetches member info and fills the settings header. The success flag is not consulted. A
     * response without siteNm gets the generic placeholder, and any exception while reading the
     * response is caught and printed. Called on each onResume and when the settings tab opens.
     */
    public void updateSetting() {


        if (App.getInstance().isB2b()) {
            App.getInstance().request("https://udid.carelink.example/member/memberGetView.do", null, new App.HttpCallback() {
                @Override
                public void onComplete(boolean success, JSONObject res) {
                    try {

                        if (res.optString("siteNm").equals("")) {
                            ((TextView) findViewById(R.id.name)).setText("회원 정보");
                        } else {

                            ((TextView) findViewById(R.id.name)).setText(String.format("%s %s(%s)", res.optString("siteNm"), res.optString("userNm"), res.optString("userId")));

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {

            App.getInstance().request("https://b2c.carelink.example/m/memberGetView.do", null, new App.HttpCallback() {
                @Override
                public void onComplete(boolean success, JSONObject res) {
                    try {

                        // B2C also gates on siteNm, but shows only the user name and id, across
                        // two text views.
                        if (res.optString("siteNm").equals("")) {
                            ((TextView) findViewById(R.id.name)).setText("회원 정보");
                        } else {

                            ((TextView) findViewById(R.id.name)).setText(String.format("안녕하세요\n%s님", res.optString("userNm")));
                            ((TextView) findViewById(R.id.name2)).setText(res.optString("userId"));

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Settings rows open full-page WebViewActivity screens, right1 adds a device, right2 shows
        // the push page in the embedded WebView, and the tab buttons map to tab indexes 0–4.
        switch (v.getId()) {

            case R.id.item1:

                if (App.getInstance().isB2b()) {
                    WebViewActivity.goUrlAbsolute("https://udid.carelink.example/member/memberHelp.do", "도움말");
                } else {
                    WebViewActivity.goUrlAbsolute("https://b2c.carelink.example/m/HelpMain.do", "도움말");
                }
                break;
            case R.id.item2:

                if (App.getInstance().isB2b()) {
                    WebViewActivity.goUrlAbsolute("https://udid.carelink.example/member/memberQna.do", "Q&A");
                } else {
                    WebViewActivity.goUrlAbsolute("https://b2c.carelink.example/m/faqMain.do", "FAQ");
                }
                break;

            case R.id.item3:

                if (App.getInstance().isB2b()) {
                    WebViewActivity.goUrlAbsolute("https://udid.carelink.example/member/memberPrivacy.do", "개인정보 취급방침");
                } else {
                    WebViewActivity.goUrlAbsolute("https://b2c.carelink.example/m/qnaMain.do", "Q&A");
                }
                break;

            case R.id.item4:

                if (App.getInstance().isB2b()) {
                    WebViewActivity.goUrlAbsolute("https://udid.carelink.example/member/memberTermOfUse.do", "사용자 이용약관");
                } else {
                    WebViewActivity.goUrlAbsolute("http://pf.kakao.com/_example/chat", "1:1상담");

                }
                break;

            case R.id.item5:

                if (App.getInstance().isB2b()) {
                    WebViewActivity.goUrlAbsolute("https://udid.carelink.example/member/memberGPSTermOfUse.do", "위치정보 서비스 이용약관");
                } else {
                    WebViewActivity.goUrlAbsolute("https://b2c.carelink.example/m/pushMain.do", "푸시 알람");
                }
                break;
            // item6 to item8 exist only in the eight-row B2C settings, so these cases have no
            // variant check.
            case R.id.item6:
                WebViewActivity.goUrlAbsolute("https://b2c.carelink.example/member/memberPrivacy.do", "개인정보 취급방침");
                break;
            case R.id.item7:
                WebViewActivity.goUrlAbsolute("https://b2c.carelink.example/member/memberTermOfUse.do", "사용자 이용약관");
                break;
            case R.id.item8:
                WebViewActivity.goUrlAbsolute("https://b2c.carelink.example/member/memberGPSTermOfUse.do", "위치정보 서비스 이용약관");
                break;

            case R.id.right1:

                // Only B2C caps the device count. With 3 or more devices already registered, the
                // alert is shown and no dialog opens. B2B has no cap.
                if (!App.getInstance().isB2b())
                    if (App.getInstance().getDeviceLength() >= 3) {
                        showAlert("최대 3개까지만 기기 등록가능합니다");
                        return;
                    }

                popupDevice();
                break;
            case R.id.right2:

                // Switches panels by hand as the row register button does, leaving the tab icons
                // unchanged.
                findViewById(R.id.web).setVisibility(View.VISIBLE);
                findViewById(R.id.list).setVisibility(View.GONE);
                findViewById(R.id.setting).setVisibility(View.GONE);
                ((WebView) findViewById(R.id.web)).loadUrl("https://b2c.carelink.example/m/pushMain.do  ");

                break;

            case R.id.edit:
                if (App.getInstance().isB2b()) {
                    WebViewActivity.goUrlAbsolute("https://udid.carelink.example/member/memberEdit.do", "회원 정보 수정");
                } else {
                    WebViewActivity.goUrlAbsolute("https://b2c.carelink.example/m/memberEdit.do", "회원 정보 수정");
                }

                break;

            case R.id.tab1:
                tab(0);
                break;
            case R.id.tab2:
                tab(1);
                break;
            case R.id.tab3:
                tab(2);
                break;
            case R.id.tab4:
                tab(3);
                break;
            case R.id.tab5:
                tab(4);
                break;
        }
    }

    /**
     * Accepts only ids of 8 or 12 characters. For example, a 12-character id starts a BLE listen,
     * while "123" shows the alert and returns false. True means only that listening began, not
     * that the device was found. The progress indicator stays up until the listen callback fires.
     * Callers: the typed-number dialog and the QR scan result.
     */
    public boolean checkDeviceIdAndAdd(String deviceId) {
        if (deviceId != null && (deviceId.length() == 12 || deviceId.length() == 8)) {
            showIndicator();
            new BleManager(this).listen(deviceId, new BleManager.ListenCallback() {
                @Override
                public void onListen(String foundDeviceId, String mac) {
                    hideIndicator();

                    // A null id means the device was not heard, so nothing is stored. Scanning is
                    // restarted in both cases.
                    if (foundDeviceId != null) {
                        // Stores the MAC reported by the listen together with the id the device
                        // reported, not the id that was typed.
                        App.getInstance().deviceAdd(mac, foundDeviceId);
                        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();

                        // Only the request is sent; its response is ignored.
                        App.getInstance().request("https://b2c.carelink.example/m/elderInfo.do?deviceUid=" + foundDeviceId, null, new App.HttpCallback() {
                            @Override
                            public void onComplete(boolean success, JSONObject response) {
                            }
                        });

                        // Index 1 is the device list in B2B and the second web page in B2C.
                        tab(1);
                    }

                    restartScan();

                }
            });
        } else {
            showAlert("잘못된 deviceId 입니다 " + deviceId);
            return false;
        }

        return true;
    }

    /**
     * Highlights one tab icon and shows its panel. The ids, on-icon and off-icon arrays are
     * parallel, so they must keep the same length and order. The B2B layout has three tabs: 0 web,
     * 1 list, 2 settings. The B2C layout has five: 0–2 web pages, 3 list, 4 settings.
     */
    public void tab(int position) {

        int[] ids = new int[]{R.id.tab1, R.id.tab2, R.id.tab3};
        int[] overResIds = new int[]{R.drawable.user_on, R.drawable.monitor_on, R.drawable.setting_on};
        int[] outResIds = new int[]{R.drawable.user_off, R.drawable.monitor_off, R.drawable.setting_off};

        if (!App.getInstance().isB2b()) {
            ids = new int[]{R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};
            overResIds = new int[]{R.drawable.home_on, R.drawable.ai_on, R.drawable.stats_on, R.drawable.device_on, R.drawable.mypage_on
            };
            outResIds = new int[]{R.drawable.home_off, R.drawable.ai_off, R.drawable.stats_off, R.drawable.device_off, R.drawable.mypage_off
            };
        }

        // Every tab gets an icon each call, so the previously selected tab is turned off without
        // tracking it.
        for (int i = 0; i < ids.length; i++) {
            ((ImageView) findViewById(ids[i])).setImageResource(position == i ? overResIds[i] : outResIds[i]);
        }

        if (App.getInstance().isB2b()) {
            findViewById(R.id.web).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            findViewById(R.id.list).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            findViewById(R.id.setting).setVisibility(position == 2 ? View.VISIBLE : View.GONE);

            if (position == 0) {

                String deviceId = "";
                // Builds a comma-separated id string, using the device id when an entry has one
                // and its MAC otherwise. For example, [{deviceId:"A"},{mac:"M"}] gives "A,M". An
                // empty list leaves the string empty.
                for (JSONObject item : App.getInstance().getDeviceMacList()) {

                    deviceId += (deviceId.equals("") ? "" : ",") + item.optString(item.has("deviceId") ? "deviceId" : "mac");

                }

                // The app's UDID and the joined ids go into the login URL as query parameters, as
                // built, without encoding.
                String initUrl = "https://udid.carelink.example/member/indexMemberLogin.do?clientUid=" + App.getInstance().getUdid() + "&deviceUid=" + deviceId;
                ((WebView) findViewById(R.id.web)).loadUrl(initUrl);


            } else if (position == 2) {

                updateSetting();
            }

        } else {

            findViewById(R.id.web).setVisibility(position == 0 || position == 1 || position == 2 ? View.VISIBLE : View.GONE);
            findViewById(R.id.list).setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            findViewById(R.id.setting).setVisibility(position == 4 ? View.VISIBLE : View.GONE);

            // Tab 3 only shows the device list and loads nothing, so the WebView keeps whatever
            // page it last had.
            if (position == 0) {

                ((WebView) findViewById(R.id.web)).loadUrl("https://b2c.carelink.example/m/main.do");
            } else if (position == 1) {

                ((WebView) findViewById(R.id.web)).loadUrl("https://b2c.carelink.example/m/aiDolbomMain.do");
            } else if (position == 2) {

                ((WebView) findViewById(R.id.web)).loadUrl("https://b2c.carelink.example/m/statisticMain.do");
            } else if (position == 3) {


            } else if (position == 4) {

                updateSetting();
            }
        }
    }

    /**
     * Stops the scan service first so that startIfReady starts a fresh one. The service is only
     * restarted when startIfReady's conditions hold.
     */
    public void restartScan() {
        stopService(new Intent(this, BleScanService.class));
        BleScanService.startIfReady(getApplicationContext());
    }

    /**
     * Starts a ZXing scan in a locked portrait capture activity once the camera permission is
     * granted. If it is denied, nothing happens. The scan result arrives in onActivityResult.
     */
    public void goQrCode(View v) {
        DevilPermission.getInstance().request(this, new String[]{Manifest.permission.CAMERA}, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                    integrator.setOrientationLocked(true);
                    integrator.setBeepEnabled(true);
                    integrator.setCaptureActivity(CaptureActivityPortrait.class);
                    integrator.initiateScan();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            // For request codes that are not ZXing's, parseActivityResult returns null. A
            // cancelled scan returns null contents. Only scanned text goes on to the id length
            // check.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null && result.getContents() != null)
                checkDeviceIdAndAdd(result.getContents());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Forwards the result so DevilPermission can run the callback given to its request, such
        // as the one in goQrCode.
        DevilPermission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Writes a status line when the layout has status_text. Otherwise it does nothing.
     */
    public void status(String s) {
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(s);
        }
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("WEBVIEW", url);


            if (url.startsWith("intent://")) {

                try {
                    // Adding CATEGORY_BROWSABLE and clearing the component and selector limits the
                    // parsed intent to activities that accept browsable links, so the page cannot
                    // name a component directly.
                    Intent intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    List<ResolveInfo> handlers = getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (handlers != null && handlers.size() > 0) {

                        // NEW_TASK is needed because the activity is started from the application
                        // context, not the activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getApplicationContext().startActivity(intent);

                    } else if (intent != null && url.startsWith("intent:")) {
                        // When no app can handle the link, the intent's package is opened in the
                        // store, first with a market: link and then with a web store link if no
                        // market app exists.
                        String packageName = intent.getPackage();
                        String marketUrl = "market://details?id=" + packageName;
                        try {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getApplicationContext().startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {

                            getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // False lets the WebView load the URL itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }
    }

    /**
     * Shows page alerts and confirms as native dialogs. Each one is non-cancelable, so the
     * JsResult is always settled by a button and page script does not stay blocked.
     */
    public class MyChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            new android.app.AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

            // Returning true tells the WebView the alert is handled here and it must not show its
            // own.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new android.app.AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // This listener belongs only to the positive button, so the check
                            // always passes here. The negative button settles the result with
                            // cancel.
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                result.confirm();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this activity with App and JevilInstance each time it resumes. popupDevice
        // takes its dialog's activity from JevilInstance.
        App.getInstance().setMainActivity(this);

        // Starts or restarts the one-minute raw-data check.
        tick();

        JevilInstance.getCurrentInstance().setActivity(this);

        // Refreshes the settings header on each return to the screen, whichever tab shows.
        updateSetting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's registration and wake lock. Both are null-checked because an exception
        // in onCreate can skip them.
        if (bleReceiver != null) unregisterReceiver(bleReceiver);
        if (wakeLock != null) wakeLock.release();
    }

    /**
     * Runs once a minute through tick(). When the last raw-data send is more than 300 × 1000 ms (5
     * minutes) old, the scan is restarted. A timestamp of 0 or less means nothing was sent yet and
     * never triggers a restart.
     */
    Runnable checker = new Runnable() {
        @Override
        public void run() {
            try {

                long last = App.getInstance().getLastRawdataSent();

                App.getInstance().sendEvent("Tick");

                // restart scanning when no raw data has been sent for 5 minutes
                if (last > 0 && System.currentTimeMillis() - last > 300 * 1000) {
                    // Resetting the timestamp first means the next restart needs another full 5
                    // minutes of silence. For example, silence since minute 0 restarts at about
                    // minute 6 and next at about minute 12, not every minute.
                    App.getInstance().setLastRawdataSent(System.currentTimeMillis());
                    restartScan();
                }
                // Rescheduling sits inside the try, so an exception before it stops the cycle
                // until tick() is called again from onResume.
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uses status_text only as a handler for the main thread. Removing the pending checker first
     * keeps repeated onResume calls from stacking timers. A layout without status_text gets no
     * check.
     */
    public void tick() {
        if (findViewById(R.id.status_text) != null) {
            findViewById(R.id.status_text).removeCallbacks(checker);
            findViewById(R.id.status_text).postDelayed(checker, 1000 * 60);
        }
    }

    /**
     * Offers two ways to add a device: typing a number, then checkDeviceIdAndAdd, or a QR scan
     * through goQrCode. Each option's key equals its value, and onSelect compares against the
     * first option's key.
     */
    public void popupDevice() {
        try {

            final JSONArray items = new JSONArray()
                    .put(new JSONObject()
                            .put("key", "기기 번호 입력")
                            .put("value", "기기 번호 입력")
                    )
                    .put(new JSONObject()
                            .put("key", "QR 코드로 입력")
                            .put("value", "QR 코드로 입력")
                    );
            JSONObject data = new JSONObject();
            // The dialog's context comes from JevilInstance, which onResume set to this activity.
            DevilSelectDialog dialog = new DevilSelectDialog(JevilInstance.getCurrentInstance().getActivity(), items, data, new DevilSelectDialog.SelectListener() {
                @Override
                public void onSelect(int index, String key) {
                    try {

                        if (key.equals("기기 번호 입력")) {
                            DeviceDialog deviceDialog = new DeviceDialog(MainActivity.this, new DeviceDialog.SelectListener() {
                                @Override
                                public void onSelect(String deviceId) {

                                    checkDeviceIdAndAdd(deviceId);
                                }
                            });
                            deviceDialog.show();
                            return;
                        } else {
                            goQrCode(null);

                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons call the same listener, so it must check which. A cancelled dialog calls
     * neither.
     */
    public void confirm(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton("YES", listener)
                .setNegativeButton("NO", listener)
                .setCancelable(true)
                .create()
                .show();
    }
}
