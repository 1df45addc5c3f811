/*
 * Turns a RecyclerView inside the "picker_list" FrameLayout into a wheel picker. While it scrolls,
 * picker_shape fades each visible cell by its distance from the container's midline and shows the
 * nearest row's display value in "picker_selected_text". When scrolling stops, that row's key goes
 * into correspondData under the watch key, the data is pushed, and an optional script runs. update
 * works the other way, scrolling to the row whose key matches the watched value. data_index
 * records the row last chosen by either path.
 */
package kr.co.ralnodor.devil.market;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.RepeatRuleRecyclerViewAdapter;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilPicker extends MarketComponent {
    /**
     * Row last chosen, or -1 before any choice; update skips scrolling when its match equals this
     * index.
     */
    int data_index = -1;
    int picker_cell_height;

    RecyclerView picker_list;
    RepeatRuleRecyclerViewAdapter picker_list_adapter = null;
    TextView picker_selected_text;
    int height;

    /**
     * These initializers run after the super constructor has stored marketJson. select2 names the
     * list in correspondData, select3 the row field copied to the watch key, select4 the field
     * shown in the label, select5 the watch key, and select6 the script run after a selection.
     */
    String list_key = marketJson.optString("select2");
    String json_key = marketJson.optString("select3");
    String json_value = marketJson.optString("select4");
    String watch_key = marketJson.optString("select5");
    String value_selected_script = marketJson.optString("select6");

    public DevilPicker(Context context, JSONObject marketJson) {
        super(context, marketJson);

    }

    /**
     * Searches depth-first, checking a layer before its children, and returns the first layer
     * whose "name" matches, or null.
     */
    JSONObject findLayer(JSONObject layer, String name) {
        if(layer.optString("name").equals(name))
            return layer;
        JSONArray layers = layer.optJSONArray("layers");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject found = findLayer(layers.optJSONObject(i), name);
            if (found != null)
                return found;
        }
        return null;
    }

    @Override
    public void created() {
        super.created();

        // The adapter is only assigned here, so the views are looked up and the scroll listener is
        // added once.
        if(picker_list_adapter == null) {
            View container = meta.getView("picker_list");

            picker_list = (RecyclerView) ((FrameLayout) meta.getView("picker_list")).getChildAt(0);
            picker_list_adapter = (RepeatRuleRecyclerViewAdapter) picker_list.getAdapter();
            picker_selected_text = meta.getTextView("picker_selected_text");
            picker_selected_text.setText("");

            height = container.getLayoutParams().height;

            JSONObject picker_cell = findLayer(meta.cloudJson, "picker_cell");
            picker_cell_height = WildCardUtil.convertSketchToPixel( context, (float)picker_cell.optJSONObject("frame").optDouble("h") );
            // Padding of half the container height at both ends lets the first and last cells
            // scroll up to the midline.
            picker_list.setPadding(0, height /2, 0, height /2);

            picker_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        try {

                            data_index = picker_shape();
                            if (data_index < 0)
                                return;

                            JSONArray list = meta.correspondData.optJSONArray(list_key);

                            JSONObject row = list.optJSONObject(data_index);
                            // For example, rows [{id:3},{id:7}] with index 1 centered set the
                            // watch key to 7.
                            meta.correspondData.put(watch_key, row.opt(json_key));
                            JevilInstance.getCurrentInstance().pushData();

                            if(value_selected_script.isEmpty() == false) {
                                picker_list_adapter.preventNextUpdate();
                                JevilInstance.getCurrentInstance().getJevilCtx().code(JevilInstance.getCurrentInstance().getActivity(), value_selected_script, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                                    @Override
                                    public void complete(boolean state, String message) {

                                    }
                                });

                            }
                        }catch (Exception ex)
                        {
                            DevilExceptionHandler.handle(ex);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Keeps the fades and the label in step while the list moves; the returned
                    // index is ignored here.
                    picker_shape();
                }
            });
        }
    }

    @Override
    public void update(Context context, JSONObject data) {
        super.update(context, data);
        // Rows match by equals on their json_key value, so a row lacking that field never matches.
        if(meta.correspondData.has(watch_key)){
            JSONArray list = meta.correspondData.optJSONArray(list_key);
            for(int i = 0; list != null && i<list.length(); i++){
                JSONObject row = list.optJSONObject(i);
                if(meta.correspondData.opt(watch_key).equals(row.opt(json_key)) == false) {
                    continue;
                }

                if(data_index != i){
                    if( picker_list != null) {
                        LinearLayoutManager llm = (LinearLayoutManager) picker_list.getLayoutManager();
                        // With top padding of half the container, the negative half-cell offset
                        // brings the middle of row i to the midline.
                        llm.scrollToPositionWithOffset( i, -picker_cell_height /2  );
                    }
                    data_index = i;
                }
                break;
            }
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // 스레드 동작 UI 변경
                    picker_shape();
                }
            };
            // Deferred to the main looper rather than run now, while the scroll requested above is
            // still pending.
            mainHandler.post(myRunnable);

        }

    }

    /**
     * Returns the adapter position, read from the R.id.wcVpPosition tag, of the visible child
     * nearest the midline, or -1 if there is none. Along the way it sets every child's alpha and
     * the label text.
     */
    public int picker_shape(){
        int decide_index = -1;
        if(picker_list != null) {
            int child_count = picker_list.getChildCount();
            int distance = 100000;
            Log.i("PICKER", "picker_shape" );
            for (int i = 0; i < child_count; i++) {
                View view = picker_list.getChildAt(i);
                int index = (Integer)view.getTag(R.id.wcVpPosition);

                // Distance of the child's center from the midline; height 400, top 180 and child
                // height 140 give |180+70-200| = 50.
                int d = Math.abs( view.getTop() + view.getHeight() /2 - height /2 );

                if(d < distance) {
                    decide_index = index;
                    distance = d;
                }

                // Opacity runs linearly from 1 at the midline to 0.2 at half the container height:
                // d = 50 with height 400 gives alpha 0.75 and s 0.8.
                float alpha = 1.f - (float) d / (height /2);
                float s = 0.2f + alpha * 0.8f;

                view.setAlpha( s );
            }
            if(decide_index >= 0) {
                JSONArray array = meta.correspondData.optJSONArray(list_key);
                JSONObject selected = array.optJSONObject(decide_index);

                picker_selected_text.setText("" + selected.opt(json_value));

                Log.i("PICKER", "picker_shape, decide index = " + decide_index);
            }
        }
        return decide_index;
    }

}
