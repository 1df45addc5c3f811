package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fades a view by changing its real alpha, unlike the platform AlphaAnimation which only
 * transforms the drawing, so the alpha can be read back during and after the animation.
 */
public class AlphaAnimation extends Animation {
    View view;
    float fromAlpha;
    float toAlpha;

    public AlphaAnimation(View view, float fromAlpha, float toAlpha) {
        this.view = view;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        // Stays 250 ms unless the caller sets another duration before starting.
        setDuration(250);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in the interpolated time: from 1 to 0 at 0.25 gives alpha 0.75.
        view.setAlpha(fromAlpha + (toAlpha - fromAlpha) * interpolatedTime);
    }
}
