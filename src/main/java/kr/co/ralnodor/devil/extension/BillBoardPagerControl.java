/*
 * A frame that fills itself with one ExtensiblePageIndicator and links that indicator to a
 * ViewPager when setDot is called.
 */
package kr.co.ralnodor.devil.extension;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class BillBoardPagerControl extends FrameLayout {

    ExtensiblePageIndicator pageIndicator = null;

    public BillBoardPagerControl(@NonNull Context context) {
        super(context);
        pageIndicator = new ExtensiblePageIndicator(context);
        addView(pageIndicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public ExtensiblePageIndicator getPageIndicator() {
        return pageIndicator;
    }

    /**
     * The indicator is the only child added in the constructor, so child 0 is it; only vp is
     * passed on to initViewPager.
     */
    public void setDot(int current, int size, ViewPager vp) {
        ((ExtensiblePageIndicator)getChildAt(0)).initViewPager(vp);
    }
}
