/*
 * A dialog that prompts for a device id. The constructor keeps the listener and onCreate wires the
 * two buttons, so the listener can only be reached through the OK button once the dialog has been
 * shown.
 */
package kr.co.ralnodor.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import kr.co.ralnodor.template.R;

/**
 * Asks for a device number. OK dismisses and hands the trimmed text to the listener once;
 * cancel or back dismisses with no callback.
 */
public class DeviceDialog extends Dialog {

    public interface SelectListener {
        void onSelect(String deviceId);
    }

    SelectListener listener;

    public DeviceDialog(Activity activity, SelectListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts a window feature request before any content is set, so this call
        // must stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device);
        setCancelable(true);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, and the id is read afterwards
                // from the same view tree. An empty field gives the listener an empty string, not
                // null.
                dismiss();
                listener.onSelect(((EditText) findViewById(R.id.device_id)).getText().toString().trim());
            }
        });
    }
}
