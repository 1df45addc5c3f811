/*
 * Runs MainActivity in the b2b flavour with two stored devices, the second without a deviceId, and
 * checks the three b2b tabs. The member page address carries the phone's ANDROID_ID and a
 * comma-separated device list that falls back to the mac. The device list labels each row as mac
 * with the id in parentheses. The settings tab shows site, name and id once the held member
 * request is answered.
 */
package kr.co.ralnodor.template;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import kr.co.ralnodor.template.core.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs in the b2b build only: -Dapp.package=kr.co.craders.hygerab2b -Dtest='*B2bTest'. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityB2bTest {
    /**
     * Created before each test, so requests the activity queues during setup are recorded.
     */
    HeldRequests requests;

    @Before
    public void hold() {
        requests = new HeldRequests();
    }

    @After
    public void release() {
        // Cancels the held requests and restarts the shared queue, so the next test starts with a
        // running queue.
        requests.release();
    }

    @Test
    public void b2bTabsRowsAndMemberName() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("kr.co.craders.hygerab2b", app.getPackageName());
        assertTrue(App.getInstance().isB2b());
        // commit writes synchronously, so the list is stored before the activity is built.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString(App.DEVICE_LIST_KEY,
                "[{\"mac\":\"AA:BB:CC:DD:EE:01\",\"deviceId\":\"0a0b0c0d\"},{\"mac\":\"AA:BB:CC:DD:EE:02\"}]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.idle();

        // tab 1: the member page names this phone and its devices (the id, or the mac of a device without one)
        String udid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // deviceUid has one entry per device: its id when present, otherwise its mac, giving
        // 0a0b0c0d and then the second mac.
        assertEquals("https://udid.carelink.example/member/indexMemberLogin.do?clientUid=" + udid + "&deviceUid=0a0b0c0d,AA:BB:CC:DD:EE:02",
                shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals(R.drawable.user_on, MainActivityTest.resId(main, R.id.tab1));

        // tab 2: the list, each row "mac(deviceId)"
        main.findViewById(R.id.tab2).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.list).getVisibility());
        assertEquals(R.drawable.monitor_on, MainActivityTest.resId(main, R.id.tab2));
        assertEquals(R.drawable.user_off, MainActivityTest.resId(main, R.id.tab1));
        assertEquals("AA:BB:CC:DD:EE:01(0a0b0c0d)", MainActivityTest.text(MainActivityTest.row(main, 0).findViewById(R.id.text)));
        assertEquals("AA:BB:CC:DD:EE:02", MainActivityTest.text(MainActivityTest.row(main, 1).findViewById(R.id.text)));

        // tab 3: settings, with the member's site, name and id
        main.findViewById(R.id.tab3).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting).getVisibility());
        assertEquals(R.drawable.setting_on, MainActivityTest.resId(main, R.id.tab3));
        // answer hands this JSON to the member request's listener directly; the name text then
        // joins the values as site, name, then id in parentheses.
        HeldRequests.answer(requests.last("https://udid.carelink.example/member/memberGetView.do"),
                new JSONObject().put("siteNm", "요양원").put("userNm", "홍길동").put("userId", "hong"));
        assertEquals("요양원 홍길동(hong)", MainActivityTest.text(main.findViewById(R.id.name)));
    }
}
