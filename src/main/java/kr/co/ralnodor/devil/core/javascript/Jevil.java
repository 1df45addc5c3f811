package kr.co.ralnodor.devil.core.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;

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
                new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        };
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
        return activity.getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getString(key, null);
    }
}
