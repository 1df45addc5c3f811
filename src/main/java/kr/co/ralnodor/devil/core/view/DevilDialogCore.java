/*
 * Holds a selection dialog's settings read from an options object: title, yes text, preselected
 * key, edge placement, the JSON field names for each item's key and value, size and an optional
 * view. It also keeps the item list and a SelectListener that takes an index and a value. onCreate
 * applies the placement and loads the devil_select_dialog layout, and show sets the window to full
 * width after showing.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilDialogCore extends Dialog {

    public interface SelectListener {
        void onSelect(int index, String value);
    }

    String title;
    String yes;
    String selectedKey;
    String show;
    String jsonKey, jsonValue;
    JSONArray list;
    SelectListener callback;
    Activity activity;
    View view;
    int width, height;



    /**
     * Only keys present in options override a field. key and value default to the names key and
     * value, width to 300, and height to WRAP_CONTENT (-2).
     */
    public DevilDialogCore(Activity activity, JSONArray list, JSONObject options, SelectListener callback) {
        super(activity);

        this.activity = activity;
        this.list = list;
        if (options.has("title")) {
            this.title = options.optString("title");
        }
        if (options.has("yes")) {
            this.yes = options.optString("yes");
        }
        if (options.has("selectedKey")) {
            this.selectedKey = options.optString("selectedKey");
        }
        if (options.has("show")) {
            this.show = options.optString("show");
        }
        if (options.has("key")) {
            this.jsonKey = options.optString("key");
        } else {
            this.jsonKey = "key";
        }

        if (options.has("value")) {
            this.jsonValue = options.optString("value");
        } else {
            this.jsonValue = "value";
        }

        if (options.has("value")) {
            this.jsonValue = options.optString("value");
        } else {
            this.jsonValue = "value";
        }

        this.callback = callback;


        // optInt gives 0 when w is present but not a number.
        if (options.has("w")) {
            this.width = options.optInt("w");
        } else {
            this.width = 300;
        }

        if (options.has("h")) {
            this.height = options.optInt("h");
        } else {
            this.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // The view option must be a FrameLayout object put into the options rather than JSON text;
        // any other type throws ClassCastException.
        if (options.has("view")) {
            this.view = (FrameLayout)options.opt("view");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Dialog throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // bottom and top each pick a slide animation style and pin the window to that edge; any
        // other value keeps the default placement.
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

        this.setCancelable(true);
        this.setContentView(R.layout.devil_select_dialog);

    }

    @Override
    public void show() {
        super.show();

        // The layout is set again after super.show, once the window is attached, so the full width
        // applies to the shown window.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);


        View root = findViewById(R.id.root);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) root.getLayoutParams();

    }
}
