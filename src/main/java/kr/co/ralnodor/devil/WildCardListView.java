package kr.co.ralnodor.devil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a screen's block list as rows of a ListView, one row per entry of the screen's "list",
 * each built from that entry's block and bound to the same data object.
 */
public class WildCardListView extends ListView {

    JSONArray list;
    JSONObject data;
    WildCardMeta.WildCardConstructorInstanceCallback instanceCallback;
    WildCardListViewListener wildCardListViewListener;
    WildCardListAdapter adapter;

    public WildCardListView(Context context) {
        super(context);
    }

    public WildCardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the block list of the screen with this key and installs the adapter. Blocks follow
     * each other with no divider, as designed.
     */
    public void init(String screenId, WildCardMeta.WildCardConstructorInstanceCallback instanceCallback) {
        // The adapter is built from this list, so init must run before notifyDataSetChanged or any
        // other use of the adapter.
        this.list = WildCardConstructor.getInstance().getScreenIfList(screenId);
        this.instanceCallback = instanceCallback;
        setDivider(null);
        adapter = new WildCardListAdapter();
        setAdapter(adapter);
    }

    /**
     * The object is kept, not copied, so scripts that change it are seen on the next bind.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setWildCardListViewListener(WildCardListViewListener wildCardListViewListener) {
        this.wildCardListViewListener = wildCardListViewListener;
    }

    /**
     * Rows shown now are bound again with the current data on the next layout; the others when
     * they scroll back in.
     */
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public interface WildCardListViewListener {
        void cellUpdated(int n, WildCardMeta meta);
    }

    /**
     * One view type per position, so the list only ever hands a row back its own view and every
     * entry keeps one built block (and one meta) for the life of the list.
     */
    class WildCardListAdapter extends BaseAdapter {
        /**
         * The list length is read once here; each position keeps its built row in this array for
         * the adapter's life.
         */
        View[] cells = new View[list.length()];

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            return list.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // ListView needs at least one view type, so an empty list still reports 1.
            return Math.max(1, list.length());
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own type, so recycling never hands a row another position's
            // view.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            // A row's block is built only the first time its position is asked for; later calls
            // reuse it and only re-apply the rule.
            if (cells[position] == null) {
                JSONObject entry = list.optJSONObject(position);
                // Entries name their block under "block_id"; "key" is accepted as well.
                String blockId = entry.optString("block_id", entry.optString("key"));
                // The holder takes the FrameLayout.LayoutParams that constructLayer gives the root.
                FrameLayout holder = new FrameLayout(context);
                WildCardConstructor.constructLayer(context, holder, WildCardConstructor.getInstance().getBlockJson(blockId), instanceCallback);
                cells[position] = holder;
            }
            // The built root is the holder's only child; the rule and the meta tag live on it, not
            // on the holder.
            View cell = ((ViewGroup) cells[position]).getChildAt(0);
            WildCardConstructor.applyRule(context, cell, data);
            // Called on every bind, including rebinds of a row already built, with that row's
            // meta.
            if (wildCardListViewListener != null) {
                wildCardListViewListener.cellUpdated(position, (WildCardMeta) cell.getTag(R.id.wcMeta));
            }
            // convertView is ignored; the cached holder is always returned.
            return cells[position];
        }
    }
}
