/*
 * An image view that keeps per-corner radii and builds a rounded-rectangle path from them at each
 * size change, or at once when the radii are set after layout.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.imageview.ShapeableImageView;

public class WildCardImageView extends ShapeableImageView {
    Path cornerPath = null;
    float[] cornerPathRadius = null;
    float strokeWidth = 0;


    public WildCardImageView(@NonNull Context context) {
        super(context);
    }

    public WildCardImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WildCardImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setBorderRoundCorners(float roundLeftTop, float roundRightTop, float roundRightBottom, float roundLeftBottom) {

        // Radii go in Path.addRoundRect order: an x and y pair per corner, clockwise from top
        // left.
        cornerPathRadius = new float[] {roundLeftTop, roundLeftTop, roundRightTop, roundRightTop, roundRightBottom, roundRightBottom, roundLeftBottom, roundLeftBottom};
        // Set after layout, the radii rebuild the path at once rather than at the next size change.
        if (isLaidOut()) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (cornerPathRadius != null) {
            cornerPath = new Path();
            cornerPath.addRoundRect(new RectF(0, 0, w, h), cornerPathRadius, Path.Direction.CW);
        }
    }
}
