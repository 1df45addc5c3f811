// Stand-in for the unserved library LightCompressor (com.abedelazizshe.lightcompressorlibrary), written from its
// callers (DevilCameraActivity). It does not compress: it copies the input to the output unchanged.
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompressor {

    /**
     * Copies srcPath (or srcUri when srcPath is null) to destPath on a worker thread. onStart, then
     * onSuccess or onFailure (input or output not usable) are reported on the main thread, as the
     * library does. quality and the two flags are ignored.
     */
    public static void start(final Context context, final Uri srcUri, final String srcPath, final String destPath,
                             final CompressionListener listener, VideoQuality quality,
                             boolean isMinBitRateEnabled, boolean keepOriginalResolution) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
                Runnable end;
                try (InputStream in = srcPath != null ? new FileInputStream(srcPath) : context.getContentResolver().openInputStream(srcUri);
                     OutputStream out = new FileOutputStream(destPath)) {
                    byte[] buf = new byte[8192];
                    int len;
                    // onProgress and onCancelled are never called here, unlike the library, which
                    // reports progress while it compresses.
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    end = new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    };
                } catch (final Exception e) {
                    end = new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(String.valueOf(e.getMessage()));
                        }
                    };
                }
                main.post(end);
            }
        }).start();
    }
}
