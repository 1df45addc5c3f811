package com.google.firebase.perf.network;

import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for Firebase Performance's FirebasePerfUrlConnection (firebase-perf is not served here).
 * Only the member the code calls; it records no network traces and hands the request on to the
 * plain URLConnection, which does the real work.
 */
public class FirebasePerfUrlConnection {

    /**
     * The response body as a stream: what Android's URLConnection.getContent() gives for types it
     * has no content handler for, images included (the JVM's desktop image handlers would not).
     */
    public static Object getContent(URL url) throws IOException {
        return url.openConnection().getInputStream();
    }
}
