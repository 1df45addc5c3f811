/*
 * A ViewPager that reports its position modulo the adapter's real item count and can page forward
 * by itself. setAutoSwipe(true) starts a Timer that, every 3 seconds, posts swipe() to the main
 * thread. swipe() advances the raw position and wraps it to 0 at the adapter's count.
 * setAutoSwipe(false) removes the pending post and cancels the timer.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.ralnodor.devil.RepeatRuleViewPagerAdapter;

public class WildCardViewPager extends ViewPager
{
    boolean autoSwipe = false;
    Handler handler;
    Runnable runnable;
    Timer timer;

    public WildCardViewPager(Context context)
    {
        super(context);
    }

    public int getCurrentItem()
    {
        // The adapter must be a RepeatRuleViewPagerAdapter. A raw position of 7 with 3 real items
        // reports 1, and a real count of 0 returns the raw position unchanged.
        int realCount = ((RepeatRuleViewPagerAdapter) this.getAdapter()).getRealCount();
        if (realCount > 0)
        {
            return super.getCurrentItem() % realCount;
        } else
        {
            return super.getCurrentItem();
        }
    }

    public void setAutoSwipe(boolean enable)
    {
        this.autoSwipe = enable;

        if (enable)
        {
            // The handler doubles as the "already running" flag, so enabling twice starts only one
            // timer.
            if (handler == null)
            {
                handler = new Handler(Looper.getMainLooper());
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipe();
                    }
                };

                timer = new Timer();
                // The timer runs on its own thread, so each tick is handed to the main looper
                // before swipe() touches the view; the first tick comes after 3 seconds.
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        handler.post(runnable);
                    }
                }, 3000, 3000);
            }
        } else
        {
            if (handler != null)
            {
                // Cancelling the timer and dropping the pending post together stop any further
                // swipe.
                handler.removeCallbacks(runnable);
                handler = null;

                timer.cancel();
                timer = null;
            }
        }
    }

    public boolean isAutoSwipe()
    {
        return autoSwipe;
    }

    public int getRawCurrentItem()
    {
        // The unwrapped adapter position, which the overridden getCurrentItem() hides.
        return super.getCurrentItem();
    }


    public void swipe()
    {
        try
        {
            // Moves on from the raw position, in the same units as the adapter's count, and wraps
            // to 0 there. Errors are printed and swallowed so the timer keeps running.
            int next = getRawCurrentItem() + 1;
            if (next >= this.getAdapter().getCount())
            {
                next = 0;
            }
            setCurrentItem(next);
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    public void triggerImpression()
    {

    }

}
