/*
 * Pairs a built View with an int type tag, such as one of the two constants below, readable from
 * within the package.
 */
package kr.co.ralnodor.devil;

import android.view.View;

public class CreatedViewType {
    public static final int REPEAT_VIEW_TYPE_NORMAL = 1;    // 일반 상태의 뷰
    public static final int REPEAT_VIEW_TYPE_SELECTED = 2;  // 선택된 상태의 뷰

    View view;
    int type;

    public CreatedViewType(View view, int type) {
        this.view = view;
        this.type = type;
    }
}
