/*
 * Spaces the cells of a grid with mGridSize columns: the first row gets no top gap and later rows
 * get mSizeGridSpacingPx above them. Horizontal offsets take `padding` from each cell so that
 * spacing fits between columns and none at the outer edges. mNeedLeftSpacing carries over from a
 * first-column cell to the next cell asked about.
 */
package kr.co.ralnodor.devil.camera;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DevilGridDevider extends RecyclerView.ItemDecoration {

    private int mSizeGridSpacingPx;
    private int mGridSize;

    private boolean mNeedLeftSpacing = false;

    public DevilGridDevider(int gridSpacingPx, int gridSize) {
        mSizeGridSpacingPx = gridSpacingPx;
        mGridSize = gridSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For width 1080, spacing 5 and 3 columns: frameWidth = 1070 / 3 = 356, padding = 360 -
        // 356 = 4; column 0 gets right 4, column 2 gets left 4, column 1 gets left 1 and right 1,
        // making both gaps 5.
        int frameWidth = (int) ((parent.getWidth() - (float)(mSizeGridSpacingPx * (mGridSize - 1))) / (float)mGridSize);
        // width each cell gives up so that the spacing fits between the columns
        int padding = parent.getWidth() / mGridSize - frameWidth;
        int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

        //set top
        if (itemPosition < mGridSize) {
            outRect.top = 0;
        } else {
            outRect.top = mSizeGridSpacingPx;
        }

        // The first column gets no left offset and the last column no right offset; the inner
        // columns split the rest.
        if (itemPosition % mGridSize == 0) {
            outRect.left = 0;
            outRect.right = padding;
            mNeedLeftSpacing = true;
        } else if ((itemPosition + 1) % mGridSize == 0) {
            outRect.left = padding;
            mNeedLeftSpacing = false;
            outRect.right = 0;
        } else if (mNeedLeftSpacing) {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx - padding;
            if ((itemPosition + 2) % mGridSize == 0) {
                outRect.right = mSizeGridSpacingPx - padding;
            } else {
                outRect.right = mSizeGridSpacingPx / 2;
            }
        } else if ((itemPosition + 2) % mGridSize == 0) {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx / 2;
            outRect.right = mSizeGridSpacingPx - padding;
        } else {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx / 2;
            outRect.right = mSizeGridSpacingPx / 2;
        }
        outRect.bottom = 0;
    }
}
