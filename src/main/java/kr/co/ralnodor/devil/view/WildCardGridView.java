/*
 * Lays out adapter items as a grid: horizontal LinearLayout rows stacked vertically, col items per
 * row, with optional lines drawn over the children. notifyDataSetChanged rebuilds the grid from
 * the adapter. It hides the existing rows and cells, reuses a cell in place when its view type
 * matches, and pools mismatched cells by type for later items. For each item, lineCheck records
 * which cell edges get a line and in what color. dispatchDraw then paints those edges from the
 * last item's cell width and height. setAdapter and setColAndRow must be called before
 * notifyDataSetChanged.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.RepeatRuleGridViewAdapter;
import kr.co.ralnodor.devil.StaticConfig;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.extra.FlexScreen;

public class WildCardGridView extends LinearLayout {
    private static final int NO_OPEN = -1;
    public static final String TAG = "CellGridView";
    /**
     * Side length of the line tables; row + 1 and col + 1 must stay within it.
     */
    private final int LEN = 100;
    Context context;
    int innerMargin;
    int col;
    int row;
    int rowH;
    int colW;
    int lineWidth;
    boolean innerLine;
    boolean outerLine;
    Paint paint;
    int lineColor;
    /**
     * Per-edge colors, indexed like lineRow and lineCol.
     */
    int[][] lineRowColor;
    int[][] lineColColor;
    /**
     * lineRow[r][c] marks the horizontal edge above cell (r,c), and with r == row the bottom edge
     * of the last row; lineCol[r][c] marks the vertical edge left of it, and with c == col the
     * right edge.
     */
    boolean[][] lineRow;
    boolean[][] lineCol;
    List<View> rowViews;
    public List<View> repeatViews;
    private int openingRowIndex = NO_OPEN;
    private boolean bottomLineOnly = false;
    RepeatRuleGridViewAdapter adapter;
    int dp1;
    /**
     * Detached cell views keyed by adapter view type, filled when a slot's cell no longer matches
     * the item's type.
     */
    Map<Integer, List<View>> gridViewCacheByType;

    public WildCardGridView(Context context) {
        super(context);
        dp1 = 1;
        screenWidth = 1;
        rowViews = new ArrayList<>();
        repeatViews = new ArrayList<>();
        lineRow = new boolean[LEN][LEN];
        lineCol = new boolean[LEN][LEN];
        lineRowColor = new int[LEN][LEN];
        lineColColor = new int[LEN][LEN];
        lineColor = Color.parseColor("#dddddd");
        innerMargin = 0;
        col = 1;
        row = 1;
        paint = new Paint();
        adapter = null;
        gridViewCacheByType = new HashMap<>();
        init(context);
    }
    public WildCardGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        dp1 = 1;
        screenWidth = 1;
        rowViews = new ArrayList<>();
        repeatViews = new ArrayList<>();
        lineRow = new boolean[LEN][LEN];
        lineCol = new boolean[LEN][LEN];
        lineRowColor = new int[LEN][LEN];
        lineColColor = new int[LEN][LEN];
        lineColor = Color.parseColor("#dddddd");
        innerMargin = 0;
        col = 1;
        row = 1;
        paint = new Paint();
        adapter = null;
        gridViewCacheByType = new HashMap<>();
        init(context);
    }

    /**
     * Clears only the flags within the current (row+1) by (col+1) range; colors are left and get
     * overwritten by lineCheck.
     */
    public void clearLineInfo(){
        for(int r = 0 ; r < row + 1 ; r++) {
            for(int c = 0 ; c < col + 1 ; c++) {
                lineCol[r][c]
                        = lineRow[r][c]
                        = false;
            }
        }
    }

    public void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        openingRowIndex = NO_OPEN;
        screenWidth = FlexScreen.getInstance().getScreenWidth();
        dp1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }
    public void setOuterLine(boolean outerLine){
        this.outerLine = outerLine;
        // Line thickness is one dp in pixels, e.g. 3 px on a density 3.0 display.
        lineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }
    public void setColAndRow(int col, int row){
        this.col = col;
        this.row = row;
    }
    public void setInnerLine(boolean innerLine){
        this.innerLine = innerLine;
        lineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }
    public void setLineColor(String colorString){
        // Color.parseColor throws IllegalArgumentException on a malformed string; this color is
        // the default edge color used by lineCheck.
        lineColor = Color.parseColor(colorString);
        paint = new Paint();
        paint.setColor(lineColor);
    }
    public void notifyDataSetChanged(){
        repeatViews.clear();
        if(innerLine || outerLine){
            clearLineInfo();
        }
        // Every row is hidden first and rows that receive an item are shown again, so rows beyond
        // the new item count stay hidden but are kept for reuse.
        for(int i = 0 ; i < rowViews.size() ; i++){
            rowViews.get(i).setVisibility(View.GONE);
        }
        int count = adapter.getCount();
        for(int i = 0 ; i < count ; i++){
            int type = adapter.getItemViewType(i);
            // Example: with col 3, item 7 goes to row 2, column 1.
            int c = i % col;
            int r = i / col;
            LinearLayout rowView = null;
            // A row is created once the row index passes the existing rows and is appended, so row
            // r is child r.
            if(r >= getChildCount()){
                rowView = new LinearLayout(context);
                rowView.setOrientation(HORIZONTAL);
                addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
                rowViews.add(rowView);
            } else {
                rowView = (LinearLayout) rowViews.get(r);
            }

            rowView.setVisibility(View.VISIBLE);
            ((LayoutParams)rowView.getLayoutParams()).setMargins(0,0,0,0);


            // Only when the first item of a row arrives are all that row's cells hidden, so cells
            // left over from a longer previous row stay hidden; cells that get items are shown
            // again below.
            for(int j = 0 ; j < rowView.getChildCount() ; j++){
                if(c != 0) break;

                rowView.getChildAt(j).setVisibility(GONE);
            }

            View retrieveView = null;
            if(gridViewCacheByType.get(type) == null){
                gridViewCacheByType.put(type, new ArrayList<>());
            }

            // Reuse the cell in place if its view type matches, otherwise move it to its type's cache
            if(c < rowView.getChildCount()){
                // Each cell carries its view type in the RidwcVpPosition tag, set below after
                // getView.
                int cachedType = (int)rowView.getChildAt(c).getTag(StaticConfig.RidwcVpPosition);
                if(type == cachedType){
                    retrieveView = rowView.getChildAt(c);
                } else {
                    retrieveView = rowView.getChildAt(c);
                    // Removing shifts later cells left by one; the new view is inserted back at
                    // index c below.
                    rowView.removeViewAt(c);
                    gridViewCacheByType.get(cachedType).add(retrieveView);
                    retrieveView = null;
                }
            }

            // Otherwise the first pooled view of the same type is handed over, or null, letting
            // the adapter create a new one.
            if (retrieveView == null && gridViewCacheByType.get(type).size() > 0){
                List<View> list = gridViewCacheByType.get(type);
                retrieveView = list.get(0);
                list.remove(0);
            }
            View view = adapter.getView(i, retrieveView, null);
            view.setTag(StaticConfig.RidwcVpPosition, type);
            repeatViews.add(view);

            // Only a view with no parent is inserted; a cell reused in place already sits at index
            // c.
            if(view.getParent() == null){
                rowView.addView(view, c);
                view.setLayoutParams(adapter.getLinearLayoutParam(i));
            }
            view.setVisibility(View.VISIBLE);

            // Drawing uses one shared cell size, taken from the last item's layout params.
            colW = view.getLayoutParams().width;
            rowH = view.getLayoutParams().height;
            lineCheck((WildCardFrameLayout) view, i);
        }
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Lines are drawn after the children so they appear on top of them.
        super.dispatchDraw(canvas);
        // Horizontal edges: row + 1 lines, top and bottom borders included, with col segments
        // each.
        for(int r = 0 ; r < row + 1 ; r++){
            for(int c = 0 ; c < col ; c++) {
                if(lineRow[r][c]) {
                    drawLineRow(r, c, canvas);
                }
            }
        }
        // Vertical edges: row segments at each of col + 1 positions.
        for(int r = 0 ; r < row ; r++){
            for(int c = 0 ; c < col + 1; c++) {
                if(lineCol[r][c]) {
                    drawLineCol(r, c, canvas);
                }
            }
        }
    }

    public void setAdapter(RepeatRuleGridViewAdapter adapter) {
        this.adapter = adapter;
    }
    public BaseAdapter getAdapter() {
        return adapter;
    }

    int screenWidth;
    /**
     * The parameters shadow the fields, so this.row is the grid's row count. Example: colW 100,
     * rowH 50, lineWidth 3, edge (1,1) in a 4-row grid fills x 100 to 200, y 50 to 53; the bottom
     * edge (row 4) is drawn above y 200 so it stays inside the view.
     */
    void drawLineRow(int row, int col, Canvas canvas){
        float left = colW * col;
        float top = rowH * row;
        int r = this.row;
        paint.setColor(lineRowColor[row][col]);
        if(row >= r) {
            canvas.drawRect(left, top - lineWidth, left + colW, top, paint);
        } else {
            canvas.drawRect(left, top, left + colW, top + lineWidth, paint);
        }
    }
    void drawLineCol(int row, int col, Canvas canvas){
        float left = colW * col;
        float top = rowH * row;
        int c = this.col;
        paint.setColor(lineColColor[row][col]);
        // The right edge (col == this.col) is drawn left of its x so it stays inside the view.
        if(col >= c){
            canvas.drawRect(left - lineWidth, top, left, top + rowH, paint);
        }else {
            canvas.drawRect(left, top, left + lineWidth, top + rowH, paint);
        }
    }



    /**
     * Marks the edges of item i's cell and assigns their colors; either line flag enables every
     * edge.
     */
    void lineCheck(WildCardFrameLayout cell, int i){
        if(!innerLine && !outerLine) return;
        int col = this.col;
        int r = i / col;
        int c = i % col;

        if(cell == null) { //꽉 찬 한 그리드 그리기
            lineRow[r][c] = true;
            lineRow[r + 1][c] = false;

            lineCol[r][c] = r != 0;
            lineCol[r][c + 1] = false;
        } else { // 1개 이상의 그리드일 때
            // A cell marks all four of its edges; neighbouring cells share edges, so a shared edge
            // is set by both.
            lineRow[r][c] = true;
            lineRow[r + 1][c] = true;

            lineCol[r][c] = true;
            lineCol[r][c + 1] = true;
        }
        int color = lineColor;
        // The wcTimer tag is also checked because a cell whose border was already moved to the
        // grid has border width 0 but keeps the tag, so it still counts as bordered on later
        // rebuilds.
        boolean hasBorder = cell.getBorderWidth() > 0 || cell.getTag(R.id.wcTimer) != null;
        if(hasBorder) { //border가 있을 때 가장자리를 제외한 모든 영역의 유니버셜 라인을 지움
            color = cell.getBorderColor();
            // The cell's own border is set to width 0 and its color goes to the grid edges, so the
            // border is drawn once by the grid rather than by the cell.
            cell.setBorderColor(cell.getBorderColor(), 0);
            cell.setTag(R.id.wcTimer, "hideBorder");
        }
        // Top and left edges take this cell's color only on the first row or column, or when the
        // cell is bordered; bottom and right edges always do. Example: a plain cell above a
        // red-bordered cell writes the default color to their shared edge, then the lower cell
        // overwrites it with red.
        if(hasBorder || r == 0) {
            lineRowColor[r][c] = color;
        }
        lineRowColor[r + 1][c] = color;

        if(hasBorder || c == 0) {
            lineColColor[r][c] = color;
        }
        lineColColor[r][c + 1] = color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxHeightView = getMeasuredHeight();
    }
}
