package kr.co.ralnodor.devil.core.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Static helpers of the script bridge. JevilCtx also puts this class into every scope as "Jevil",
 * so scripts can call these methods as well.
 */
public class Jevil {

    /**
     * One-button alert on the current activity, shown on the main thread: the project's
     * alert-devil-template block if it has one, else a plain dialog. With no live activity the
     * message is only logged.
     */
    public static void alert(final String msg) {
        // The activity the current instance was last pointed at; it may be null.
        final Activity activity = JevilInstance.getCurrentInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.i("Jevil", "alert: " + msg);
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // The project's alert template, when it defines one, takes the place of the plain
                // dialog.
                if (DevilAlertDialog.showAlertTemplate(msg, null)) {
                    return;
                }
                // The dialog is not cancelable, so the back key and outside taps leave it open;
                // only OK closes it.
                new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        };
        // Dialogs must be shown on the main thread. Runs from JevilCtx are already there, so they
        // show at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * Value stored under key in the app's "pref" preferences, or null when absent or when there
     * is no current activity to reach them through.
     */
    public static String get(String key) {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        if (activity == null) {
            return null;
        }
        // Only reads. Values must be written to the same "pref" file, or they are never found.
        return activity.getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Opens the screen of that name in the class registered for it (DevilActivity by default).
     * A name the project lacks gives no screen id, which that screen reports.
     */
    public static void go(String screenName) throws JSONException {
        go(screenName, null);
    }

    /**
     * As go(screenName), handing the new screen data (a script object or JSON text) as its data.
     */
    public static void go(String screenName, Object data) throws JSONException {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        Intent intent = new Intent(activity, DevilSdk.getRegisteredScreenClassOrDevil(screenName));
        intent.putExtra("screen_id", WildCardConstructor.getInstance().getScreenIdByName(screenName));
        // Null or undefined data adds no extra. Text that is not a JSON object throws
        // JSONException before the screen opens.
        JSONObject json = toJson(data);
        if (json != null) {
            intent.putExtra("data", json.toString());
        }
        activity.startActivity(intent);
    }

    /**
     * Closes the current screen; the screen under it gets result through its script's
     * callback(result) when it resumes.
     */
    public static void finish(Object result) throws JSONException {
        // Stored before finish, so the value is in place when the screen below resumes. A null or
        // undefined result clears an earlier one.
        JevilInstance.getGlobalInstance().setCallbackData(toJson(result));
        JevilInstance.getCurrentInstance().getActivity().finish();
    }

    /**
     * Shows the current screen's data again. Posted, so a script's own changes to data are merged
     * back before the views are bound.
     */
    public static void update() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The activity is read when the post runs, not when update was called.
                Activity activity = JevilInstance.getCurrentInstance().getActivity();
                if (activity instanceof DevilActivity) {
                    ((DevilActivity) activity).updateMeta();
                }
            }
        });
    }

    /**
     * Null for null or undefined. A script object goes through the script's JSON.stringify;
     * anything else is parsed from its toString and must hold a JSON object. It is called inside a
     * script run, where Rhino's current Context is entered.
     */
    static JSONObject toJson(Object value) throws JSONException {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof Scriptable) {
            Scriptable object = (Scriptable) value;
            value = NativeJSON.stringify(org.mozilla.javascript.Context.getCurrentContext(),
                    ScriptableObject.getTopLevelScope(object), object, null, null);
        }
        return new JSONObject(value.toString());
    }
}
