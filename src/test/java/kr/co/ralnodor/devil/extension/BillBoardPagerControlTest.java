/*
 * Checks that BillBoardPagerControl's dots follow a ViewPager by drawing the control into a bitmap
 * and reading pixel colors along its middle row. Pages is a minimal adapter whose page count the
 * test can change. After each page or data change, the main looper is drained so posted pager
 * callbacks run before the pixels are read.
 */
package kr.co.ralnodor.devil.extension;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillBoardPagerControlTest {

    /**
     * Each page is a blank View, and a page object is its own view. The count field is left
     * mutable so the test can add a page.
     */
    static class Pages extends PagerAdapter {
        int count;

        Pages(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View v = new View(container.getContext());
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * The dots along the control's middle row, left to right: N for a page, S for the selected one.
     */
    private static String dots(BillBoardPagerControl control) {
        // An exact 200x20 size gives the same layout on every call, and row y=10 crosses the dots'
        // middle.
        control.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        control.layout(0, 0, 200, 20);
        Bitmap bitmap = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        control.draw(new Canvas(bitmap));
        StringBuilder row = new StringBuilder();
        char last = ' ';
        for (int x = 0; x < 200; x++) {
            int pixel = bitmap.getPixel(x, 10);
            // Edge pixels that match neither color take the previous letter, and transparent 0
            // counts as a gap. A letter is appended only when the value changes to something other
            // than a gap. For example, pixels S,S,edge,0,N,N give "SN", and two N dots separated
            // by a gap give "NN".
            char c = pixel == ExtensiblePageIndicator.COLOR_SELECTED ? 'S'
                    : pixel == ExtensiblePageIndicator.COLOR_NORMAL ? 'N' : pixel == 0 ? ' ' : last;
            if (c != last && c != ' ') row.append(c);
            last = c;
        }
        return row.toString();
    }

    @Test
    public void indicatorFollowsThePager() {
        Context context = RuntimeEnvironment.getApplication();
        ViewPager vp = new ViewPager(context);
        Pages pages = new Pages(3);
        vp.setAdapter(pages);
        BillBoardPagerControl control = new BillBoardPagerControl(context);
        // The control is attached to the three-page pager, whose page 0 is selected at start.
        control.setDot(0, 0, vp);
        assertEquals("SNN", dots(control));

        vp.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NNS", dots(control));

        // a page added to the data gets a dot through the adapter's observer
        pages.count = 4;
        pages.notifyDataSetChanged();
        vp.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NSNN", dots(control));
    }
}
