package kr.co.ralnodor.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * A POST whose body is the params as a JSON object (no body when params is null), answered with
 * the response text. The url is passed on unchanged.
 */
public class StringRequestJson extends StringRequest {

    private final Map<String, String> params;

    public StringRequestJson(String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.params = params;
    }

    @Override
    public String getBodyContentType() {
        // The charset matches the UTF-8 bytes built in getBody.
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (params == null) {
            // With no params the POST goes out with no body.
            return null;
        }
        // Values are always JSON strings: {id=7} becomes {"id":"7"}.
        return new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
    }
}
