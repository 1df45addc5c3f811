package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;

import org.json.JSONArray;

/**
 * Horizontally scrolling row of tabs, one per element of its data list, with an underline under
 * the selected tab. When bound to a pager, a tap on a tab turns the pager and a page change
 * selects the tab.
 */
public class WildCardStrip extends HorizontalScrollView {

    /**
     * Every child is a TextView built in notifyDataSetChanged; select and dispatchDraw cast to it
     * and index by position.
     */
    LinearLayout tabs;
    ViewPager viewPager;
    JSONArray list;
    String textJson;
    /**
     * This can point past the last tab until the next rebuild.
     */
    int selected = 0;

    int textColor = Color.GRAY;
    int selectedTextColor = Color.BLACK;
    // Text sizes are in dip, like the sizes of text nodes.
    float textSize = 14;
    float selectedTextSize = 14;
    /**
     * With 0 no underline is drawn until setIndicatorHeight gives a positive height.
     */
    int indicatorHeight = 0;
    Paint indicatorPaint = new Paint();
    // Horizontal padding of each tab around its label.
    int tabPadding;

    public WildCardStrip(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        // 10 dip are converted to pixels once, with the display metrics at construction.
        tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        indicatorPaint.setColor(Color.BLACK);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        // WRAP_CONTENT lets the row grow wider than the strip so it can scroll.
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextSize(float dip) {
        textSize = dip;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
    }

    public void setSelectedTextSize(float dip) {
        selectedTextSize = dip;
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
    }

    public void setViewPager(ViewPager vp) {
        viewPager = vp;
        // A page change, including one started by a tab tap, comes back here as select(position).
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    /**
     * A String element is its own label; an object's label is textJson interpreted against it.
     */
    public void setData(JSONArray list, String textJson) {
        // Nothing is rebuilt here; notifyDataSetChanged has to follow.
        this.list = list;
        this.textJson = textJson;
    }

    /**
     * Rebuilds the tabs from the data; a selection past the end goes back to the first tab.
     */
    public void notifyDataSetChanged() {
        tabs.removeAllViews();
        int count = list == null ? 0 : list.length();
        for (int i = 0; i < count; i++) {
            Object item = list.opt(i);
            // Only String elements are taken as they are. Any other element goes through textJson
            // with optJSONObject(i), which is null when the element is not an object.
            String text = item instanceof String ? (String) item : MappingSyntaxInterpreter.interpret(textJson, list.optJSONObject(i));

            TextView tab = new TextView(getContext());
            tab.setText(text);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a pager the tap only turns the pager, and its listener selects the tab,
                    // so tab and page stay in step.
                    if (viewPager != null) {
                        viewPager.setCurrentItem(index);
                    } else {
                        select(index);
                    }
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Example: tab 4 was selected and the data shrinks to 3 tabs, so tab 0 is selected. With
        // no tabs, select(0) only stores the 0.
        if (selected >= count) {
            selected = 0;
        }
        select(selected);
    }

    /**
     * Styles the tabs for the new selection and scrolls the selected one toward the middle. A
     * position with no tab yet is kept for the next rebuild.
     */
    private void select(int position) {
        selected = position;
        // Styling and scrolling need the tab to exist; the stored position is applied on the next
        // rebuild.
        if (position >= tabs.getChildCount()) {
            return;
        }
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextColor(i == selected ? selectedTextColor : textColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i == selected ? selectedTextSize : textSize);
        }
        View tab = tabs.getChildAt(selected);
        // The target puts the tab's centre at the strip's centre. Example: tab left 300, width
        // 100, strip width 400 gives 300 + 50 − 200 = 150.
        smoothScrollTo(tabs.getLeft() + tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2, 0);
        // The underline is drawn in dispatchDraw, so a redraw is needed to move it.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the underline lies on top of the tabs.
        super.dispatchDraw(canvas);
        // Drawn in content coordinates, under the selected tab, along the bottom edge.
        if (indicatorHeight > 0 && selected < tabs.getChildCount()) {
            View tab = tabs.getChildAt(selected);
            int left = tabs.getLeft() + tab.getLeft();
            canvas.drawRect(left, getHeight() - indicatorHeight, left + tab.getWidth(), getHeight(), indicatorPaint);
        }
    }
}
