/*
 * Connects the SDK's loader interface to Volley. Each HTTP variant goes through send with its
 * method and headers, and with either a JSON body or raw bytes, never both. Images become
 * ImageRequests. Every request is added to the single queue from VolleyInstance, and Volley
 * delivers the responses on the main thread.
 */
package kr.co.ralnodor.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;

import org.json.JSONObject;

/**
 * The devil SDK's network loader, registered by the application: JSON requests and images go
 * through the app's Volley queue. A failed request answers null.
 */
public class VolleyImageLoader implements WildCardConstructor.ImageLoader {

    @Override
    public void onHttp(String url, WildCardConstructor.WildCardHttpResponse response) {
        // A plain GET. The empty map gives getHeaders a map to return in place of null.
        onHttpGet(url, new HashMap<String, String>(), response);
    }

    @Override
    public void onHttpGet(String url, Map<String, String> header, WildCardConstructor.WildCardHttpResponse response) {
        send(Request.Method.GET, url, header, null, null, response);
    }

    @Override
    public void onHttpPost(String url, Map<String, String> header, JSONObject body, WildCardConstructor.WildCardHttpResponse response) {
        send(Request.Method.POST, url, header, body, null, response);
    }

    @Override
    public void onHttpPost(String url, Map<String, String> header, byte[] body, WildCardConstructor.WildCardHttpResponse response) {
        // The raw bytes go into the bytes slot and json stays null, so getBody returns the bytes
        // as they are. The content type stays JsonObjectRequest's JSON type.
        send(Request.Method.POST, url, header, null, body, response);
    }

    @Override
    public void onHttpPut(String url, Map<String, String> header, JSONObject body, WildCardConstructor.WildCardHttpResponse response) {
        send(Request.Method.PUT, url, header, body, null, response);
    }

    /**
     * With withFade the image fades in once it has arrived.
     */
    @Override
    public void onLoad(WildCardMeta meta, final ImageView imageView, String url, final boolean withFade) {
        // A max width and height of 0 decode the bitmap at full size, and the view's scale type
        // guides the decode. The error listener is null, so a failed image leaves the view as it
        // was.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                if (withFade) {
                    // Alpha is set to 0 before the 200 ms animation, so the fade starts from
                    // transparent even if the view was showing an earlier image.
                    imageView.setAlpha(0f);
                    imageView.animate().alpha(1f).setDuration(200).start();
                }
            }
        }, 0, 0, imageView.getScaleType(), Bitmap.Config.ARGB_8888, null);
        VolleyInstance.getInstance().getRequestQueue().add(request);
    }

    private void send(int method, String url, final Map<String, String> header, JSONObject json, final byte[] bytes,
                      final WildCardConstructor.WildCardHttpResponse response) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject res) {
                response.onResponse(res);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure is reported as a null response, whether it is an HTTP error
                // status, a timeout or an unparsable reply.
                response.onResponse(null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header != null ? header : new HashMap<String, String>();
            }

            @Override
            public byte[] getBody() {
                // When there are no raw bytes, this falls back to the JSON body. That body is null
                // for GET, so GET sends no body.
                return bytes != null ? bytes : super.getBody();
            }
        };
        VolleyInstance.getInstance().getRequestQueue().add(request);
    }
}
