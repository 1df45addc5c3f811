package kr.co.ralnodor.devil;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gap between the items of a repeat-rule list: every item after the first is moved by the margin,
 * to the right in a horizontal list and down in a vertical one.
 */
public class RepeatRuleRecyclerViewMargin extends RecyclerView.ItemDecoration {

    private int margin;

    public RepeatRuleRecyclerViewMargin(int marginPx) {
        margin = marginPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 gets no offset, and so does a view with no adapter position (NO_POSITION,
        // -1), since neither is above 0.
        if (parent.getChildAdapterPosition(view) > 0) {
            RecyclerView.LayoutManager lm = parent.getLayoutManager();
            // Any other layout manager, or a vertical LinearLayoutManager, gets the gap on top.
            if (lm instanceof LinearLayoutManager && ((LinearLayoutManager) lm).getOrientation() == RecyclerView.HORIZONTAL) {
                outRect.left = margin;
            } else {
                outRect.top = margin;
            }
        }
    }
}
