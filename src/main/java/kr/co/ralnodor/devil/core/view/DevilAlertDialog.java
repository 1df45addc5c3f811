/*
 * Shows an alert or confirm dialog whose body is a named template block built by
 * WildCardConstructor and filled from a JSON object. The static helpers return false when the
 * template block is not registered or gathering the data throws, which leaves the caller free to
 * show something else. show builds the block into the content frame, applies the data and binds it
 * to the current Jevil context. The template's yes and no custom actions arrive through
 * onInstanceCustomAction, which closes the dialog and passes the choice to the SelectListener
 * once.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class DevilAlertDialog
        extends Dialog
        implements WildCardMeta.WildCardConstructorInstanceCallback {

    //region for static
    public static boolean showAlertTemplate(String msg, final SelectListener callback) {
        // The yes label is the platform ok string, and alert_msg and alert_yes_text reach the
        // template through applyRule in show.
        try {
            String blockId = WildCardConstructor.getInstance().getBlockIdByName("alert-devil-template");
            Activity activity = JevilInstance.getCurrentInstance().getActivity();
            JSONObject data = new JSONObject()
                    .put("alert_msg", msg)
                    .put("alert_yes_text", activity.getString(android.R.string.ok));
            // A missing template returns false here. Any exception thrown while gathering the
            // activity or data is printed and also yields false.
            if (blockId != null) {
                new DevilAlertDialog(activity, "alert-devil-template", data, callback).show();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Both labels go in as given; JSONObject.put with a null value leaves that key out.
     */
    public static boolean showConfirmTemplate(String msg, String yesText, String noText, SelectListener callback) {
        try {
            String blockId = WildCardConstructor.getInstance().getBlockIdByName("confirm-devil-template");
            Activity activity = JevilInstance.getCurrentInstance().getActivity();
            JSONObject data = new JSONObject()
                    .put("alert_msg", msg)
                    .put("alert_yes_text", yesText)
                    .put("alert_no_text", noText);
            if (blockId != null) {
                new DevilAlertDialog(activity, "confirm-devil-template", data, callback).show();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only stores its arguments; the block is looked up by name again when show runs.
     */
    public DevilAlertDialog(Activity activity, String blockName, JSONObject data, SelectListener callback) {
        super(activity);

        this.activity = activity;
        this.data = data;
        this.blockName = blockName;
        this.callback = callback;
    }

    //endregion

    public interface SelectListener {
        void onSelect(boolean isYes);
    }

    String blockName;
    SelectListener callback;
    Activity activity;
    JSONObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, which is why window setup
        // happens in onCreate.
        if (DevilSdk.getAppFullScreen()) {
            DevilUtil.requestFullScreen(this);
        } else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // A transparent window background leaves the shape and colour to the template.
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        this.setCancelable(true);
        this.setContentView(R.layout.devil_alert_dialog);
    }

    @Override
    public void show() {
        // Dialog.show runs onCreate on first show, so the content frame exists before the block is
        // built below.
        super.show();

        Window window = getWindow();

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);
        if (blockId != null) {
            JSONObject json = WildCardConstructor.getInstance().getBlockJson(blockId);

            FrameLayout content = findViewById(R.id.content);

            // Passing this dialog as the constructor callback routes the template's instance
            // actions to onInstanceCustomAction.
            layer = (WildCardFrameLayout) WildCardConstructor.constructLayer(activity, content, json, this);
            WildCardMeta wildCardMeta = (WildCardMeta)layer.getTag(R.id.wcMeta);
            WildCardConstructor.applyRule(this.getContext(), layer, data);


            // Data rules run first, then the meta gets the Jevil context before created and update
            // run, in that order.
            wildCardMeta.jevil = JevilInstance.getCurrentInstance().getJevilCtx();
            wildCardMeta.created();
            wildCardMeta.update(this.getContext());
        }

        this.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null) {

                }
            }
        });

    }

    /**
     * Clearing the callback makes later calls only dismiss. A back press or outside tap cancels
     * through dismiss alone, so the listener hears nothing in that case.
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

    }

    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta wildCardMeta, String instanceAction, List<String> argsList, View tagView) {
        // Action names other than yes and no do nothing, yet are still reported as handled.
        if (instanceAction.equals("yes")) {
            this.dismissWithCallback(true);
        } else if (instanceAction.equals("no")) {
            this.dismissWithCallback(false);
        }

        return true;
    }

    WildCardFrameLayout layer;

    /**
     * layer stays null when show found no block, so this is only valid after a show that built the
     * template.
     */
    public void update() {
        WildCardConstructor.applyRule(this.getContext(), layer, data);
    }

}
