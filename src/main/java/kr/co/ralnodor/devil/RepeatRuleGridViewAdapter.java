/*
 * Feeds a grid with one view per object in a JSON array, taking each position's layout description
 * from a CloudJsonGetter and its data from the array. setCloudJsonGetter must be called before the
 * grid asks for views or view types. setTargetDataJson supplies the items, and until it does the
 * count is 0. A view is built through WildCardConstructor only when none is recycled, and every
 * call rebinds the position's data with applyRule.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepeatRuleGridViewAdapter extends BaseAdapter {
    Context context;
    JSONArray targetDataJson;

    CloudJsonGetter cloudJsonGetter;

    WildCardMeta parentMeta;

    public RepeatRuleGridViewAdapter(Context context, WildCardMeta parentMeta) {
        this.context = context;
        this.parentMeta = parentMeta;
    }

    @Override
    public Object getItem(int position) {
        return targetDataJson.optJSONObject(position);
    }

    public void setCloudJsonGetter(CloudJsonGetter cloudJsonGetter) {
        this.cloudJsonGetter = cloudJsonGetter;
    }

    public void setTargetDataJson(JSONArray targetDataJson) {
        this.targetDataJson = targetDataJson;
    }

    @Override
    public int getItemViewType(int position) {
        return cloudJsonGetter.getCloudJsonType(position);
    }

    /**
     * Copies only the width and height that WildCardConstructor derives from the position's layout
     * JSON; any other frame settings are not carried into the new LinearLayout parameters.
     */
    public LinearLayout.LayoutParams getLinearLayoutParam(int position) {
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(0, 0);
        JSONObject cloudJson = cloudJsonGetter.getCloudJson(position);
        FrameLayout.LayoutParams frameParam = WildCardConstructor.getLayoutParam(context, cloudJson);
        layoutParam.width = frameParam.width;
        layoutParam.height = frameParam.height;

        return layoutParam;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            JSONObject targetData = targetDataJson.optJSONObject(position);
            if (convertView == null) {
                // A recycled view is reused as is, so it must have been built from a matching
                // layout; the view type reported by the getter lets the grid keep that match.
                convertView = WildCardConstructor.constructLayer(context, null, cloudJsonGetter.getCloudJson(position), parentMeta, ReplaceRuleRepeat.REPEAT_TYPE_GRID, parentMeta.wildCardConstructorInstanceCallback);
            }
            WildCardConstructor.applyRule(context, convertView, targetData);
        } catch (Exception e) {
            // Any failure is printed, and the view is returned in whatever state it reached.
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public int getCount() {
        if (this.targetDataJson == null) {
            return 0;
        } else {
            return this.targetDataJson.length();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Reserves 100 view types, so getCloudJsonType must return values from 0 to 99.
        return 100;
    }


    public interface CloudJsonGetter {
        public int getCloudJsonType(int position);

        public JSONObject getCloudJson(int position);
    }
}
