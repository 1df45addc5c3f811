/*
 * A lazily built singleton that holds one RequestQueue. Both getters are synchronized, so
 * concurrent first calls create only one instance and one queue.
 */
package kr.co.ralnodor.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import kr.co.ralnodor.template.core.App;

/**
 * The process-wide Volley queue, made on first use from the context App.init was given.
 */
public class VolleyInstance {

    private static VolleyInstance instance;

    private RequestQueue requestQueue;

    public static synchronized VolleyInstance getInstance() {
        if (instance == null) {
            instance = new VolleyInstance();
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // App.init must already have run. The application context is used so the queue keeps
            // no activity alive.
            requestQueue = Volley.newRequestQueue(App.getContext().getApplicationContext());
        }
        return requestQueue;
    }
}
