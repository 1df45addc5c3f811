/*
 * Shared singleton that gets the device location after a runtime permission request, optionally
 * turns it into address parts through the Google Geocoding API, and runs address searches against
 * Google Places autocomplete and the Kakao local address API. startLocation stores the pending
 * callback, the place flag and the API key in fields that postLocation later reads, so only one
 * location request is pending at a time. postLocation answers the pending callback and clears it
 * after a complete answer. Results are JSONObjects carrying an "r" success flag, with lat/lng,
 * address parts or a "list" of matches.
 */
package kr.co.ralnodor.devil.location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.net.URLEncoder;
import java.util.HashMap;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.beacon.DevilBeacon;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilLocation {
    /**
     * Created lazily on the first getInstance call; all location requests share its fields.
     */
    private static DevilLocation instance;

    public static DevilLocation getInstance() {
        if (instance == null) {
            instance = new DevilLocation();
        }
        return instance;
    }
    /**
     * Google key read from the google_place_api_key string resource; used in the geocode URL built
     * by postLocation and in search.
     */
    String api_key;
    String lang = "ko";
    /**
     * Chosen by the latest startLocation call; when true, postLocation reverse-geocodes the
     * location before answering.
     */
    boolean place;

    /**
     * Receives a JSON result with an "r" flag, or null when the location permission is refused.
     */
    public interface DevilLocationCallback {
        public void onComplete(JSONObject res);
    }

    /**
     * Answers {r:true, lat, lng}, or {r:false} when no location is available.
     */
    public void getCurrentLocation(final Activity activity, final DevilLocationCallback callback) {
        startLocation(activity, callback, false);
    }

    /**
     * Same flow as getCurrentLocation, but the answer also carries address1 to address4 from
     * reverse geocoding.
     */
    public void getCurrentPlace(final Activity activity, final DevilLocationCallback callback) {
        startLocation(activity, callback, true);
    }

    /**
     * Steps: request both location permissions, check that location services are on, store the
     * request state, load the key for place mode, then post the last known network location or
     * wait for the next network update.
     */
    public void startLocation(final Activity activity, final DevilLocationCallback callback, final boolean is_place) {

        DevilPermission.getInstance().request(activity,
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean granted) {
                try {
                    // A refused permission is answered with null, not with an r:false object.
                    if (granted) {
                        // With location services off, the caller is answered at once with code
                        // "location", and the callback field is left unchanged.
                        if(!DevilBeacon.isLocationOn(activity)){
                            callback.onComplete(new JSONObject().put("r",false).put("code","location").put("msg", "\uc704\uce58 \uc11c\ube44\uc2a4\ub97c \ucf1c\uc8fc\uc138\uc694"));
                            return;
                        }
                        // Storing the callback in the shared field replaces any request still
                        // waiting, so only the latest caller is answered.
                        place = is_place;
                        DevilLocation.this.callback = callback;
                        if (is_place) {
                            int rid = activity.getResources().getIdentifier("google_place_api_key", "string", activity.getPackageName());
                            // A missing key is reported, and the request is answered as failed.
                            if (rid <= 0) {
                                DevilExceptionHandler.handle(new Exception("No google_place_api_key in string.xml"));
                                postLocation(null);
                                return;
                            }
                            api_key = activity.getResources().getString(rid);
                            lang = "ko";
                        }

                        // The LocationManager is kept in a field so the listener can unregister
                        // itself after its first update.
                        lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        // Drops any registration left by an earlier request so a single listener
                        // stays active.
                        lm.removeUpdates(locationListener);
                        Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        // The last known network location is posted directly; without one, the
                        // listener waits for the next network update, unless that provider is off,
                        // and postLocation reports the null location as a failure.
                        if (location == null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            // A minimum time and distance of 0 let the first available update
                            // through; the listener then posts it and unregisters.
                            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        } else {
                            postLocation(location);
                        }

                    } else {
                        // Permission refused: the caller gets null.
                        callback.onComplete(null);
                    }
                } catch (Exception e) {
                    // An exception here goes to DevilExceptionHandler without answering the
                    // callback.
                    DevilExceptionHandler.handle(e);
                }
            }
        }) ;

    }

    /**
     * Looks up an address with the Kakao local address search; the REST key comes from the app
     * manifest meta-data entry com.kakao.sdk.RestKey, and a missing or empty key ends in
     * DevilExceptionHandler with no callback.
     */
    public void searchKoreanDongWithKakao(Activity act, final String address, final DevilLocationCallback callback) {
        try {
            Context context = act.getApplicationContext();
            Bundle appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String restKey = appInfo.getString("com.kakao.sdk.RestKey"); // 카카오 REST API Key

            if(restKey == null || restKey.isEmpty()) {
                throw new Exception("No Kakao Rest Key");
            }
            // 헤더 세팅
            HashMap<String, String> headers = new HashMap<>();
            // Kakao REST calls take the key in an Authorization header of the form "KakaoAK
            // <key>".
            headers.put("Authorization", "KakaoAK " + restKey);

            // The address is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the
            // query string.
            WildCardConstructor.networkImageLoader.onHttpGet("https://dapi.kakao.com/v2/local/search/address.json?query=" + URLEncoder.encode(address, "utf-8"), headers, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject httpResponse) {
                    try {
                        JSONObject res = new JSONObject();
                        JSONArray list = new JSONArray();
                        res.put("list", list);

                        if(httpResponse != null) {
                            JSONArray documents = httpResponse.optJSONArray("documents");
                            // Each document becomes {address, address1..address4}; address3 comes
                            // from region_3depth_h_name and address4 from region_3depth_name, two
                            // different fields of the same address object.
                            for(int i = 0 ; i < documents.length() ; i ++){
                                JSONObject document = documents.optJSONObject(i);
                                list.put(new JSONObject()
                                        .put("address", document.optString("address_name"))
                                        .put("address1", document.optJSONObject("address").optString("region_1depth_name"))
                                        .put("address2", document.optJSONObject("address").optString("region_2depth_name"))
                                        .put("address3", document.optJSONObject("address").optString("region_3depth_h_name"))
                                        .put("address4", document.optJSONObject("address").optString("region_3depth_name")));
                            }

                            // Answers {r:true, list}; an empty documents array gives an empty
                            // list.
                            callback.onComplete(res.put("r", true));

                        } else {
                            // A null HTTP response is answered as r:false.
                            callback.onComplete(new JSONObject().put("r", false));
                        }

                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch(Exception e) { DevilExceptionHandler.handle(e); }
    }

    /**
     * Callback of the pending location request; postLocation clears it once it has answered.
     */
    DevilLocationCallback callback;

    private LocationManager lm;
    /**
     * Handles one update per request: it posts the location and then removes itself so later
     * updates send no further answer.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
            try {
                postLocation(location);
                lm.removeUpdates(locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle bundle) {

        }
    };

    /**
     * Runs a Google Places autocomplete query for geocode types in Korean, keeping only
     * predictions whose types include sublocality_level_2 and that have at least three terms.
     */
    public void search(Activity activity, final String query, final DevilLocationCallback callback) {

        int rid = activity.getResources().getIdentifier("google_place_api_key", "string", activity.getPackageName());
        if (rid <= 0) {
            DevilExceptionHandler.handle(new Exception("No google_place_api_key in string.xml"));
            // Without the key resource, the error is reported and the callback is not answered.
            return;
        }
        api_key = activity.getResources().getString(rid);
        lang = "ko";
        String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?language=" + lang + "&key=" + api_key + "&types=geocode";
        try {
            url += "&input=" + URLEncoder.encode(query, "utf-8");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // ANDROID_ID is used as the session token, so every search from the device shares one
        // token; it is read through the current JevilInstance's activity, not the activity passed
        // in.
        String token = Settings.Secure.getString(JevilInstance.getCurrentInstance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        url += "&sessiontoken=" + token;
        WildCardConstructor.networkImageLoader.onHttpGet(url, new HashMap<String,String>(), new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(final JSONObject res) {
                try {
                    // A failed request (no network) gives a null answer.
                    if (res == null) {
                        callback.onComplete(new JSONObject().put("r", false));
                    } else if (res.has("error_message")) {
                        callback.onComplete(new JSONObject().put("r", false).put("msg", res.optString("error_message")));
                    } else {

                        JSONArray list = new JSONArray();
                        JSONArray results = res.optJSONArray("predictions");
                        // Each prediction's terms are read from the second-to-last term backwards
                        // into address1 to address4.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject object = results.optJSONObject(i);
                            JSONArray terms = object.optJSONArray("terms");
                            String address1 = "";
                            String address2 = "";
                            String address3 = "";
                            String address4 = "";

                            if (terms.length() >= 3) {
                                JSONArray types = object.optJSONArray("types");
                                if (contains(types, "sublocality_level_2")) {
                                    int count = 0;
                                    // The last term is skipped, for example terms [A,B,C,D,E] give
                                    // address1 D, address2 C, address3 B and address4 A, while
                                    // [A,B,C] give B and A with the last two parts empty.
                                    for (int ti = terms.length() - 2; ti >= 0; ti--) {
                                        if (count == 0) {
                                            address1 = terms.optJSONObject(ti).optString("value");
                                        }
                                        if (count == 1) {
                                            address2 = terms.optJSONObject(ti).optString("value");
                                        }
                                        if (count == 2) {
                                            address3 = terms.optJSONObject(ti).optString("value");
                                        }
                                        if (count == 3) {
                                            address4 = terms.optJSONObject(ti).optString("value");
                                        }
                                        count++;
                                    }
                                    JSONObject item = new JSONObject();
                                    item.put("terms", terms);
                                    // Parts are joined with single spaces, so missing parts leave
                                    // trailing spaces, for example "B A  ".
                                    item.put("address", address1 + " " + address2 + " " + address3 + " " + address4);
                                    item.put("address1", address1);
                                    item.put("address2", address2);
                                    item.put("address3", address3);
                                    item.put("address4", address4);

                                    list.put(item);
                                    list.length();
                                }
                            }
                        }
                        // r is true even when no prediction passed the filters and the list is
                        // empty.
                        callback.onComplete(new JSONObject().put("r", true).put("list", list));
                    }
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });

    }

    /**
     * Linear scan comparing each entry's string form with target; a null array gives false.
     */
    public boolean contains(JSONArray types,String target){
        int i = 0 ;
        while (types != null && i< types.length()){
            if(types.optString(i).equals(target)){
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Answers the pending callback: a null location becomes r:false, place mode reverse-geocodes
     * first, and otherwise only coordinates are sent; with no pending callback nothing happens.
     */
    public void postLocation(final Location location) throws Exception {
        if(callback!=null) {
            if (location == null) {
                callback.onComplete(new JSONObject().put("r", false));
                // Clearing the callback keeps a later listener update or repeated post from
                // answering the same caller again.
                callback = null;
            } else if (place) {
                // Coordinates are put into the URL as plain doubles, for example
                // latlng=35.87,128.6, with the stored key and language.
                String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + api_key + "&language=" + lang;

                WildCardConstructor.networkImageLoader.onHttpGet(url, new HashMap<String, String>(), new WildCardConstructor.WildCardHttpResponse() {
                    @Override
                    public void onResponse(final JSONObject res) {
                        try {
                            // A failed request (no network) gives a null answer.
                            if (res == null) {
                                postLocation(null);
                            } else if (res.has("error_message")) {
                                // A Google error message is passed on to the caller under "msg".
                                callback.onComplete(new JSONObject().put("r", false).put("msg", res.optString("error_message")));
                                callback = null;
                            } else {
                                JSONArray results = res.optJSONArray("results");
                                // With zero results the request is answered as failed.
                                if (results.length() == 0) {
                                    postLocation(null);
                                } else {
                                    // Starts from the first result's components, then the loop
                                    // switches to the first result whose types include
                                    // postal_code.
                                    JSONArray address_components = results.optJSONObject(0).optJSONArray("address_components");
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONArray types = results.optJSONObject(i).optJSONArray("types");

                                        boolean contain_postal_code = false;
                                        for (int j = 0; j < types.length(); j++) {
                                            if (types.optString(j).equals("postal_code")) {
                                                address_components = results.optJSONObject(i).optJSONArray("address_components");
                                                contain_postal_code = true;
                                                break;
                                            }
                                        }
                                        if (contain_postal_code) {
                                            break;
                                        }
                                    }

                                    String address1 = "";
                                    String address2 = "";
                                    String address3 = "";
                                    String address4 = "";

                                    // Scans components from the end for
                                    // administrative_area_level_1; the components just before it
                                    // give the finer parts, for example with admin1 at index 3 the
                                    // parts come from indexes 3, 2, 1 and 0.
                                    for (int i = address_components.length() - 1; i >= 0; i--) {
                                        if (contains(address_components.optJSONObject(i).optJSONArray("types"), "administrative_area_level_1")) {
                                            address1 = address_components.optJSONObject(i).optString("short_name");
                                            if (i - 1 >= 0) {
                                                address2 = address_components.optJSONObject(i - 1).optString("short_name");
                                            }
                                            if (i - 2 >= 0) {
                                                address3 = address_components.optJSONObject(i - 2).optString("short_name");
                                            }
                                            if (i - 3 >= 0) {
                                                // The fourth part is taken only when that component
                                                // is typed sublocality, otherwise address4 stays
                                                // empty.
                                                if (contains(address_components.optJSONObject(i - 3).optJSONArray("types"), "sublocality")) {
                                                    address4 = address_components.optJSONObject(i - 3).optString("short_name");
                                                }
                                            }
                                            break;
                                        }
                                    }

                                    // lat and lng come from the device location, not from the
                                    // geocode result.
                                    callback.onComplete(new JSONObject()
                                            .put("r", true)
                                            .put("address1", address1) //대구광역시
                                            .put("address2", address2) //동구
                                            .put("address3", address3) //신천동
                                            .put("address4", address4) //안심1동
                                            .put("lat", location.getLatitude())
                                            .put("lng", location.getLongitude()));
                                    callback = null;
                                }

                            }
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }

                    }
                });
            } else {
                // Plain location mode: coordinates only, then the callback is cleared.
                callback.onComplete(new JSONObject().put("r", true).put("lat", location.getLatitude()).put("lng", location.getLongitude()));
                callback = null;
            }
        }
    }

}
