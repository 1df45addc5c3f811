/*
 * Runs runtime permission requests through one shared instance. request checks every named
 * permission. When all of them are already granted, it reports success at once. Otherwise it
 * stores the callback and asks the system using DEVIL_REQUEST. The hosting activity must pass its
 * permission result to onRequestPermissionsResult. That method matches the code, reports whether
 * every permission was granted, and clears the stored callback so it fires at most once.
 */
package kr.co.ralnodor.devil.core.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class DevilPermission {
    public static final int DEVIL_REQUEST = 4187;

    private static DevilPermission instance = null;

    public interface PermissionCallback {
        void onComplete(boolean success);
    }

    public static DevilPermission getInstance() {
        if (instance == null) {
            instance = new DevilPermission();
        }

        return instance;
    }

    PermissionCallback callback = null;

    public void request(Activity activity, String[] permission, PermissionCallback callback) {
        // Any callback still waiting from an earlier request is dropped here.
        this.callback = null;

        boolean checkSuccess = true;

        for (int i=0; i<permission.length; i++) {
            if (ActivityCompat.checkSelfPermission(activity, permission[i])
                    != PackageManager.PERMISSION_GRANTED) {
                checkSuccess = false;
            }
        }

        // An empty permission array skips the loop and reports true without asking the system.
        if (checkSuccess) {
            callback.onComplete(true);
        } else {
            // 권한이 없을 때 요청
            this.callback = callback;
            ActivityCompat.requestPermissions(activity, permission, DEVIL_REQUEST);
        }
    }

    /**
     * Returns true whenever the code is DEVIL_REQUEST, even when no callback is waiting, so the
     * caller knows the result was consumed here.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == DevilPermission.DEVIL_REQUEST) {

            // An empty grantResults array, as when the request is interrupted, counts as denied.
            boolean isPermit = grantResults.length > 0;

            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isPermit = false;
                }
            }

            if (this.callback != null) {
                if (isPermit) {
                    this.callback.onComplete(true);
                } else {
                    this.callback.onComplete(false);
                }
                this.callback = null;
            }

            return true;
        }

        return false;
    }


}
