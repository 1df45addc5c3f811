/*
 * Provides a slide-in panel container holding a black backdrop, which fills the view and whose
 * alpha follows the panel, and a ScrollView wrapping caller content that slides in from the left,
 * right, top or bottom. setContentView must run before uiSet, uiUp, uiDown or any touch, because
 * it creates scrollView and computes from (the closed margin) and to (the open margin). uiUp and
 * uiDown animate between the current margin and to or from while fading the backdrop, and uiStatus
 * records which was last requested. The touch listener acts only while the panel is open: drags
 * move it through uiSet, and a release chooses the end by tap time, fling speed or judge.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.ani.AlphaAnimation;
import kr.co.ralnodor.devil.core.ani.XMoveAnimation;
import kr.co.ralnodor.devil.core.ani.YMoveAnimation;
import kr.co.ralnodor.devil.extra.FlexScreen;

public class LeftMenuView extends WildCardFrameLayout {
    /**
     * Backdrop alpha when fully open.
     */
    static final float MODAL_ALPHA = 0.8f;

    /**
     * Set to 1 by uiUp and to 0 by uiDown when the animation starts, not when it ends.
     */
    int uiStatus = 0;

    /**
     * Defaults give a panel sliding in from the left.
     */
    boolean left = true;
    boolean horizontal = true;
    boolean top = true;

    /**
     * Margins in pixels, leftMargin for horizontal panels and topMargin for vertical ones: from is
     * the closed position and to is the open one.
     */
    float from;
    float to;

    ScrollView scrollView;
    Activity activity;
    ViewGroup viewModal;
    View contentView;
    AnimationSet animation;

    public LeftMenuView(Context context) {
        this(context, null);
    }

    public LeftMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setContentView(Activity activity, View contentView, int w) throws Exception {
        // Left panel of width w, full screen height, and nothing visible when closed.
        setContentView(activity, contentView, w, FlexScreen.getInstance().getScreenHeight(), "left", 0);
    }

    /**
     * show selects the side; "left" or an unrecognised value leaves the flags as they were.
     * bottomHeight is how many pixels of a vertical panel stay on screen while closed.
     */
    public void setContentView(Activity activity, View contentView, int w, int h, String show, int bottomHeight) throws Exception {
        if ("right".equals(show)) {
            left = false;
            horizontal = true;
        } else if ("top".equals(show)) {
            top = true;
            horizontal = false;
        } else if ("bottom".equals(show)){
            top = false;
            horizontal = false;
        }
        this.activity = activity;
        this.contentView = contentView;
        // Content is wrapped only when it has no parent; on a repeated call with the same content,
        // the scrollView from the first call is reused and only its size and margins below are
        // recomputed.
        if (contentView.getParent() == null) {
            scrollView = new ScrollView(activity.getApplicationContext());
            if (horizontal) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
                scrollView.setLayoutParams(params);
            } else {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                scrollView.setLayoutParams(params);
            }
            scrollView.addView(contentView);
            addView(scrollView);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        if (horizontal || top) {
            // In top mode the assignment below overwrites this offset, so it stays only for
            // horizontal panels.
            params.topMargin = DevilUtil.getAndroidAdjustY(activity);
        }
        if (horizontal) {
            params.width = w;

            if (left) {
                // For w = 600, a left panel runs from -600 (fully off-screen) to 0; a right panel
                // on a 1080 px screen runs from 1080 to 480.
                from = params.leftMargin = 0 - w;
                to = 0;
            } else {
                from = params.leftMargin = FlexScreen.getInstance().getScreenWidth();
                to = FlexScreen.getInstance().getScreenWidth() - w;
            }
        } else {
            if (top) {
                // For h = 800 and bottomHeight = 100, a top panel runs from -700 (100 px showing)
                // to 0; a bottom panel on a 1920 px screen runs from 1820 to 1120.
                from = params.topMargin = 0 - h + bottomHeight;
                to = 0;
            } else {
                from = params.topMargin = FlexScreen.getInstance().getScreenHeight() - bottomHeight;
                to = FlexScreen.getInstance().getScreenHeight() - h;
            }

            params.height = h;
        }
        scrollView.setLayoutParams(params);
    }

    public View getContentView() {
        return contentView;
    }

    void init(Context context) {
        // Added first so the scrollView added later draws above it; it starts fully transparent.
        viewModal = new FrameLayout(context);
        viewModal.setAlpha(0);
        viewModal.setBackgroundColor(Color.BLACK);
        addView(viewModal, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
        setOnTouchListener(new MyOnTouchListener());
    }

    /**
     * x is a proposed margin on the panel's axis. For from -600 and to 0, x = -150 gives alpha
     * 0.75, a backdrop of 0.6 and leftMargin -150.
     */
    public void uiSet(float x) {  //from -> to

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();

        // Open fraction of the drag, clamped to 0..1, so the backdrop alpha peaks at MODAL_ALPHA as
        // in the open animation.
        float alpha = (x - from) / (to - from);
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 1) {
            alpha = 1;
        }
        viewModal.setAlpha(alpha * MODAL_ALPHA);

        // The clamp direction follows the side: from < to for left and top panels, and from > to
        // for right and bottom panels, so the comparisons flip.
        if (horizontal) {
            if (left) {
                if (x < from) {
                    params.leftMargin = (int) from;
                } else if (x > to) {
                    params.leftMargin = (int) to;
                } else {
                    params.leftMargin = (int) x;
                }
            } else {
                if (x > from) {
                    params.leftMargin = (int) from;
                } else if (x < to) {
                    params.leftMargin = (int) to;
                } else {
                    params.leftMargin = (int) x;
                }
            }
        } else {
            if (top) {
                if (x < from) {
                    params.topMargin = (int) from;
                } else if (x > to) {
                    params.topMargin = (int) to;
                } else {
                    params.topMargin = (int) x;
                }
            } else {
                if (x > from) {
                    params.topMargin = (int) from;
                } else if (x < to) {
                    params.topMargin = (int) to;
                } else {
                    params.topMargin = (int) x;
                }
            }
        }

        scrollView.setLayoutParams(params);
    }

    public void uiUp() {
        uiStatus = 1;
        // uiDown never hides the backdrop again; it only fades it to alpha 0.
        viewModal.setVisibility(VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        if (horizontal) {
            move(scrollView, params.leftMargin, (int) to, MODAL_ALPHA);
        } else {
            move(scrollView, params.topMargin, (int) to, MODAL_ALPHA);
        }
    }

    public void uiDown() {
        uiStatus = 0;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        if (horizontal) {
            move(scrollView, params.leftMargin, (int) from, 0);
        } else {
            move(scrollView, params.topMargin, (int) from, 0);
        }
    }

    /**
     * The from and to parameters shadow the fields. The axis move and the backdrop fade, starting
     * from its current alpha, run as one AnimationSet sharing an interpolator and started on this
     * view. The set is kept so stopMove can cancel it.
     */
    public void move(final View movingView, final int from, final int to, float modalAlpha) {
        animation = new AnimationSet(true);
        if (horizontal) {
            animation.addAnimation(new XMoveAnimation(movingView, from, to));
        } else {
            animation.addAnimation(new YMoveAnimation(movingView, from, to));
        }
        animation.addAnimation(new AlphaAnimation(viewModal, viewModal.getAlpha(), modalAlpha));
        startAnimation(animation);
    }

    public void stopMove() {
        // Called on every drag move, so finger tracking overrides a running open or close
        // animation.
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    public boolean isOpen() {
        return uiStatus == 1;
    }

    /**
     * Snaps to whichever end is nearer; it compares the panel's margin x against the margins from
     * and to.
     */
    public void judge(float x) {
        // For from -600, to 0 and x = -250, the distances are 350 and 250, so the panel opens; a
        // tie also opens it.
        if (Math.abs(from - x) < Math.abs(to - x)) {
            uiDown();
        } else {
            uiUp();
        }
    }

    class MyOnTouchListener implements OnTouchListener {

        /**
         * Per-gesture state, filled on ACTION_DOWN and cleared on release.
         */
        VelocityTracker mVelocityTracker;
        float touchStartXOrigin;
        float touchStartYOrigin;
        long touchTime;
        int pointerId;
        float touchStartX;
        float touchStartY;
        float uiMenuStartX;
        float uiMenuStartY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While closed the listener returns false and consumes nothing.
            if (uiStatus == 1) {
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(event);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pointerId = event.getPointerId(0);
                    // Records the finger start and the panel's margins; on failure pointerId
                    // becomes -1, so move and up events of this gesture are ignored.
                    try {
                        touchStartXOrigin = touchStartX = event.getX(pointerId);
                        touchStartYOrigin = touchStartY = event.getY(pointerId);

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
                        uiMenuStartX = params.leftMargin;
                        uiMenuStartY = params.topMargin;

                        touchTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        pointerId = -1;
                    }
                } else if (pointerId != -1 && event.getAction() == MotionEvent.ACTION_MOVE) {
                    float eventX = event.getX(pointerId);
                    float eventY = event.getY(pointerId);

                    // New margin = starting margin plus finger displacement: starting at 0 and
                    // dragging 200 px left gives -200.
                    float x = (uiMenuStartX - (touchStartX - eventX));
                    float y = (uiMenuStartY - (touchStartY - eventY));

                    if (horizontal) {
                        uiSet(x);
                    } else {
                        uiSet(y);
                    }

                    stopMove();
                } else if ((pointerId != -1 && event.getAction() == MotionEvent.ACTION_UP) || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    long touchEnd = System.currentTimeMillis();

                    // The panel's margin where the finger let go, as in ACTION_MOVE, for judge().
                    float menuX = (uiMenuStartX - (touchStartX - event.getX(pointerId)));
                    float menuY = (uiMenuStartY - (touchStartY - event.getY(pointerId)));

                    // Velocity in pixels per second; the fling threshold is two screen widths per
                    // second on both axes, 2160 for a 1080 px screen.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float xVelocity = mVelocityTracker.getXVelocity();
                    float yVelocity = mVelocityTracker.getYVelocity();

                    float flingVelocity = (FlexScreen.getInstance().getScreenWidth() * 2);

                    // A release within 300 ms counts as a tap and toggles; since this code runs
                    // only while open, a tap closes the panel.
                    if (touchEnd - touchTime < 300) {
                        if (isOpen()) {
                            uiDown();
                        } else {
                            uiUp();
                        }
                    } else {
                        // A fast fling toward the panel's own side closes it and one away from
                        // that side opens it (left or up closes left or top panels; right or down
                        // closes right or bottom ones); otherwise the nearer end wins.
                        if (horizontal) {
                            if (left) {
                                if (xVelocity < -flingVelocity) {
                                    uiDown();
                                } else if (xVelocity > flingVelocity) {
                                    uiUp();
                                } else {
                                    judge(menuX);
                                }
                            } else {
                                if (!left) {
                                    if (xVelocity < -flingVelocity) {
                                        uiUp();
                                    } else if (xVelocity > flingVelocity) {
                                        uiDown();
                                    } else {
                                        judge(menuX);
                                    }
                                }
                            }
                        } else {
                            if (!horizontal) {
                                if (top) {
                                    if (yVelocity < -flingVelocity) {
                                        uiDown();
                                    } else if (yVelocity > flingVelocity) {
                                        uiUp();
                                    } else {
                                        judge(menuY);
                                    }
                                } else {
                                    if (!top) {
                                        if (yVelocity < -flingVelocity) {
                                            uiUp();
                                        } else if (yVelocity > flingVelocity) {
                                            uiDown();
                                        } else {
                                            judge(menuY);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The tracker is recycled and the pointer reset so the next ACTION_DOWN starts
                    // a fresh gesture.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;

                    pointerId = -1;
                }

                // Consumes every event while open, so touches do not reach views underneath.
                return true;
            }

            return false;
        }
    }
}
