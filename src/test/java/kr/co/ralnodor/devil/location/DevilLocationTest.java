/*
 * Tests DevilLocation's current-location answer and its three address lookups without any network.
 * Fixes come from a shadowed LocationManager. Lookups go through the shared Volley queue, which
 * the test stops and taps with an event listener so that each queued request is captured in order.
 * The test then completes each request by delivering a canned JSON answer or an error directly.
 * KeyedActivity supplies an API key through overridden resources, and the finally block restores
 * the queue for later tests.
 */
package kr.co.ralnodor.devil.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.volley.VolleyInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DevilLocationTest {

    /** An activity whose resources hold the google_place_api_key string the app itself does not ship. */
    public static class KeyedActivity extends Activity {
        /**
         * Built once on first use, on top of the real assets, display metrics and configuration.
         */
        Resources keyed;

        @Override
        public Resources getResources() {
            if (keyed == null) {
                Resources r = super.getResources();
                keyed = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        // getIdentifier and getString agree on one id, so looking up
                        // google_place_api_key by name and then by id yields "KEY". Every other
                        // name falls through to the real resources.
                        return "google_place_api_key".equals(name) ? 0x7f7f0001 : super.getIdentifier(name, type, pkg);
                    }

                    @Override
                    public String getString(int id) {
                        return id == 0x7f7f0001 ? "KEY" : super.getString(id);
                    }
                };
            }
            return keyed;
        }
    }

    private static Activity start(Class<? extends Activity> type) {
        // Location permissions are granted before the activity exists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Each started activity replaces the one held by the current JevilInstance, so the latest
        // start call decides which one it holds.
        JevilInstance.getCurrentInstance().setActivity(activity);
        return activity;
    }

    private static Location fix(double lat, double lng) {
        // Uses the network provider, matching the provider the tests enable and cache fixes for.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Gathers every throwable logged under the "Trace" tag, one per line, so the assertion message
     * shows them if the expected text is missing.
     */
    private static String errors() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Trace")) {
            text.append(item.throwable).append('\n');
        }
        return text.toString();
    }

    @Test
    public void currentLocationAnswersTheNetworkFixOrFailure() throws Exception {
        Activity activity = start(Activity.class);
        ShadowLocationManager lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        List<String> answers = new ArrayList<>();

        // With location services off, the first call fails at once with code "location".
        lm.setLocationEnabled(false);
        DevilLocation.getInstance().getCurrentLocation(activity, res -> answers.add(String.valueOf(res)));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With the network provider on but no cached fix, nothing is answered yet. The simulated
        // fix of 35.5, 129.25 then becomes the second answer after the looper runs.
        DevilLocation.getInstance().getCurrentLocation(activity, res -> answers.add(String.valueOf(res)));
        // no cached fix: the next network update answers
        assertEquals(1, answers.size());
        lm.simulateLocation(fix(35.5, 129.25));
        shadowOf(Looper.getMainLooper()).idle();
        // A cached fix is answered at once, so 37.5, 127.25 becomes the third answer.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(37.5, 127.25));
        DevilLocation.getInstance().getCurrentLocation(activity, res -> answers.add(String.valueOf(res)));

        assertEquals(List.of("{\"r\":false,\"code\":\"location\",\"msg\":\"위치 서비스를 켜주세요\"}",
                "{\"r\":true,\"lat\":35.5,\"lng\":129.25}",
                "{\"r\":true,\"lat\":37.5,\"lng\":127.25}"), answers);
    }

    @Test
    public void addressLookupsBuildTheirRequestsAndParseTheAnswers() throws Exception {
        // The queue belongs to the VolleyInstance singleton and outlives this test.
        RequestQueue queue = VolleyInstance.getInstance().getRequestQueue();
        // Requests are caught as the app's loader queues them; the stopped queue sends nothing.
        queue.stop();
        List<Request<?>> sent = new ArrayList<>();
        RequestQueue.RequestEventListener recorder = (request, event) -> {
            // Only queued events are kept, so each index in sent matches the order of the calls.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
        };
        queue.addRequestEventListener(recorder);
        try {
            Activity activity = start(KeyedActivity.class);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(35.875, 128.625));
            List<String> answers = new ArrayList<>();

            DevilLocation.getInstance().getCurrentPlace(activity, res -> answers.add(String.valueOf(res)));
            // The geocode request uses the cached fix, the key from resources and Korean as the
            // language.
            assertEquals("https://maps.googleapis.com/maps/api/geocode/json?latlng=35.875,128.625&key=KEY&language=ko",
                    sent.get(0).getUrl());
            // Only the postal_code result is read, and the route result is skipped. The
            // administrative_area_level_1 name becomes address1. The sublocality names, taken from
            // last to first, fill address2 to address4: 동구, 신천동, 안심1동. The country is not used.
            answer(sent.get(0), "{results:[{types:['route'],address_components:[]},{types:['postal_code'],address_components:["
                    + "{short_name:'안심1동',types:['sublocality']},{short_name:'신천동',types:['sublocality']},"
                    + "{short_name:'동구',types:['sublocality']},{short_name:'대구광역시',types:['administrative_area_level_1']},"
                    + "{short_name:'KR',types:['country']}]}]}");

            DevilLocation.getInstance().search(activity, "신천 동", res -> answers.add(String.valueOf(res)));
            // The query is URL-encoded, with the space sent as '+'. The session token changes per
            // call, so only the prefix is compared.
            assertTrue(sent.get(1).getUrl(), sent.get(1).getUrl().startsWith("https://maps.googleapis.com/maps/api/place/autocomplete/json"
                    + "?language=ko&key=KEY&types=geocode&input=%EC%8B%A0%EC%B2%9C+%EB%8F%99&sessiontoken="));
            // Only the sublocality_level_2 prediction is kept. Its terms without the last one,
            // reversed, give "대구 동구 신천동 ", with a space after each term. Those three terms fill
            // address1 to address3, and address4 stays empty.
            answer(sent.get(1), "{predictions:[{types:['sublocality_level_2'],terms:[{value:'신천동'},{value:'동구'},{value:'대구'},{value:'KR'}]},"
                    + "{types:['route'],terms:[{value:'a'},{value:'b'},{value:'c'}]}]}");

            Bundle meta = new Bundle();
            meta.putString("com.kakao.sdk.RestKey", "REST");
            // The REST key is read from the application's metadata and sent as the "KakaoAK REST"
            // authorization header.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
            DevilLocation.getInstance().searchKoreanDongWithKakao(activity, "신천동", res -> answers.add(String.valueOf(res)));
            assertEquals("https://dapi.kakao.com/v2/local/search/address.json?query=%EC%8B%A0%EC%B2%9C%EB%8F%99", sent.get(2).getUrl());
            assertEquals("{Authorization=KakaoAK REST}", sent.get(2).getHeaders().toString());
            // The region depth names map, in order, to address1, address2, address3 (the _h name)
            // and address4. The expected string lists "list" before "r" for this answer.
            answer(sent.get(2), "{documents:[{address_name:'대구 동구 신천동',address:{region_1depth_name:'대구',"
                    + "region_2depth_name:'동구',region_3depth_h_name:'신천1동',region_3depth_name:'신천동'}}]}");

            assertEquals(List.of(
                    "{\"r\":true,\"address1\":\"대구광역시\",\"address2\":\"동구\",\"address3\":\"신천동\",\"address4\":\"안심1동\",\"lat\":35.875,\"lng\":128.625}",
                    "{\"r\":true,\"list\":[{\"terms\":[{\"value\":\"신천동\"},{\"value\":\"동구\"},{\"value\":\"대구\"},{\"value\":\"KR\"}],"
                            + "\"address\":\"대구 동구 신천동 \",\"address1\":\"대구\",\"address2\":\"동구\",\"address3\":\"신천동\",\"address4\":\"\"}]}",
                    "{\"list\":[{\"address\":\"대구 동구 신천동\",\"address1\":\"대구\",\"address2\":\"동구\",\"address3\":\"신천1동\",\"address4\":\"신천동\"}],\"r\":true}"),
                    answers);

            // a failed request (no network) answers as failed
            DevilLocation.getInstance().getCurrentPlace(activity, res -> answers.add(String.valueOf(res)));
            DevilLocation.getInstance().search(activity, "x", res -> answers.add(String.valueOf(res)));
            // Indices 3 and 4 are the two new requests. Each error is delivered synchronously and
            // answers {"r":false}.
            for (int i = 3; i < 5; i++) new ExecutorDelivery(Runnable::run).postError(sent.get(i), new VolleyError());
            assertEquals(List.of("{\"r\":false}", "{\"r\":false}"), answers.subList(3, 5));

            // Without the key (the app ships none) the search is reported and nothing is sent.
            DevilLocation.getInstance().search(start(Activity.class), "x", res -> answers.add("unexpected"));
            assertEquals(5, sent.size());
            assertTrue(errors(), errors().contains("No google_place_api_key in string.xml"));
        } finally {
            // Cancelling the captured requests and restarting the queue leaves the shared
            // singleton usable.
            for (Request<?> request : sent) request.cancel();
            queue.removeRequestEventListener(recorder);
            queue.start();
        }
    }

    /** Hands the request the JSON answer as Volley would after a successful response. */
    private static void answer(Request<?> request, String json) throws Exception {
        // Running the executor inline delivers on the calling thread, so the callback's answer is
        // in the list as soon as this returns.
        new ExecutorDelivery(Runnable::run).postResponse(request, Response.success(new JSONObject(json), null));
    }
}
