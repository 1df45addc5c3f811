// Stand-in for the unserved library LightCompressor (com.abedelazizshe.lightcompressorlibrary), written from its
// callers (DevilCameraActivity): the listener VideoCompressor.start reports to.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    void onProgress(float percent);

    void onCancelled();
}
