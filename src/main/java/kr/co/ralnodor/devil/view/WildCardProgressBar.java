/*
 * Shows progress as a translucent red bar inside a translucent dark frame, with the bar's width
 * set to a fraction of the frame's width.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class WildCardProgressBar extends FrameLayout{
    View bar;
    public WildCardProgressBar(Context context) {
        super(context);
        init(context);
    }

    public WildCardProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public void init(Context context){
        bar = new View(context);
        addView(bar, new LayoutParams(0, LayoutParams.MATCH_PARENT));

        setBackgroundColor(Color.parseColor("#55000000"));
        bar.setBackgroundColor(Color.parseColor("#aaff0000"));
    }

    /**
     * Example: 0.25 on a 400 px wide frame gives a 100 px bar; getWidth is 0 before the first
     * layout, so calls made then give an empty bar. requestLayout makes the changed width take
     * effect.
     */
    public void progress(double progress){
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        params.width = (int) (progress * getWidth());
        bar.requestLayout();
    }
}
