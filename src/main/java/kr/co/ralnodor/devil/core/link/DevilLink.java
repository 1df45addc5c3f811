package kr.co.ralnodor.devil.core.link;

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
     * A null or empty url does nothing. No current activity can be reached from here yet, so a
     * link is only logged.
     */
    public void standardUrlProcess(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        WildCardTrace.i(TAG, "link: " + url);
    }
}
