package kr.co.ralnodor.devil.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;

/**
 * Base of the SDK's activities: one alert and one loading indicator at a time, a back-press
 * hook, a single activity-result handler besides those registered with DevilSdk, and permission
 * results forwarded to DevilPermission.
 */
public class DevilBaseActivity extends AppCompatActivity {

    public interface OnBackPressCallback {
        boolean onBackPress();
    }

    protected OnBackPressCallback onBackPressCallback;
    private DevilSdk.OnActivityResult onActivityResult;
    private DevilLoadingDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialogs put the window back into full screen when they close, so it starts there.
        if (DevilSdk.getAppFullScreen()) {
            DevilUtil.requestFullScreen(this);
        }
    }

    /**
     * Replaces any earlier hook; onBackPressed of a subclass consults it first.
     */
    public void setOnBackPress(OnBackPressCallback callback) {
        this.onBackPressCallback = callback;
    }

    /**
     * Only one handler is kept; a later call replaces it.
     */
    public void setOnActivityResult(DevilSdk.OnActivityResult handler) {
        this.onActivityResult = handler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The activity's own handler runs before those registered with DevilSdk, and every handler
        // sees every result, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (onActivityResult != null) {
            onActivityResult.onActivityResult(this, requestCode, resultCode, data);
        }
        for (DevilSdk.OnActivityResult callback : DevilSdk.getCustomActivityResult()) {
            callback.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded, whatever the request code.
        DevilPermission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The alert can be closed only through its OK button, because it is not cancelable.
     */
    public void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Empty on purpose: the button only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    /**
     * Uses the app's loading dialog when one is registered with DevilSdk. A second call while the
     * indicator is showing does nothing.
     */
    public void showIndicator() {
        try {
            // dialog is non-null while the indicator is showing, so a second call is skipped until
            // hideIndicator.
            if (dialog == null) {
                DevilSdk.DevilLoadingDialogCallback custom = DevilSdk.getDevilLoadingDialogCallback();
                dialog = custom != null ? custom.getLoading(this) : new DevilLoadingDialog(this);
                dialog.show();
            }
        } catch (Exception e) {
            // Errors are printed, not thrown, so a failed indicator never interrupts the caller.
            e.printStackTrace();
        }
    }

    public void hideIndicator() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                // Cleared so the next showIndicator builds a fresh dialog.
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
