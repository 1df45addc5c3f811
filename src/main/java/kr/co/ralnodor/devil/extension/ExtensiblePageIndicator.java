package kr.co.ralnodor.devil.extension;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of page dots, centred in the view, that follows a ViewPager. The current page's dot is
 * stretched to a pill and drawn in the selected colour. The page count is read from the adapter
 * again whenever its data changes.
 */
public class ExtensiblePageIndicator extends View {

    static final int COLOR_NORMAL = Color.LTGRAY;
    static final int COLOR_SELECTED = Color.DKGRAY;

    ViewPager viewPager;
    int count = 0;
    int selected = 0;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF rect = new RectF();

    public ExtensiblePageIndicator(Context context) {
        super(context);
    }

    public void initViewPager(ViewPager vp) {
        viewPager = vp;
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // read back through the pager, which may fold the raw position into the data range
                selected = viewPager.getCurrentItem();
                invalidate();
            }
        });
        // The pager needs its adapter before this call. A later data change refreshes the count
        // and the selection.
        vp.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                readPager();
            }
        });
        // Read once now, since no change event fires for the adapter's state at this point.
        readPager();
    }

    void readPager() {
        count = viewPager.getAdapter().getCount();
        selected = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn for an empty adapter or before initViewPager.
        if (count <= 0) return;
        // Dot diameter is the view height capped at 8 dp; dots are one diameter apart and the
        // selected one is three diameters long.
        float d = Math.min(getHeight(), 8 * getResources().getDisplayMetrics().density);
        // Dot widths plus gaps: 4 dots with d of 8 px give 3*16 + 24 = 72 px.
        float total = (count - 1) * 2 * d + 3 * d;
        // In a 200 px view that row starts at 64. A row wider than the view gives a negative
        // start, and both ends are cut off evenly.
        float x = (getWidth() - total) / 2;
        float top = (getHeight() - d) / 2;
        for (int i = 0; i < count; i++) {
            // A selected index outside 0..count-1 draws only plain dots.
            float w = i == selected ? 3 * d : d;
            rect.set(x, top, x + w, top + d);
            paint.setColor(i == selected ? COLOR_SELECTED : COLOR_NORMAL);
            // A radius of half the diameter rounds the ends fully, so the 3d dot becomes a pill.
            canvas.drawRoundRect(rect, d / 2, d / 2, paint);
            x += w + d;
        }
    }
}
