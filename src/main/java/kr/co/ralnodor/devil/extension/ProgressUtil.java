/*
 * Sizes a progress bar view to a percentage of its background's layout size, and moves an optional
 * cap view so it sits centred on the bar's moving edge. In standing mode the bar grows upward from
 * the background's bottom edge; otherwise its width grows from its own left margin. Every view
 * passed in must carry FrameLayout.LayoutParams, and each change is applied through
 * setLayoutParams so the new size takes effect.
 */
package kr.co.ralnodor.devil.extension;

import android.view.View;
import android.widget.FrameLayout;

/**
 * progress ratio 값의 비율 결과에 따라 앞선 bar의 길이와 cap의 위치를 변경하는 클래스.
 */
public class ProgressUtil {
    /**
     * @param ratio progress 진행값의 비율
     * @param isStandingProgressBar progress bar 방향
     * @param progress_bar progress
     * @param progress_background progress 배경
     * @param seek_bar_cap seekbar cap
     */
    public static void rateToView(final int ratio, boolean isStandingProgressBar, final View progress_bar, final View progress_background, final View seek_bar_cap) {
        final float size;
        final FrameLayout.LayoutParams lp;
        final FrameLayout.LayoutParams lps;

        if (isStandingProgressBar) {
            final FrameLayout.LayoutParams plpStanding = (FrameLayout.LayoutParams) progress_background.getLayoutParams();
            final float startLoc = plpStanding.topMargin ;
            size = plpStanding.height;

            lp = (FrameLayout.LayoutParams) progress_bar.getLayoutParams();
            // ratio is read as a percentage of the background height, for example size 200 and
            // ratio 30 give a bar 60 high.
            final float barSize = size * ratio / 100f;
            lp.height = (int) barSize ;
            // Anchors the bar to the background's bottom edge, for example topMargin 10, size 200
            // and bar 60 give 10 + 200 - 60 = 150.
            lp.topMargin = (int) (size+startLoc - barSize) ;

            progress_bar.setLayoutParams(lp);
            if (seek_bar_cap != null) {
                lps = (FrameLayout.LayoutParams) seek_bar_cap.getLayoutParams();
                // Centres the cap on the bar's top edge: with a cap 20 high, 150 - 10 = 140.
                lps.topMargin = lp.topMargin-lps.height/2;
                seek_bar_cap.setLayoutParams(lps);
            }

        } else {
            // Only the background's width is used here, so the bar keeps its own leftMargin as the
            // start point.
            size = progress_background.getLayoutParams().width;
            lp = (FrameLayout.LayoutParams) progress_bar.getLayoutParams();
            lp.width = (int) (size * ratio / 100f);
            progress_bar.setLayoutParams(lp);

            if (seek_bar_cap != null) {
                lps = (FrameLayout.LayoutParams) seek_bar_cap.getLayoutParams();
                // Centres the cap on the bar's right end, for example leftMargin 0, width 60 and
                // cap width 20 give 0 + 60 - 10 = 50.
                lps.leftMargin = lp.leftMargin + lp.width - lps.width/2;
                seek_bar_cap.setLayoutParams(lps);
            }
        }
    }
}
