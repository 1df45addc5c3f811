/*
 * Process-wide singleton that keeps login state, paired devices and deep link state, persisting
 * them in the private "pref" SharedPreferences file, and sends requests through the shared Volley
 * queue. init must store a Context before the first getInstance, because the constructor reads the
 * saved TOKEN and getInstance compares the package name to set the b2b flag. sendData and
 * sendDataV2 stamp lastRawdataSent, build a JSON body with a collectedAt time and queue it;
 * sendDataV2 picks its endpoint and fields by isB2b. request sends GET or POST with the login
 * token in a header and reports to an HttpCallback. Paired devices live as a JSON array string of
 * mac and deviceId objects under DEVICE_LIST.
 */
package kr.co.ralnodor.template.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.template.MainActivity;
import kr.co.ralnodor.template.R;
import kr.co.ralnodor.volley.StringRequestJson;
import kr.co.ralnodor.volley.VolleyInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public class App {

    public final static String DEVIL_PROJECT_ID = "YOUR_DEVIL_PROJECT_ID";

    /**
     * Key for the JSON array string of paired devices; getDeviceList reads the same literal
     * "DEVICE_LIST".
     */
    public final static String DEVICE_LIST_KEY = "DEVICE_LIST";

    private static Context context;

    private static App instance;

    /**
     * Set only through setMainActivity.
     */
    MainActivity activity;

    /**
     * Cache filled on first getUdid call.
     */
    String android_id;

    JSONObject member = null;

    /**
     * Cleared by logout; read by callers through isReadyDeepLink.
     */
    boolean readyDeepLink = false;
    /**
     * Held until consumeReservedDeepLink clears it.
     */
    Uri reservedDeepLink = null;

    SimpleDateFormat format = new SimpleDateFormat("M/dd/yyyy h:mm:ss a");

    /**
     * Formats collectedAt in the device's default time zone with a 24-hour clock and no zone
     * suffix.
     */
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void init(Context context) {
        App.context = context;
    }


    /**
     * If reading preferences throws, the trace is printed and loginToken stays null, so isLogin
     * reports false.
     */
    public App() {
        try {
            loginToken = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("TOKEN", null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Created lazily on first call. b2b is set here from a package name comparison, overriding the
     * field's default of true, so it is true only when the names match exactly.
     */
    public static App getInstance() {
        if (instance == null) {
            instance = new App();
            instance.b2b = context.getPackageName().equals("kr.co.craders.hygerab2b");
        }
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public void setReadyDeepLink(boolean readyDeepLink) {
        this.readyDeepLink = readyDeepLink;
    }

    public boolean isReadyDeepLink() {
        return readyDeepLink;
    }

    public void setReservedDeepLink(Uri uri) {
        this.reservedDeepLink = uri;
    }

    public void consumeReservedDeepLink() {

        if(reservedDeepLink == null) {
            return;
        }

        // Known deep link paths are checked, but no page is opened for them here.
        if(!reservedDeepLink.getPath().equals("/share")) {
            reservedDeepLink.getPath().equals("/product");
        }

        // Clearing makes the link single-use: a second call returns at the null check.
        reservedDeepLink = null;
    }

    /**
     * ANDROID_ID is read once and cached; the same value goes into the sendData URL, the
     * sendDataV2 body and the push registration.
     */
    public String getUdid() {
        if(android_id == null) {
            android_id  = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return android_id;
    }

    public boolean isLogin() {
        return loginToken != null;
    }

    public void logout() {
        // createInstance is called before CookieManager, as older platform versions require.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // API 21 added removeAllCookies (null means no completion callback); older versions use
        // the deprecated removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }

        // Removes the persisted token with a synchronous commit, then clears the in-memory member,
        // token and deep link readiness to match.
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().remove("TOKEN").commit();
        member = null;
        loginToken = null;
        setReadyDeepLink(false);
    }

    public void sendEvent(String evt_name) {
        sendEvent(evt_name, null, null);
    }

    public void sendEvent(String evt_name, String device_udid, String custom) {
    }

    /**
     * -1 until the first send. It is set before the request is queued, so it records the last
     * attempt, not a confirmed delivery.
     */
    long lastRawdataSent = -1;

    public interface HttpStringCallback {
        public void onComplete(boolean success, String response);
    }

    public interface HttpCallback {
        public void onComplete(boolean success, JSONObject json);
    }


    /**
     * The URL path ends with this device's ANDROID_ID and the body carries deviceUid, rawdata and
     * collectedAt. Success is only printed; on failure sendEvent is also called, with any
     * exception printed.
     */
    public void sendData(String deviceUdid, String rawdata) throws Exception {
        lastRawdataSent = System.currentTimeMillis();

        String url = "https://blelogs.medband.example/api/v1/blegw/rawdata/" + getUdid();
        Date now = new Date(System.currentTimeMillis());
        String collectedAt = sf.format(now);

        // Declared final so the anonymous request's getBody can capture it.
        final JSONObject fdata = new JSONObject()
                .put("deviceUid", deviceUdid)
                .put("rawdata", rawdata)
                .put("collectedAt", collectedAt);

        StringRequestJson stringRequest = new StringRequestJson(url, new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("success");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    System.out.println("fail");
                    App.getInstance().sendEvent("Send Data Fail");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }) {
            // Headers are replaced wholesale, so only Content-Type is sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return fdata.toString().getBytes("utf-8");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return null;
            }
        };
        VolleyInstance.getInstance().getRequestQueue().add(stringRequest);
    }

    boolean b2b = true;

    public boolean isB2b() {
        return b2b;
    }

    /**
     * Same flow as sendData with a per-deployment body. B2B sends divCd "B" and an empty userId;
     * otherwise the URL and body are replaced to send divCd "C" and getLoginEmail as userId.
     * clientUid is always this device's ANDROID_ID.
     */
    public void sendDataV2(String rawdata) throws Exception {
        lastRawdataSent = System.currentTimeMillis();

        Date now = new Date(System.currentTimeMillis());
        String collectedAt = sf.format(now);


        JSONObject fdata = new JSONObject()
                .put("clientUid", getUdid())
                .put("rawdata", rawdata)
                .put("userId", "")
                .put("divCd", "B")
                .put("collectedAt", collectedAt);


        // Used as is only when isB2b is true; reassigned a few lines below for the other case.
        String url = "  https://ublelogs.medband.example/api/v1/blegw/uclip/b2b";

        if(!isB2b()) {
            url = "https://ublelogs.medband.example/api/v1/blegw/uclip/b2c";
            fdata = new JSONObject()
                    .put("clientUid", getUdid())
                    .put("rawdata", rawdata)
                    .put("userId", getLoginEmail())
                    .put("divCd", "C")
                    .put("collectedAt", collectedAt);
        }

        // fdata may be reassigned above, so a final copy is needed for the anonymous class's
        // getBody.
        final JSONObject body = fdata;

        StringRequestJson stringRequest = new StringRequestJson(url, new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("success");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    System.out.println("fail");
                    App.getInstance().sendEvent("Send Data Fail");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body.toString().getBytes("utf-8");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return null;
            }
        };
        VolleyInstance.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Stored under "FCM" and committed synchronously; sendPush reads it later.
     */
    public void savePushToken(String token) {
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("FCM", token).commit();
    }

    /**
     * Returns early when no token has been saved. Otherwise it sends the token, ANDROID_ID and
     * "android" as query parameters to Config.HOST_API + "/push/key"; the response is logged and
     * errors are ignored.
     */
    public void sendPush() {
        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            String fcmToken = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("FCM", null);

            if(fcmToken == null) {
                return;
            }

            String url = Config.HOST_API + "/push/key?fcm=" + fcmToken + "&udid=" + android_id + "&os=android";

            StringRequestJson stringRequest = new StringRequestJson(url, null, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("push", response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
            });
            VolleyInstance.getInstance().getRequestQueue().add(stringRequest);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loaded from TOKEN by the constructor and kept in step with it by the save, remove and logout
     * methods; null means logged out.
     */
    String loginToken;

    public void saveLoginToken(String token) {
        loginToken = token;
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit();
    }

    public void removeLoginToken() {
        loginToken = null;
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().remove("TOKEN").commit();
    }

    public String getLoginToken() {
        return loginToken;
    }

    /**
     * Returns 0 when nothing is stored (default "[]") and also when the stored string fails to
     * parse.
     */
    public int getDeviceLength() {
        int length = 0;
        try {
            String deviceListString = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString(DEVICE_LIST_KEY, "[]");
            JSONArray array = new JSONArray(deviceListString);
            return array.length();
        } catch (Exception ex) {

        }

        return length;
    }

    /**
     * Null or empty macs are ignored. The mac is uppercased before both the duplicate check and
     * storage, so "aa:bb" and "AA:BB" count as one device. A mac already stored returns early,
     * leaving its deviceId unchanged. Exceptions are printed and nothing is written.
     */
    public void deviceAdd(String mac, String deviceId) {
        try {
            if(mac == null || mac.isEmpty()) {
                return;
            }

            mac = mac.toUpperCase();

            SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
            String deviceListString = pref.getString(DEVICE_LIST_KEY, "[]");
            JSONArray array = new JSONArray(deviceListString);

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if(json.optString("mac").equals(mac)) {
                    return;
                }
            }

            JSONObject content = new JSONObject();
            content.put("mac", mac);
            content.put("deviceId", deviceId);

            array.put(content);

            pref.edit().putString(App.DEVICE_LIST_KEY, array.toString()).commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Keeps every entry whose stored mac differs and writes the filtered array back. The match is
     * exact and case-sensitive against the stored form, e.g. "aa:bb" does not match a stored
     * "AA:BB". Parse errors propagate to the caller.
     */
    public void deviceRemove(String mac) throws Exception {
        if(mac == null || mac.isEmpty()) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String deviceListString = pref.getString(DEVICE_LIST_KEY, "[]");
        JSONArray array = new JSONArray(deviceListString);

        JSONArray removeArray = new JSONArray();

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if(!json.optString("mac").equals(mac)) {
                removeArray.put(json);
            }
        }

        pref.edit().putString(App.DEVICE_LIST_KEY, removeArray.toString()).commit();
    }

    /**
     * Returns the stored objects in insertion order, or an empty list if parsing fails.
     */
    public List<JSONObject> getDeviceMacList() {
        List<JSONObject> result = new ArrayList<>();
        try {
            String deviceListString = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString(DEVICE_LIST_KEY, "[]");
            JSONArray array = new JSONArray(deviceListString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                result.add(json);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }



    /**
     * The same data as a JSONArray; an empty array on parse failure.
     */
    public JSONArray getDeviceList() {
        try {
            String deviceListString = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("DEVICE_LIST", "[]");

            return new JSONArray(deviceListString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new JSONArray();
    }

    public void setMainActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Below API 23 (M) this does nothing. On newer versions a yes/no dialog appears only when the
     * app is not exempt from battery optimizations; yes opens the system request screen.
     */
    public void dozePower(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
            if (!isIgnoringBatteryOptimizations) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(DialogInterface.BUTTON_POSITIVE == which) {
                            try {
                                // The "package:" URI names this app to the settings screen; launch
                                // failures go to DevilExceptionHandler instead of throwing.
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivityForResult(intent, 0);
                            } catch (Exception exception) {
                                DevilExceptionHandler.handle(exception);
                            }
                        }
                    }
                };
                new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage("절전모드를 해제해주셔야 원활한 데이터 수집이 가능합니다. 절전 모드를 해제하시겠습니까?")
                        .setPositiveButton("예", listener)
                        .setNegativeButton("아니오", listener)
                        .setCancelable(true)
                        .create()
                        .show();
            }
        }
    }

    public long getLastRawdataSent() {
        return lastRawdataSent;
    }

    public void setLastRawdataSent(long lastRawdataSent) {
        this.lastRawdataSent = lastRawdataSent;
    }

    /**
     * A null data map gives a GET with no body; any non-null map, even an empty one, gives a POST.
     * Null values are removed from the caller's map and left out of the body. Iterating over a
     * toArray copy lets the loop remove from the map safely. Example: {a:"1", b:null} sends
     * {"a":"1"} and leaves data as {a:"1"}.
     */
    public void request(String url, Map<String, String> data, final HttpCallback callback) {
        final JSONObject json = new JSONObject();
        if(data != null) {
            try {
                for (Object key : data.keySet().toArray()) {
                    if (data.get(key) == null) {
                        data.remove(key);
                    } else {
                        json.put((String) key, data.get(key));
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        JsonObjectRequest jsonRequest =
                new JsonObjectRequest(data == null ? Request.Method.GET : Request.Method.POST, url, data == null ? null : json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onComplete(true, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try{
                            JSONObject failJSON = new JSONObject();
                            failJSON.put("msg", "일시적인 네트워크 오류가 발생하였습니다.");
                            callback.onComplete(false, failJSON);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("x-access-token", App.getInstance().getLoginToken());
                        return headers;
                    }
                };
        VolleyInstance.getInstance().getRequestQueue().add(jsonRequest);
    }

    /**
     * Returns a fixed string whatever the login state; sendDataV2 sends it as userId outside B2B.
     */
    public String getLoginEmail() {
        return "tester@mail.example";
    }

}
