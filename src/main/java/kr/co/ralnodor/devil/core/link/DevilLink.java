package kr.co.ralnodor.devil.core.link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.extra.WildCardTrace;

/**
 * Handles a link handed over without a screen, such as the sound notification's url.
 */
public class DevilLink {
    private static final String TAG = "DevilLink";

    private static DevilLink instance;

    public static DevilLink getInstance() {
        if (instance == null) {
            instance = new DevilLink();
        }
        return instance;
    }

    /**
     * A null or empty url does nothing; otherwise the url is opened from the current activity,
     * if there is one.
     */
    public void standardUrlProcess(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // Logged before the activity check, so links that are dropped still show in the trace.
        WildCardTrace.i(TAG, "link: " + url);
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Uri.parse does not validate. A url no app can open throws, and the error is logged
            // and otherwise ignored.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            WildCardTrace.e(e);
        }
    }
}
