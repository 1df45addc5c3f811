package kr.co.ralnodor.devil.core.debug;

import android.app.Activity;

import kr.co.ralnodor.devil.extra.WildCardTrace;

import org.json.JSONObject;

/**
 * Reports errors caught anywhere in the SDK by logging them and adding them to DebugView's log.
 * It may run on any thread and never throws.
 */
public class DevilExceptionHandler {
    private static final String TAG = "DevilException";

    public static void handle(Exception e) {
        // WildCardTrace.e throws on null, so a null exception is skipped.
        if (e != null) {
            WildCardTrace.e(e);
            // Only toString, the class and message, goes to the overlay; the trace stays in the
            // log.
            DebugView.addLog(e.toString());
        }
    }

    /**
     * Logs the activity and the data the error happened with, when given, before the error itself.
     */
    public static void handle(Activity activity, JSONObject data, Exception e) {
        // The context lines are written first, so they come before the trace in the log.
        if (activity != null) {
            WildCardTrace.e(TAG, "activity: " + activity.getClass().getName());
        }
        if (data != null) {
            // The whole data object is written as JSON text.
            WildCardTrace.e(TAG, "data: " + data);
        }
        handle(e);
    }
}
