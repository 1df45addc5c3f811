/*
 * Shows a named screen in a rounded white dialog. Its width comes from the frame of the screen's
 * first block and its height is 80% of the screen. An optional title sits on top, and a
 * WildCardListView fills the rest with the screen rendered from the given data. onCreate works out
 * dialogWidth, and show applies it to the window afterwards.
 */
package kr.co.ralnodor.devil.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardListView;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONArray;
import org.json.JSONObject;

public class WildCardScreenDialog extends Dialog {

    JSONObject data;
    Activity activity;
    WildCardListView listView;
    WildCardMeta.WildCardConstructorInstanceCallback instanceCallback;
    String title;
    String screenName;
    /**
     * Builds and shows the dialog in one call, returning it so the caller can dismiss it later.
     */
    public static WildCardScreenDialog show(Activity activity, String title, String screenName, JSONObject data, WildCardMeta.WildCardConstructorInstanceCallback instanceCallback){
        WildCardScreenDialog wildCardScreenDialog = new WildCardScreenDialog(activity, title, screenName, data, instanceCallback);
        wildCardScreenDialog.show();
        return wildCardScreenDialog;
    }
    public WildCardScreenDialog(Activity activity, String title, String screenName, JSONObject data, WildCardMeta.WildCardConstructorInstanceCallback instanceCallback) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.screenName = screenName;
        this.data = data;
        this.instanceCallback = instanceCallback;
    }

    @Override
    public void show() {
        super.show();
        // Done after super.show because onCreate, which sets dialogWidth, runs during the first
        // show; before that dialogWidth is 0.
        getWindow().setLayout(dialogWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    int dialogWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature must come before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets only the rounded layout show.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Only the first entry is used: its block_id picks the block whose frame width sizes
            // the dialog.
            JSONArray list = WildCardConstructor.getInstance().getScreenIfList(screenName);
            JSONObject jsonObject = null;
            jsonObject = list.optJSONObject(0);
            String layerKey = jsonObject.optString("block_id");
            JSONObject layer = WildCardConstructor.getInstance().getBlockJson(layerKey);
            JSONObject frame = layer.optJSONObject("frame");
            // The frame's w is converted to pixels by WildCardConstructor.convertSketchToPixel.
            dialogWidth = WildCardConstructor.convertSketchToPixel(activity, frame.optInt("w"));

            FlexScreen flexScreen = FlexScreen.getInstance();
            int screenWidth = flexScreen.getScreenWidth();
            int screenHeight = flexScreen.getScreenHeight();

            // Example: a 2000 px screen height gives a 1600 px layout height.
            screenHeight = (int) (screenHeight * 0.8);

            LinearLayout layout = new LinearLayout(activity);
            layout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, screenHeight));
            layout.setOrientation(LinearLayout.VERTICAL);
            // Two equal stops give a solid white fill; GradientDrawable is used for its corner
            // radius.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE});
            // 10 dp in pixels, used for both the corner radius and the title padding.
            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
            gradientDrawable.setCornerRadius(dp);
            layout.setBackground(gradientDrawable);

            if(title != null) {
                TextView titleView = new TextView(activity);
                titleView.setPadding(dp, dp, dp, dp);
                titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                titleView.setText(title);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                layout.addView(titleView);
            }

            listView = new WildCardListView(activity);
            // init must come before setData, which renders the data into the initialised screen.
            listView.init(screenName, instanceCallback);
            listView.setData(data);

            LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 lets the list fill the layout's remaining height.
            listViewParams.weight = 1;
            listView.setLayoutParams(listViewParams);
            layout.addView(listView);
            setContentView(layout);
        } catch (Exception e) {
            // A failure, such as a missing screen, block or frame, is printed and leaves the
            // dialog without content, since setContentView is the last step.
            e.printStackTrace();
        }
    }
}
