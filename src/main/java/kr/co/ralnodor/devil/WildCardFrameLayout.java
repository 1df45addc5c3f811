/*
 * A FrameLayout that paints its own background under its children: first drop shadows behind
 * registered child frames, then one of a bordered shape (rectangle, rounded rectangle, per-corner
 * path or circle) with optional fill, a linear gradient, or a plain fill, and last a polyline path
 * given in fractions of the view size. The setters only store state; dispatchDraw reads it on
 * every frame, and onSizeChanged turns stored corner radii into a path. Pressed state and touch
 * events go to a TouchEffectCore, which draws after the children and keeps the view redrawing
 * while it animates. Once a meta is attached, onMeasure sizes wrap-content frames from their
 * children and chains, and onLayout reports chain headers back to the meta.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WildCardFrameLayout extends FrameLayout {
    /**
     * When true, onMeasure ignores the measure specs for height and fits the view into the
     * vertical gap left by its siblings.
     */
    boolean match_parent = false;
    int minBottomY;
    Paint paint = null;
    boolean borderRound = false;
    float borderRoundCorner = 0;
    float strokeWidth = 0;
    int borderColor = Color.WHITE;
    /**
     * Stays -1 until setBorderColor runs, so getBorderWidth returns -1 for a frame with no border.
     */
    float borderWidth = -1;
    Paint fillpaint = null;
    Paint pathPaint = null;
    Path path = null;

    JSONArray reservedJsonPath = null;
    int reservedPathFillColor = Color.WHITE;
    int reservedPathBorderColor = Color.WHITE;
    float reservedPathWidth = 0;
    boolean reservedIsClosed = false;

    Path cornerPath = null;
    float[] cornerPathRadius = null;

    /**
     * Keys are cast to WildCardFrameLayout in dispatchDraw, so only such frames may be registered
     * through addShadow.
     */
    Map<View, Paint> shadowPaint = null;

    boolean isChildShadow = false;

    /**
     * -2 tells dispatchDraw to skip that pass, fill or stroke, of the reserved path.
     */
    int pathFillColor = -2;
    int pathBorderColor = -2;

    boolean isReverseVertial = false;
    boolean isReverseHorizontal = false;

    Paint gradientPaint = null;

    GradientInfo gradientInfo = null;

    boolean parentVisible = true;

    public TouchEffectCore touchEffect = new TouchEffectCore();

    /**
     * Bottom edge of the lowest later sibling, found in onMeasure and used as this view's top
     * margin in match_parent mode.
     */
    int maxTopY = 0;

    public WildCardMeta meta;

    /**
     * The shadow is cast by a white rectangle drawn under the child's bounds in this frame's
     * dispatchDraw; the child draws on top of it, so mostly the blurred edge shows. Registering
     * the same view again replaces its paint.
     */
    public void addShadow(View v, float distance, float xOffset, float yOffset, @ColorInt int color) {
        if (shadowPaint == null) shadowPaint = new HashMap<>();
        isChildShadow =  true;
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setShadowLayer(distance, xOffset, yOffset, color);
        shadowPaint.setColor(Color.WHITE);
        shadowPaint.setStyle(Paint.Style.FILL);
        this.shadowPaint.put(v, shadowPaint);
    }

    /**
     * Each call makes a new paint. The width is also kept in strokeWidth, which insets every
     * border shape by half a stroke so the line stays inside the bounds: width 4 on a 100x50 view
     * draws the rectangle from (2,2) to (98,48).
     */
    public void setBorderColor(int color, float strokeWidth) {
        paint = new Paint();
        borderColor = color;
        borderWidth = strokeWidth;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }


    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderRoundCorner(float corner) {
        borderRoundCorner = corner;
    }

    public boolean isBorderRound() {
        return borderRound;
    }

    public float getBorderRoundCorner() {
        return borderRoundCorner;
    }

    /**
     * Radii go in Path.addRoundRect order, an x and y pair per corner, clockwise from top left.
     * onSizeChanged builds cornerPath from them; set after layout, they rebuild it at once.
     */
    public void setBorderRoundCorners(float roundLeftTop, float roundRightTop, float roundRightBottom, float roundLeftBottom) {

        cornerPathRadius = new float[] {roundLeftTop, roundLeftTop, roundRightTop, roundRightTop, roundRightBottom, roundRightBottom, roundLeftBottom, roundLeftBottom};
        if (isLaidOut()) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            invalidate();
        }
    }

    public void setFillColor(int color) {
        fillpaint = new Paint();
        fillpaint.setColor(color);
        fillpaint.setStyle(Paint.Style.FILL);
        fillpaint.setAntiAlias(true);
    }

    /**
     * Coordinates are fractions of the view size; the shader is built from them in dispatchDraw,
     * which multiplies by the width and height at that time.
     */
    public void setGradientColor(float fromx, float fromy, float tox, float toy, int fromColor, int toColor) {
        gradientInfo = new GradientInfo();
        gradientInfo.fromx = fromx;
        gradientInfo.fromy = fromy;
        gradientInfo.tox = tox;
        gradientInfo.toy = toy;
        gradientInfo.startColor = fromColor;
        gradientInfo.endColor = toColor;
    }

    class GradientInfo {
        float fromx, fromy, tox, toy;
        int startColor, endColor;
    }

    public void setBorderRound(boolean borderRound) {
        this.borderRound = borderRound;
    }

    /**
     * Each entry's "point" string has its braces stripped and is split on a comma; the parts are
     * fractions scaled by the current size, so {0.5,0.25} on a 200x100 view becomes (100,25). The
     * first point starts the path and each later one adds a straight segment. A missing or
     * malformed point makes Float.parseFloat or the array index throw. The colours are kept apart
     * from the paint because dispatchDraw sets style and colour per pass.
     */
    public void setPathActually(JSONArray path, int fillColor, int borderColor, float strokeWidth, boolean isClosed) {
        int w = getWidth();
        int h = getHeight();
        this.path = new Path();
        pathFillColor = fillColor;
        pathBorderColor = borderColor;
        for (int i = 0 ; i < path.length() ; i++) {
            JSONObject o = path.optJSONObject(i);
            String pt = o.optString("point");
            String[] ptArr = pt.replace("{", "").replace("}", "").split(",");
            float nx = Float.parseFloat(ptArr[0]);
            float ny = Float.parseFloat(ptArr[1]);
            float cw = nx * w;
            float ch = ny * h;
            if (i == 0) {
                this.path.moveTo(cw, ch);
            } else {
                this.path.lineTo(cw, ch);
            }
        }
        if (isClosed) {
            this.path.close();
        }

        pathPaint = new Paint();
        pathPaint.setStrokeWidth(strokeWidth);
        pathPaint.setPathEffect(null);
        pathPaint.setAntiAlias(true);
    }

    // The path points are relative to the view size, so it is built in dispatchDraw once the view has a width.
    public void setPath(JSONArray path, int fillColor, int borderColor, float strokeWidth, boolean isClosed) {
        reservedJsonPath = path;
        reservedPathFillColor= fillColor;
        reservedPathBorderColor= borderColor;
        reservedPathWidth= strokeWidth;
        reservedIsClosed = isClosed;


    }

    public void setFlip(boolean isVertical, boolean isHorizontal) {
        isReverseHorizontal = isHorizontal;
        isReverseVertial = isVertical;
    }

    public WildCardFrameLayout(@NonNull Context context) {
        super(context);
    }

    public WildCardFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WildCardFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Draw order is: mirror transform, shadows, background shape, reserved path, children, touch
     * effect.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Scales by -1 about the canvas centre on the flipped axes, so the background, the
        // children and the touch effect are all mirrored.
        if (isReverseVertial && isReverseHorizontal) {
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(-1, -1, canvas.getWidth()/2, canvas.getHeight() / 2);
            canvas.setMatrix( matrix );
        } else if (isReverseVertial) {
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(1, -1, canvas.getWidth()/2, canvas.getHeight() / 2);
            canvas.setMatrix(matrix);
        } else if (isReverseHorizontal) {
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(-1, 1, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.setMatrix(matrix);
        }

        // parentVisible starts true and no code here changes it; when false, only the children and
        // the touch effect are drawn.
        if (parentVisible) {
            if (isChildShadow) {
                // Iterates over a copy of the keys rather than over the map itself.
                Object[] objs = shadowPaint.keySet().toArray();
                for (Object o : objs) {
                    View v = (View) o;
                    WildCardFrameLayout childFrame = (WildCardFrameLayout) v;
                    if (v.getVisibility() == View.VISIBLE) {
                        Paint shadowPaint = this.shadowPaint.get(o);
                        // The shadow follows the child's uniform corner radius, not any per-corner
                        // radii the child has.
                        if (childFrame.borderRoundCorner > 0)
                            canvas.drawRoundRect(childFrame.getLeft(), childFrame.getTop(), childFrame.getRight(), childFrame.getBottom(), childFrame.borderRoundCorner, childFrame.borderRoundCorner, shadowPaint);
                        else
                            canvas.drawRect(childFrame.getLeft(), childFrame.getTop(), childFrame.getRight(), childFrame.getBottom(), shadowPaint);
                    }
                }
            }

            if (this.paint != null) {
                if (borderRound && borderRoundCorner > 0) {
                    // Uses a rounded shape unless the radius reaches both h/2.4 and w/2.4; then a
                    // circle is drawn instead. On 100x100 with radius 42, 42 is not below 41.67 on
                    // either side, so a circle of radius 50 minus half the stroke is drawn.
                    if (borderRoundCorner < h / 2.4f || borderRoundCorner < w / 2.4f) {
                        // The float-coordinate drawRoundRect overload needs API 21, so older
                        // devices get square corners.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // A per-corner path from setBorderRoundCorners, once onSizeChanged has
                            // built it, takes the place of the uniform radius.
                            if (cornerPath == null) {
                                if (fillpaint != null) {
                                    canvas.drawRoundRect(strokeWidth / 2f, strokeWidth / 2f, w - strokeWidth / 2f, h - strokeWidth / 2f, borderRoundCorner, borderRoundCorner, fillpaint);
                                }
                                canvas.drawRoundRect(strokeWidth / 2f, strokeWidth / 2f, w - strokeWidth / 2f, h - strokeWidth / 2f, borderRoundCorner, borderRoundCorner, paint);
                            } else if (cornerPath != null) {
                                if (fillpaint != null) {
                                    canvas.drawPath(cornerPath, fillpaint);
                                }
                                canvas.drawPath(cornerPath, paint);
                            }
                        } else {
                            if (fillpaint != null) {
                                canvas.drawRect(strokeWidth / 2f, strokeWidth / 2f, w - strokeWidth / 2f, h - strokeWidth / 2f, fillpaint);
                            }
                            canvas.drawRect(strokeWidth / 2f, strokeWidth / 2f, w - strokeWidth / 2f, h - strokeWidth / 2f, paint);
                        }
                    } else {
                        if (fillpaint != null) {
                            // The radius comes from the width alone, so on a non-square view the
                            // circle fits the width, not the height.
                            canvas.drawCircle(w / 2, h / 2, w / 2 - strokeWidth / 2f, fillpaint);
                        }
                        canvas.drawCircle(w / 2, h / 2, w / 2 - strokeWidth / 2f, paint);
                    }
                } else {
                    if (fillpaint != null)
                        canvas.drawRect(strokeWidth / 2f, strokeWidth / 2f, w - strokeWidth / 2f, h - strokeWidth / 2f, fillpaint);
                    canvas.drawRect(strokeWidth / 2f, strokeWidth / 2f, w - strokeWidth / 2f, h - strokeWidth / 2f, paint);
                }

            } else if (gradientInfo != null) {
                // The paint is built once, so the gradient keeps the size the view had at its
                // first draw.
                if (gradientPaint == null) {
                    gradientPaint = new Paint();
                    Shader gradient = new LinearGradient(gradientInfo.fromx * w, gradientInfo.fromy * h, gradientInfo.tox * w, gradientInfo.toy * h,
                            gradientInfo.startColor, gradientInfo.endColor, Shader.TileMode.CLAMP);
                    gradientPaint.setShader(gradient);
                }
                canvas.drawRect(0, 0, w, h, gradientPaint);
            } else if (fillpaint != null) {
                // A fill with no border paint is drawn alone, in the same rounded shape.
                if (cornerPath != null) canvas.drawPath(cornerPath, fillpaint);
                else canvas.drawRoundRect(0, 0, w, h, borderRoundCorner, borderRoundCorner, fillpaint);
            }
            // The reserved path is built at the first draw where the width is known and then
            // cleared, so it is built only once.
            if (reservedJsonPath != null && w > 0) {
                setPathActually(reservedJsonPath, reservedPathFillColor, reservedPathBorderColor, reservedPathWidth, reservedIsClosed);
                reservedJsonPath = null;
            }
            if (path != null) {
                if (pathFillColor != -2) {
                    pathPaint.setStyle(Paint.Style.FILL);
                    pathPaint.setColor(pathFillColor);
                    canvas.drawPath(path, pathPaint);
                }
                if (pathBorderColor != -2) {
                    pathPaint.setStyle(Paint.Style.STROKE);
                    pathPaint.setColor(pathBorderColor);
                    canvas.drawPath(path, pathPaint);
                }
            }
        }

        // Children draw over the background but under the touch effect.
        super.dispatchDraw(canvas);

        touchEffect.dispatchDraw(canvas);

        // Requesting another frame while the effect animates keeps the animation running without
        // an external timer.
        if (touchEffect.isTouchAnimating) invalidate();
    }

    public void setEffect(boolean on) {
        touchEffect.isEffectOn = on;
    }


    /**
     * Scans the drawable state for pressed and forwards the change to the touch effect, redrawing
     * either way so its start or end shows at once.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final int[] state = getDrawableState();
        boolean isTouch = false;
        for (int i : state) {
            if (i == android.R.attr.state_pressed) {
                isTouch = true;
                break;
            }
        }
        if (isTouch) {
            touchEffect.touchState(this);
            invalidate();
        } else {
            touchEffect.notTouchState();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The effect only observes the event; whether it is consumed still depends on the
        // superclass.
        touchEffect.onTouchEvent(ev, getWidth(), getHeight());
        return super.onTouchEvent(ev);
    }

    @Override
    public String toString() {
        // The name is the tag stored under StaticConfig.RidwcName; with no tag it reads "null",
        // and a non-String tag makes the cast throw.
        return (String)getTag(StaticConfig.RidwcName)+" / "+super.toString();
    }

    public String getName() {
        return (String)getTag(StaticConfig.RidwcName);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (cornerPathRadius != null) {
            cornerPath = new Path();
            cornerPath.addRoundRect(new RectF(0 + strokeWidth / 2f, 0 + strokeWidth / 2f, w - strokeWidth / 2f, h - strokeWidth / 2f), cornerPathRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (meta != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                String chainHeader = meta.nextChainHeaderNodes.get(v);
                if (chainHeader != null) {
                    meta.fireOnLayout(getChildAt(i), size);
                }
            }
        }

    }

    /**
     * Scratch holder reused by onMeasure and onLayout; the meta fills w and h for a chain.
     */
    class Size {
        int w;
        int h;
        @Override
        public String toString() {
            return w+" / "+h;
        }
    }

    /**
     * size is created only here, so onMeasure's wrap-content branch and onLayout rely on setMeta
     * having run first.
     */
    void setMeta(WildCardMeta meta) {
        size = new Size();
        this.meta = meta;
    }

    Size size;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (match_parent) {
            // Fills the vertical gap between the parent's other children.
            ViewGroup parent = (ViewGroup)super.getParent();
            maxTopY =  0;
            minBottomY = parent.getHeight();
            // Siblings before this one in child order lower the bottom limit to their top;
            // siblings after it raise the top limit to their bottom. With a parent height of 800,
            // an earlier sibling at top 700 and a later one ending at 100, the view gets height
            // 600 and top margin 100.
            boolean isThis = true;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View v = parent.getChildAt(i);
                if (v == this) {
                    isThis = false;
                } else {
                    if (isThis) {
                        if (minBottomY > v.getTop()) minBottomY = v.getTop();
                    } else {
                        if (maxTopY < v.getTop() + v.getHeight()) {
                            maxTopY = v.getTop() + v.getHeight();
                        }
                    }
                }
            }
            // Writes the height and top margin back into the layout params, so the next parent
            // layout places the view in the gap. The params must be FrameLayout params. A
            // match-parent or wrap-content width takes the width the parent offers.
            setMeasuredDimension(getLayoutParams().width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : getLayoutParams().width, minBottomY - maxTopY);
            getLayoutParams().height = minBottomY-maxTopY;
            ((LayoutParams)getLayoutParams()).topMargin = maxTopY;
            // Children are measured with the specs this view received, not with the gap height.
            for (int i = 0; i < getChildCount(); i++) {
                measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Only frames with a meta and a wrap-content dimension take this branch; all others
            // measure as a plain FrameLayout.
            if (meta != null && (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT || getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                for (int i = 0; i < getChildCount(); i++) {
                    measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
                }
                int maxWidth = 0;
                int maxHeight = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    View v = getChildAt(i);
                    LayoutParams p = (LayoutParams)v.getLayoutParams();
                    // A child's extent counts its left and top margins but not its right or bottom
                    // ones.
                    int tWidth = v.getMeasuredWidth()+p.leftMargin;
                    int tHeight = v.getMeasuredHeight()+p.topMargin;

                    size.w = 0;
                    size.h = 0;
                    // A chain header stands for its whole chain, whose extent the meta writes into
                    // size; other chain members are skipped because the header already counts
                    // them.
                    String chainHeader = meta.nextChainHeaderNodes.get(v);
                    if (chainHeader != null) {
                        meta.getMeasureWidthOfChain(v, p.leftMargin, p.topMargin, size);
                        tWidth = size.w;
                        tHeight = size.h;
                        if (tWidth > maxWidth) maxWidth = tWidth;
                        if (tHeight > maxHeight) maxHeight = tHeight;
                    } else {
                        String chainChild = meta.nextChainChildNodes.get(v);
                        if (chainChild == null) {
                            if (tWidth > maxWidth) maxWidth = tWidth;
                            if (tHeight > maxHeight) maxHeight = tHeight;
                        }
                    }
                }

                // Only right and bottom padding are added. A child 120x40 with margins 10 left and
                // 5 top, and padding 8 right and 4 bottom, gives 138x49.
                setMeasuredDimension( lp.width==ViewGroup.LayoutParams.WRAP_CONTENT ? maxWidth + getPaddingRight():lp.width, lp.height==ViewGroup.LayoutParams.WRAP_CONTENT?maxHeight+getPaddingBottom():lp.height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public float[] getCornerPathRadius() {
        return cornerPathRadius;
    }
}
