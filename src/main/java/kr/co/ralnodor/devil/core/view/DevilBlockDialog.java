/*
 * Shows a dialog made of an optional title, a named template block and up to two text buttons,
 * sliding in from the top or bottom edge when show asks for it. show builds the block with the
 * current DevilActivity as its action handler, applies the data and registers the dialog with the
 * current Jevil instance; dismiss removes it again. The buttons and dismissWithCallback each
 * report the choice to the SelectListener and clear it, so the answer arrives once. Cancelling
 * with the back key dismisses without any answer.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class DevilBlockDialog extends Dialog {

    public interface SelectListener {
        void onSelect(boolean isYes);
    }

    String title;
    String yes, no;
    String blockName;
    String show;
    JSONObject data;
    SelectListener callback;
    Activity activity;

    /**
     * A null title, yes or no hides that element. show is compared with top and bottom, and any
     * other value keeps the default window gravity.
     */
    public DevilBlockDialog(Activity activity, String blockName, JSONObject data, String title, String yes, String no, String show, SelectListener callback) {
        super(activity);

        this.activity = activity;
        this.data = data;
        this.blockName = blockName;
        this.title = title;
        this.yes = yes;
        this.no = no;
        this.show = show;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, so this runs in onCreate.
        if (DevilSdk.getAppFullScreen()) {
            DevilUtil.requestFullScreen(this);
        } else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        this.setCancelable(true);
        this.setContentView(R.layout.devil_block_dialog);
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();

        // Width fills the screen and height follows the content; the edge options below add an
        // animation style and pin the window to that edge.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        if ("bottom".equals(show)) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.devil_block_dialog_show_bottom;
            window.setAttributes(wlp);
            window.setGravity(Gravity.BOTTOM);
        } else if ("top".equals(show)) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.devil_block_dialog_show_top;
            window.setAttributes(wlp);
            window.setGravity(Gravity.TOP);
        }

        TextView textTitle = findViewById(R.id.title);

        if (this.title != null) {
            textTitle.setText(this.title);
            textTitle.setVisibility(View.VISIBLE);
        } else {
            textTitle.setVisibility(View.GONE);
        }

        TextView textYes = findViewById(R.id.yes);
        TextView textNo = findViewById(R.id.no);
        // The divider line follows the yes label alone, so a dialog with only no shows no divider.
        if (this.yes != null) {
            findViewById(R.id.line).setVisibility(View.VISIBLE);
            textYes.setText(this.yes);
            textYes.setVisibility(View.VISIBLE);
        } else {
            textYes.setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden. The callback is cleared after
        // the first tap, so a second tap before the dialog has closed reports nothing.
        textYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSelect(true);
                }
                callback = null;
                // dismiss also unregisters the dialog. Unlike dismissWithCallback, the buttons
                // then ask for full screen on the activity again when full-screen mode is on.
                DevilBlockDialog.this.dismiss();
                if (DevilSdk.getAppFullScreen()) {
                    DevilUtil.requestFullScreen(activity);
                }
            }
        });

        if (this.no != null) {
            textNo.setText(this.no);
            textNo.setVisibility(View.VISIBLE);
        } else {
            textNo.setVisibility(View.GONE);
        }

        textNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSelect(false);
                }
                callback = null;
                DevilBlockDialog.this.dismiss();
                if (DevilSdk.getAppFullScreen()) {
                    DevilUtil.requestFullScreen(activity);
                }
            }
        });


        // When no block is registered under the name, the content frame stays empty and layer
        // stays null, so update must not be called.
        String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);
        if (blockId != null) {
            JSONObject json = WildCardConstructor.getInstance().getBlockJson(blockId);

            FrameLayout content = findViewById(R.id.content);

            // Actions from the block go to the current activity cast to DevilActivity, not to this
            // dialog.
            layer = (WildCardFrameLayout) WildCardConstructor.constructLayer(activity, content, json, (DevilActivity)JevilInstance.getCurrentInstance().getActivity());
            WildCardMeta wildCardMeta = (WildCardMeta) layer.getTag(R.id.wcMeta);
            // For a top dialog the layer's existing layout params get a top margin equal to
            // DevilUtil.getAndroidAdjustY, changed in place.
            if ("top".equals(show)) {
                int statusBarAdjust = DevilUtil.getAndroidAdjustY(activity);

                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) layer.getLayoutParams();
                p.topMargin = statusBarAdjust;
            }

            // Rules apply the data first; the meta then gets the Jevil context, and created and
            // update run in that order.
            WildCardConstructor.applyRule(this.getContext(), layer, data);
            wildCardMeta.jevil = JevilInstance.getCurrentInstance().getJevilCtx();
            wildCardMeta.created();
            wildCardMeta.update(this.getContext());
        }

        // Registration is paired with removeDialog in dismiss.
        JevilInstance.getCurrentInstance().addDialog(this);

        this.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null) {

                }
            }
        });

    }

    /**
     * For callers outside the buttons; unlike the button handlers, it does not ask for full screen
     * again.
     */
    public void dismissWithCallback(boolean isYes) {
        if (callback != null) {
            callback.onSelect(isYes);
            callback = null;
        }

        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Removal goes through whichever Jevil instance is current at dismiss time, which must be
        // the one that was current in show.
        JevilInstance.getCurrentInstance().removeDialog(this);
    }

    WildCardFrameLayout layer;

    /**
     * Reapplies the data rules to the layer built in show.
     */
    public void update() {
        WildCardConstructor.applyRule(this.getContext(), layer, data);
    }
}
