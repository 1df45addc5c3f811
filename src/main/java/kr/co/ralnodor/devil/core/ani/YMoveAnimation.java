package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

/**
 * Slides a view vertically by changing its real top margin, so the margin can be read back
 * during and after the animation.
 */
public class YMoveAnimation extends Animation {
    View movingView;
    int from;
    int to;

    public YMoveAnimation(View movingView, int from, int to) {
        this.movingView = movingView;
        this.from = from;
        this.to = to;
        setDuration(250);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The view must sit in a FrameLayout; other LayoutParams throw ClassCastException here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) movingView.getLayoutParams();
        // Truncated toward zero: from 0 to 100 at 0.255 gives a margin of 25.
        params.topMargin = (int) (from + (to - from) * interpolatedTime);
        // Set back every frame so that a new layout is requested and the margin takes effect.
        movingView.setLayoutParams(params);
    }
}
