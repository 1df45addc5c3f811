/*
 * Shows a modal list picker in which each entry of a JSONArray of objects becomes a row labelled
 * by its jsonValue field and identified by its jsonKey field. The constructors only store
 * settings. onCreate sets window gravity and the enter animation for the placement mode and
 * inflates the layout. show() must run after that, because it looks up those views, positions the
 * card, fills the title and button, and attaches an adapter that reads the array directly. Tapping
 * a row dismisses the dialog and calls SelectListener.onSelect with the row's position and key,
 * while tapping the button or outside the card only dismisses.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilSelectDialog extends Dialog {
    /**
     * jsonValue names the field shown as each row's label; jsonKey names the field compared with
     * selectedKey and passed to the callback.
     */
    String jsonValue;
    String jsonKey;
    JSONArray list;
    SelectListener callback;

    View view;
    Activity activity;
    /**
     * A row is coloured textColorSelected when its key string equals this; when null, no row
     * matches, because String.equals(null) is false.
     */
    String selectedKey;
    String title;
    String yes;
    /**
     * Placement mode: "top", "bottom" or "point"; any other value, including null, leaves window
     * gravity and the card's layout margins untouched.
     */
    String show;
    int textColorSelected;
    int textColorNormal;
    int yesButtonTextColor;

    /**
     * Size in sketch units, converted with WildCardConstructor.convertSketchToPixel and applied
     * only in "point" mode; the first constructor leaves both at 0.
     */
    int w;
    int h;

    public interface SelectListener {
        public void onSelect(int position, String key);
    }

    /**
     * Fixes all three colours to their defaults and never sets w, h or the anchor view, which
     * "point" mode reads in show().
     */
    public DevilSelectDialog(Activity activity, JSONArray list, String jsonKey, String jsonValue, String selectedKey, String title, String yes, String show, SelectListener callback) {
        super(activity);
        this.activity = activity;
        this.list = list;
        this.jsonKey = jsonKey;
        this.jsonValue = jsonValue;
        this.selectedKey = selectedKey;
        this.callback = callback;
        this.title = title;
        this.yes = yes;
        this.show = show;
        this.textColorSelected = Color.parseColor("#5596E0");
        this.textColorNormal = Color.parseColor("#000000");
        this.yesButtonTextColor = Color.parseColor("#5596E0");
    }

    /**
     * Each option is read only if present; "key" and "value" fall back to those literal field
     * names, and the colours fall back to the same defaults as the other constructor.
     * Color.parseColor throws IllegalArgumentException on an unparsable string, so a bad colour
     * option aborts construction.
     */
    public DevilSelectDialog(Activity activity, JSONArray list, JSONObject param, SelectListener callback) {
        super(activity);
        this.activity = activity;
        this.list = list;

        if (param.has("title")) {
            this.title = param.optString("title");
        }

        if (param.has("yes")) {
            this.yes = param.optString("yes");
        }

        if (param.has("selectedKey")) {
            this.selectedKey = param.optString("selectedKey");
        }

        if (param.has("show")) {
            this.show = param.optString("show");
        }

        if (param.has("key")) {
            this.jsonKey = param.optString("key");
        } else {
            this.jsonKey = "key";
        }

        if (param.has("value")) {
            this.jsonValue = param.optString("value");
        } else {
            this.jsonValue = "value";
        }

        if (param.has("textColorSelected")) {
            this.textColorSelected = Color.parseColor(param.optString("textColorSelected"));
        } else {
            this.textColorSelected = Color.parseColor("#5596E0");
        }

        if (param.has("textColorNormal")) {
            this.textColorNormal = Color.parseColor(param.optString("textColorNormal"));
        } else {
            this.textColorNormal = Color.parseColor("#000000");
        }

        if (param.has("yesButtonTextColor")) {
            this.yesButtonTextColor = Color.parseColor(param.optString("yesButtonTextColor"));
        } else {
            this.yesButtonTextColor = Color.parseColor("#5596E0");
        }

        this.callback = callback;

        if (param.has("w")) {
            this.w = param.optInt("w");
        } else {
            // Relies on "show" having been read above: the default width is 150 for "point" and
            // 300 otherwise.
            if ("point".equals(this.show)) {
                this.w = 150;
            } else {
                this.w = 300;
            }
        }

        if (param.has("h")) {
            this.h = param.optInt("h");
        } else {
            // WRAP_CONTENT is negative, so show() keeps the layout's own height for this default.
            this.h = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        if (param.has("view")) {
            // The cast requires "view" to be a FrameLayout; in "point" mode it is the anchor whose
            // centre positions the card.
            this.view = (FrameLayout) param.opt("view");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the transparent background lets the card's rounded
        // drawable show without a frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Window window = getWindow();
        window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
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
        } else if ("point".equals(show)) {
            // Top-left gravity makes the card margins set in show() count from the window's
            // top-left corner.
            window.setGravity(Gravity.TOP | Gravity.LEFT);
        }

        setCancelable(true);
        setContentView(R.layout.devil_select_dialog);
    }

    @Override
    public void show() {
        // super.show() runs onCreate the first time, so the views looked up below exist only after
        // this call.
        super.show();

        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.root).getLayoutParams();

        ((View)findViewById(R.id.root).getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if ("top".equals(show)) {
            findViewById(R.id.root).setBackgroundResource(R.drawable.devil_round_white_bottom_round);
        } else if ("bottom".equals(show)) {
            findViewById(R.id.root).setBackgroundResource(R.drawable.devil_round_white_top_round);
        }

        if ("bottom".equals(show) || "top".equals(show)) {
            //최대한 크게 만들어야 하므로 margin을 0으로 만든다.
            params.leftMargin = 0;
            params.topMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
        } else if ("point".equals(show)) {
            // 기준 뷰의 중심 좌표
            int[] pos = new int[2];
            view.getLocationOnScreen(pos);

            // Centre of the anchor in screen pixels; an anchor at (900, 1500) that is 100×60 gives
            // left 950 and top 1530.
            int left = pos[0] + view.getWidth() / 2;
            int top = pos[1] + view.getHeight() / 2;

            int width = WildCardConstructor.convertSketchToPixel(activity, this.w);
            int height = WildCardConstructor.convertSketchToPixel(activity, this.h);

            int screenW = FlexScreen.getInstance().getScreenWidth();
            int screenH= FlexScreen.getInstance().getScreenHeight();

            //우측에 있다면
            if (left > (screenW / 2)) {
                // With screenW 1080, a centre at 950 and a width of 400 px, left becomes 550, so
                // the card's right edge meets the anchor's centre.
                left = left - width;
            }

            //하단에 있다면
            if (top > (screenH / 2)) {
                // Only rows are counted, at 50 dp each: 4 rows at density 3.0 lift the card by 600
                // px so the list ends near the anchor.
                int itemHeightPixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
                top = top - (itemHeightPixelSize * list.length());
            }

            params.leftMargin = left;
            params.topMargin = top;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.rightMargin = 0;
            params.bottomMargin = 0;
            params.width = width;
            // Only a positive converted height overrides the layout's own height.
            if (height > 0) {
                params.height = height;
            }
        }

        TextView title = (TextView)findViewById(R.id.title);
        // The title and its separator line are shown or hidden together.
        if (this.title != null) {
            title.setText(this.title);
            findViewById(R.id.title_line).setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
            findViewById(R.id.title_line).setVisibility(View.GONE);
        }

        TextView cancel = (TextView)findViewById(R.id.cancel);
        // The "cancel" view carries the yes text; clicking it only dismisses and never calls the
        // callback.
        if (yes != null) {
            findViewById(R.id.btn_line).setVisibility(View.VISIBLE);
            cancel.setText(yes);
            cancel.setTextColor(yesButtonTextColor);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
            findViewById(R.id.btn_line).setVisibility(View.GONE);
        }

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ListView listView = (ListView)findViewById(R.id.list);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The adapter reads the JSONArray on each call, so getItem returns the position
                // rather than the JSON object.
                return list.length();
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row keeps the listener attached here; the position comes from the tag
                // set at the end of getView, so a reused row reports its current position.
                if (view == null) {
                    view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.devil_select_view_item, null);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog is dismissed before the callback. If the entry is not an
                            // object, optJSONObject returns null; the resulting exception, like
                            // any thrown by the callback, is caught and printed.
                            try {
                                dismiss();
                                int position = (Integer) view.getTag();
                                callback.onSelect(position, list.optJSONObject(position).optString(jsonKey));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                TextView text = (TextView)view.findViewById(R.id.title);
                text.setText(list.optJSONObject(i).optString(jsonValue));

                // optString returns an empty string for a missing key, so such a row is selected
                // only if selectedKey is also empty.
                if ((list.optJSONObject(i).optString(jsonKey)).equals(selectedKey)) {
                    text.setTextColor(textColorSelected);
                } else {
                    text.setTextColor(textColorNormal);
                }

                view.setTag(i);
                return view;
            }
        };

        listView.setAdapter(adapter);
    }
}
