// Stand-in for the unserved library LightCompressor (com.abedelazizshe.lightcompressorlibrary), written from its
// callers (DevilCameraActivity): the quality argument of VideoCompressor.start.
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    /**
     * Only HIGH exists here; the library also has other quality levels.
     */
    HIGH
}
