/*
 * Shows a transparent loading dialog with the devil_sdk_loading layout. In full-screen mode,
 * closing the dialog asks for full screen on the owning activity again.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;

public class DevilLoadingDialog extends Dialog {

    AppCompatActivity activity;

    /**
     * The activity is kept so that dismiss can reapply full screen to it.
     */
    public DevilLoadingDialog(AppCompatActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In full-screen mode DevilUtil sets up the window, and the title feature is only removed
        // in the other branch.
        if (DevilSdk.getAppFullScreen()) {
            DevilUtil.requestFullScreen(this);
        } else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        this.setContentView(R.layout.devil_sdk_loading);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (DevilSdk.getAppFullScreen()) {
            DevilUtil.requestFullScreen(this.activity);
        }

    }
}
