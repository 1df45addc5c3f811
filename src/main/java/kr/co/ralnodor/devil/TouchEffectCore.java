package kr.co.ralnodor.devil;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback of a WildCardFrameLayout: a translucent dark ripple that grows from the touch
 * point while pressed and fades out on release. The host draws it on top of its children and
 * redraws while isTouchAnimating is true.
 */
public class TouchEffectCore {

    static final long DURATION = 200;
    static final int MAX_ALPHA = 0x30;

    public boolean isEffectOn = false;
    public boolean isTouchAnimating = false;

    float touchX, touchY;
    int width, height;
    boolean pressed = false;
    boolean visible = false;
    long pressTime, releaseTime;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Only records the touch point and size; the ripple centres on this point, so it must run
     * before touchState starts the press.
     */
    public void onTouchEvent(MotionEvent ev, int width, int height) {
        touchX = ev.getX();
        touchY = ev.getY();
        this.width = width;
        this.height = height;
    }

    public void touchState(View host) {
        // A repeated press while pressed keeps the first press time, so the growth does not
        // restart.
        if (!isEffectOn || pressed) return;
        width = host.getWidth();
        height = host.getHeight();
        pressed = true;
        visible = true;
        pressTime = SystemClock.uptimeMillis();
        isTouchAnimating = true;
    }

    public void notTouchState() {
        // A release without a press is ignored.
        if (!pressed) return;
        pressed = false;
        releaseTime = SystemClock.uptimeMillis();
        isTouchAnimating = true;
    }

    public void dispatchDraw(Canvas canvas) {
        if (!isEffectOn || !visible) {
            isTouchAnimating = false;
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Example: 100 ms after the press, grow is 100 / 200 = 0.5.
        float grow = Math.min(1f, (now - pressTime) / (float) DURATION);
        float fade = pressed ? 0f : Math.min(1f, (now - releaseTime) / (float) DURATION);
        // the ripple stops growing once it covers the farthest corner; a quick tap still grows
        // while it fades
        isTouchAnimating = pressed ? grow < 1f : fade < 1f;
        if (!pressed && fade >= 1f) {
            visible = false;
            return;
        }

        // Full radius reaches the farthest corner: a touch at (10, 10) in a 100 x 50 view gives dx
        // 90, dy 40 and a radius of about 98.5.
        float dx = Math.max(touchX, width - touchX);
        float dy = Math.max(touchY, height - touchY);
        float radius = (float) Math.hypot(dx, dy) * grow;
        // Alpha falls from MAX_ALPHA (48) to 0 as fade goes from 0 to 1; at fade 0.5 it is 24.
        paint.setColor(Color.argb((int) (MAX_ALPHA * (1f - fade)), 0, 0, 0));
        canvas.save();
        // Keeps the circle inside the host's bounds even when the radius exceeds them.
        canvas.clipRect(0, 0, width, height);
        canvas.drawCircle(touchX, touchY, radius, paint);
        canvas.restore();
    }
}
