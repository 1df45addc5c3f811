package kr.co.ralnodor.template;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.volley.VolleyInstance;

/**
 * Holds the app's Volley queue still during a test: its dispatchers are stopped, so nothing is
 * sent, and every request the code adds is recorded. release() drops them and starts the queue again.
 */
class HeldRequests implements RequestQueue.RequestEventListener {
    final List<Request<?>> list = new ArrayList<>();
    /**
     * This is the app-wide queue, so it holds requests from any code under test.
     */
    private final RequestQueue queue = VolleyInstance.getInstance().getRequestQueue();

    HeldRequests() {
        // Stopping the queue before listening leaves every queued request undispatched.
        queue.stop();
        queue.addRequestEventListener(this);
    }

    @Override
    public void onRequestEvent(Request<?> request, int event) {
        // Only the QUEUED event is taken, so each added request is recorded once.
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            list.add(request);
        }
    }

    /** The last request built for this url, or null. */
    Request<?> last(String url) {
        // Later matches overwrite earlier ones, so the newest wins. The result is null when none
        // match.
        Request<?> found = null;
        for (Request<?> r : list) {
            if (r.getUrl().equals(url)) {
                found = r;
            }
        }
        return found;
    }

    /** Hands a response to the request's listener, as Volley's delivery would. */
    static void answer(Request<?> request, Object response) throws Exception {
        // The method is looked up on Request, where it is declared. invoke still runs the
        // subclass's override.
        Method deliver = Request.class.getDeclaredMethod("deliverResponse", Object.class);
        deliver.setAccessible(true);
        deliver.invoke(request, response);
    }

    void release() {
        queue.removeRequestEventListener(this);
        // Every held request is cancelled before the restart, so none of them goes out.
        queue.cancelAll(r -> true);
        queue.start();
    }
}
