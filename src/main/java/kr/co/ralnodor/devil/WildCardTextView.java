package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * TextView for text nodes that can also outline its glyphs.
 */
public class WildCardTextView extends TextView {

    boolean stroke = false;

    public WildCardTextView(Context context) {
        super(context);
    }

    /**
     * When on, the glyphs get an outline in the text colour, about 1 dp wide, drawn under the
     * normal fill.
     */
    public void setStroke(boolean on) {
        stroke = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline pass shares the view's paint, so style and width are restored before the
        // fill pass; otherwise the fill would stay outlined.
        if (stroke) {
            TextPaint paint = getPaint();
            Paint.Style style = paint.getStyle();
            float width = paint.getStrokeWidth();
            paint.setStyle(Paint.Style.STROKE);
            // density is pixels per dp, so the outline is 1 dp wide, e.g. 3 px at density 3.
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            super.onDraw(canvas);
            paint.setStyle(style);
            paint.setStrokeWidth(width);
        }
        super.onDraw(canvas);
    }
}
