/*
 * Shows a JSONArray of item data in a RecyclerView. Each row's view is built from a template JSON
 * picked by view type, then filled with that item's data. getItemViewType asks the CloudJsonGetter
 * for a type, and onCreateViewHolder passes that type back to getCloudJson to build the layer with
 * WildCardConstructor.constructLayer. onBindViewHolder applies the item's data, tags the row with
 * its position, and then fires the last-item and cell-update callbacks. The data array and the
 * getter must be set before the list is laid out, and repeatType before views are created, because
 * repeatType decides which margins are cleared.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepeatRuleRecyclerViewAdapter extends RecyclerView.Adapter {
    LastItemCallback lastItemCallback;
    CloudJsonGetter cloudJsonGetter;
    String repeatType;
    Context context;
    WildCardMeta parentMeta;
    JSONArray targetDataJson;
    DraggedCallback draggedCallback;
    CellUpdateCallback cellUpdateCallback;
    /**
     * One-shot flag: preventNextUpdate raises it and consumeNextUpdate reads it and lowers it.
     */
    boolean preventNextUpdate = false;

    public RepeatRuleRecyclerViewAdapter(Context context, WildCardMeta parentMeta) {
        this.context = context;
        this.parentMeta = parentMeta;
    }

    public void setTargetDataJson(JSONArray targetDataJson) {
        this.targetDataJson = targetDataJson;
    }

    public void setCloudJsonGetter(CloudJsonGetter cloudJsonGetter) {
        this.cloudJsonGetter = cloudJsonGetter;
    }

    @Override
    public int getItemCount() {
        // A null data array means an empty list, so no row is created or bound.
        return targetDataJson == null ? 0 : targetDataJson.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Requires the CloudJsonGetter to be set; its result is the viewType later handed to
        // onCreateViewHolder.
        return cloudJsonGetter.getCloudJsonType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            // The viewType is passed as the argument of getCloudJson, so the getter's int
            // parameter receives a type here, not a row index; the layer is built with no parent.
            View itemView = WildCardConstructor.constructLayer(context, null, cloudJsonGetter.getCloudJson(viewType), parentMeta, repeatType, parentMeta.wildCardConstructorInstanceCallback);
            // Horizontal repeats (RIGHT, HLIST) clear only the left margin and vertical ones
            // (BOTTOM, VLIST) only the top margin. Any other type clears both, so each cell starts
            // at its own origin rather than at the template's offset.
            if (ReplaceRuleRepeat.REPEAT_TYPE_RIGHT.equals(repeatType) || ReplaceRuleRepeat.REPEAT_TYPE_HLIST.equals(repeatType)) {
                ((FrameLayout.LayoutParams)itemView.getLayoutParams()).leftMargin = 0;
            } else if(ReplaceRuleRepeat.REPEAT_TYPE_BOTTOM.equals(repeatType) || ReplaceRuleRepeat.REPEAT_TYPE_VLIST.equals(repeatType)) {
                ((FrameLayout.LayoutParams)itemView.getLayoutParams()).topMargin = 0;
            } else {
                ((FrameLayout.LayoutParams)itemView.getLayoutParams()).leftMargin = 0;
                ((FrameLayout.LayoutParams)itemView.getLayoutParams()).topMargin = 0;
            }
            return new WhViewHolder(itemView);
        } catch (Exception e) {
            // On any failure the error is logged and reported, and an empty frame carrying a fresh
            // WildCardMeta is returned, so the list still gets a holder to bind.
            e.printStackTrace();
            DevilExceptionHandler.handle(e);
            View itemView = new WildCardFrameLayout(context);
            itemView.setTag(R.id.wcMeta, new WildCardMeta());
            return new WhViewHolder(itemView);
        }
    }

    public void setRepeatType(String repeatType) {
        this.repeatType = repeatType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // optJSONObject yields null for entries that are not objects, such as plain strings, so
        // applyRule then receives null data.
        JSONObject itemData = targetDataJson.optJSONObject(position);
        WildCardConstructor.applyRule(context, holder.itemView, itemData);
        holder.itemView.setTag(R.id.wcVpPosition, position);
        // Runs on every bind of the final row, including rebinds after scrolling back to it, not
        // just the first time.
        if (position == targetDataJson.length() - 1) {
            if (lastItemCallback != null) {
                lastItemCallback.update();
            }
        }
        if (cellUpdateCallback != null) {
            cellUpdateCallback.update(this, (WhViewHolder) holder);
        }
    }

    public class WhViewHolder extends RecyclerView.ViewHolder {


        public WhViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public void setDraggedCallback(DraggedCallback draggedCallback) {
        this.draggedCallback = draggedCallback;
    }

    public DraggedCallback getDraggedCallback() {
        return draggedCallback;
    }

    public interface LastItemCallback {
        void update();
    }

    public void setLastItemCallback(LastItemCallback lastItemCallback) {
        this.lastItemCallback = lastItemCallback;
    }

    public interface CloudJsonGetter {
        int getCloudJsonType(int position);
        JSONObject getCloudJson(int position);
    }

    public interface DraggedCallback {
        void endDrag();
    }

    public interface CellUpdateCallback {
        void update(RepeatRuleRecyclerViewAdapter adapter, WhViewHolder viewHolder);
    }

    public void setCellUpdateCallback(CellUpdateCallback cellUpdateCallback) {
        this.cellUpdateCallback = cellUpdateCallback;
    }

    public void preventNextUpdate() {
        this.preventNextUpdate = true;
    }

    /**
     * Returns whether an update was blocked and resets the flag, so a second call returns false
     * until preventNextUpdate is called again.
     */
    public boolean consumeNextUpdate() {
        boolean ret = this.preventNextUpdate;
        this.preventNextUpdate = false;
        return ret;
    }
}
