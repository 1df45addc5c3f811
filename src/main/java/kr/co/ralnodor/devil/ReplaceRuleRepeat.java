/*
 * Lays out a repeated block of a JSON-described screen, where template layers are stamped out once
 * per element of a data array. construct runs first: it reads arrayContent.repeatType and builds
 * an empty container, stores it in createdContainer and, except in tag mode, adds it to the frame.
 * The container is a horizontal or vertical LinearLayout, a RecyclerView, a grid or a pager, and
 * tag mode uses the frame itself. applyRule then runs with the data and resolves the array through
 * the targetJson path. It picks a template per item and either gives data and a template chooser
 * to the container's adapter or builds and places child views itself. In the linear and tag modes,
 * built views are cached by index in createdRepeatView and reused while their template type still
 * matches.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.view.WildCardGridView;
import kr.co.ralnodor.devil.view.WildCardVideoView;
import kr.co.ralnodor.devil.view.WildCardViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * applyRule reads the layer again through replaceJsonLayer, a field this class never assigns, and
 * casts createdContainer to the type construct chose, so applyRule must follow construct on the
 * same instance.
 */
public class ReplaceRuleRepeat extends ReplaceRule {

    /**
     * Codes compared with arrayContent.optString("repeatType"); optString turns a JSON number into
     * its string form, so a numeric 2 also selects the grid. The code is also passed to
     * constructLayer for each built item.
     */
    public static final String REPEAT_TYPE_RIGHT = "0";
    public static final String REPEAT_TYPE_BOTTOM = "1";
    public static final String REPEAT_TYPE_GRID = "2";
    public static final String REPEAT_TYPE_VIEWPAGER = "3";
    public static final String REPEAT_TYPE_HLIST = "4";
    public static final String REPEAT_TYPE_VLIST = "5";
    public static final String REPEAT_TYPE_TAG = "6";
    public String replaceType;
    /**
     * Holds the view applyRule fills. In tag mode it is the frame itself, so tag views become
     * direct children of the frame instead of a dedicated container.
     */
    public ViewGroup createdContainer;
    /**
     * Start point of the tag flow, taken in construct from the smallest template margins; every
     * wrapped row begins again at tagOffsetX.
     */
    float tagOffsetX = 0;
    float tagOffsetY = 0;

    /**
     * Positional cache for the right, bottom and tag modes: entry i is the view shown for data
     * item i together with the template type it was built from. It is kept in step with the
     * container's child order, so index i can be replaced in both at once.
     */
    public List<CreatedViewType> createdRepeatView = new ArrayList<>();

    public ReplaceRuleRepeat() {
        super();
    }

    @Override
    public void construct(Context context, final WildCardMeta wcMeta, View layerContainer, final WildCardFrameLayout frame, final JSONObject jsonLayer, int depth, Map<String, Object> instanceData){
        super.construct(context, wcMeta, layerContainer, frame, jsonLayer, depth, instanceData);
        // The layer name is the owner under which the pager's viewPagerChanged trigger is
        // registered and later fired.
        String name = jsonLayer.optString("name");
        JSONArray layers = jsonLayer.optJSONArray("layers");
        JSONObject triggerMap = jsonLayer.optJSONObject("triggerMap");

        // The template node names are published in instanceData under "shouldContinueChild", so the shared
        // constructor can tell which children the repeat produces itself.
        List<String> shouldContinueChild = new ArrayList<>();
        instanceData.put("shouldContinueChild", shouldContinueChild);
        // The layer must carry arrayContent, since the reads below use it without a check.
        JSONObject arrayContent = jsonLayer.optJSONObject("arrayContent");
        String targetNode = arrayContent.optString("targetNode");
        String targetNodePrefix = arrayContent.optString("targetNodePrefix");
        String targetNodeSurfix = arrayContent.optString("targetNodeSurfix");
        String targetNodeSelected = arrayContent.optString("targetNodeSelected");
        if(targetNode != null)
            shouldContinueChild.add(targetNode);
        if(targetNodePrefix != null)
            shouldContinueChild.add(targetNodePrefix);
        if(targetNodeSurfix != null)
            shouldContinueChild.add(targetNodeSurfix);
        if(targetNodeSelected != null)
            shouldContinueChild.add(targetNodeSelected);
        String repeatType = arrayContent.optString("repeatType");
        // Converted to pixels here only for the list decoration; applyRule reads the raw value
        // again and converts it where each mode needs it.
        int margin = WildCardConstructor.convertSketchToPixel(context, arrayContent.optInt("margin", 0));
        // Despite its key, this is a size: it becomes the bottom padding of the horizontal and
        // vertical lists.
        int clipPadding = WildCardConstructor.convertSketchToPixel(context, arrayContent.optInt("clipToPadding"));
        // Only the exact string "Y" turns the grid's inner lines on; any other value or a missing
        // key leaves them off.
        boolean innerLine = "Y".equals(arrayContent.optString("innerLine"));
        JSONObject templateLayer = targetNode.startsWith("#") ? getReferenceBlock(targetNode) : null;
        // templateLayer is the main template layer, a sibling or the block a leading "#" names. Only the
        // bottom repeat uses it, as the source of its layout params.
        for(int i=0; i<layers.length(); i++) {
            // The first sibling whose name equals targetNode wins and replaces any block found
            // through a leading "#".
            if(targetNode.equals(layers.optJSONObject(i).optString("name"))) {
                templateLayer = layers.optJSONObject(i);
                break;
            }
        }

        ViewGroup target = null;
        if(REPEAT_TYPE_RIGHT.equals(repeatType)) {
            target = new LinearLayout(context);
            target.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout) target).setOrientation(LinearLayout.HORIZONTAL);
            createdContainer = target;

            // The container is padded by the smallest left margin among the template nodes, so the
            // first item sits where the template did (0 for a referenced block, which has no
            // sibling node). Each item's own left margin is reset to 0 in applyRule.
            JSONObject child = null;
            // Example: template nodes with left margins of 16 and 24 pixels give a container
            // padding of 16.
            int left = Integer.MAX_VALUE;
            for(int i=0; layers != null && i<layers.length(); i++) {
                child = layers.optJSONObject(i);
                String childName = child.optString("name");

                if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(targetNodePrefix) || childName.equals(targetNodeSelected)) {
                    FrameLayout.LayoutParams p = WildCardConstructor.getLayoutParam(context, child);
                    left = Math.min(left, p.leftMargin);
                }
            }
            target.setPadding(left == Integer.MAX_VALUE ? 0 : left, 0, 0, 0);
        } else if(REPEAT_TYPE_BOTTOM.equals(repeatType)) {
            target = new LinearLayout(context);
            // The container takes the template's position from its layout params; only the size is
            // replaced, so the column wraps its items.
            FrameLayout.LayoutParams params = WildCardConstructor.getLayoutParam(context, templateLayer);
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            target.setLayoutParams(params);
            ((LinearLayout) target).setOrientation(LinearLayout.VERTICAL);
            createdContainer = target;

            JSONObject child = null;
            // Same scheme on the vertical axis: the smallest top margin among the template nodes
            // becomes the top padding, and a missing match gives 0.
            int top = Integer.MAX_VALUE;
            for(int i=0; layers != null && i<layers.length(); i++) {
                child = layers.optJSONObject(i);
                String childName = child.optString("name");

                if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(targetNodePrefix) || childName.equals(targetNodeSelected)) {
                    FrameLayout.LayoutParams p = WildCardConstructor.getLayoutParam(context, child);
                    top = Math.min(top, p.topMargin);
                }
            }
            target.setPadding(0, top == Integer.MAX_VALUE ? 0 : top, 0, 0);
        } else if(REPEAT_TYPE_HLIST.equals(repeatType) || REPEAT_TYPE_VLIST.equals(repeatType)) {
            LinearLayoutManager layoutManager = null;
            if(REPEAT_TYPE_HLIST.equals(repeatType)) {
                layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            } else {
                layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            }
            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(layoutManager);

            // Spacing between list items comes from this decoration with the converted margin, not
            // from the items' layout params.
            recyclerView.addItemDecoration(new RepeatRuleRecyclerViewMargin(margin));
            recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            target = recyclerView;
            createdContainer = target;

            RepeatRuleRecyclerViewAdapter adapter = new RepeatRuleRecyclerViewAdapter(context, wcMeta);
            adapter.setRepeatType(repeatType);
            recyclerView.setAdapter(adapter);
            // With clipping off, items scroll into and draw over the padding set below instead of
            // being cut at its edge.
            recyclerView.setClipToPadding(false);

            // Only on API 23 and up: when scrolling comes to rest, the adapter's drag callback, if
            // one is set, is told the drag has ended.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        switch (newState){
                            case RecyclerView.SCROLL_STATE_DRAGGING:
                                System.out.println("Scrolling now");
                                break;
                            case RecyclerView.SCROLL_STATE_SETTLING:
                                System.out.println("Scroll Settling");
                                break;
                            case RecyclerView.SCROLL_STATE_IDLE:
                                System.out.println("The RecyclerView is not scrolling");
                                if(adapter.getDraggedCallback() != null)
                                    adapter.getDraggedCallback().endDrag();
                                break;
                        }
                    }
                });

            if(REPEAT_TYPE_HLIST.equals(repeatType)) {
                JSONObject child = null;
                int left = Integer.MAX_VALUE;
                for(int i=0; layers != null && i<layers.length(); i++) {
                    child = layers.optJSONObject(i);
                    String childName = child.optString("name");

                    if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(targetNodePrefix) || childName.equals(targetNodeSelected)) {
                        FrameLayout.LayoutParams p = WildCardConstructor.getLayoutParam(context, child);
                        left = Math.min(left, p.leftMargin);
                    }
                }
                // Example: template left margins of 20 and 28 with a converted clipToPadding of 10
                // give padding left 20, bottom 10.
                recyclerView.setPadding(left == Integer.MAX_VALUE ? 0 : left, 0, 0, clipPadding);
            }

            if(REPEAT_TYPE_VLIST.equals(repeatType)) {
                JSONObject child = null;
                int top = Integer.MAX_VALUE;
                for(int i=0; layers != null && i<layers.length(); i++) {
                    child = layers.optJSONObject(i);
                    String childName = child.optString("name");

                    if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(targetNodePrefix) || childName.equals(targetNodeSelected)) {
                        FrameLayout.LayoutParams p = WildCardConstructor.getLayoutParam(context, child);
                        top = Math.min(top, p.topMargin);
                    }
                }
                // Same as the horizontal case on the vertical axis: top padding is the smallest
                // template top margin, bottom padding is clipPadding.
                recyclerView.setPadding(0, top == Integer.MAX_VALUE ? 0 : top, 0, clipPadding);
            }
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                }
            });
        } else if(REPEAT_TYPE_TAG.equals(repeatType)) {
            // tags are placed directly into the frame, so nothing is added below
            createdContainer = frame;

            // The tag flow starts at the smallest left and top margins among the template nodes;
            // for templates at (12, 8) and (10, 14) it starts at (10, 8).
            JSONObject child = null;
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            for(int i=0; layers != null && i<layers.length(); i++) {
                child = layers.optJSONObject(i);
                String childName = child.optString("name");

                if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(targetNodePrefix) || childName.equals(targetNodeSelected)) {
                    FrameLayout.LayoutParams p = WildCardConstructor.getLayoutParam(context, child);
                    left = Math.min(left, p.leftMargin);
                    top = Math.min(top, p.topMargin);
                }
            }
            tagOffsetX = left == Integer.MAX_VALUE ? 0 : left;
            tagOffsetY = top == Integer.MAX_VALUE ? 0 : top;
        } else if(REPEAT_TYPE_GRID.equals(repeatType)) {
            WildCardGridView gridView = new WildCardGridView(context);
            // The grid takes the repeat layer's own size, but with zeroed margins it sits at the
            // frame's top-left instead of repeating the layer's offset.
            FrameLayout.LayoutParams gridParams = WildCardConstructor.getLayoutParam(context, jsonLayer);
            gridParams.leftMargin = 0;
            gridParams.topMargin = 0;
            gridView.setLayoutParams(gridParams);
            target = gridView;
            createdContainer = target;

            // The adapter gets no data here; applyRule supplies the array and the template chooser
            // later.
            gridView.setAdapter(new RepeatRuleGridViewAdapter(context, wcMeta));
            gridView.setInnerLine(innerLine);
            // Outer lines need the exact "Y"; a lineColor, when present, is handed to the grid as
            // the raw string.
            if("Y".equals(arrayContent.optString("outerLine")))
                gridView.setOuterLine(true);
            if(arrayContent.has("lineColor"))
                    gridView.setLineColor(arrayContent.optString("lineColor"));
            target = gridView;
        } else if(REPEAT_TYPE_VIEWPAGER.equals(repeatType)) {
            WildCardViewPager viewPager = new WildCardViewPager(context);
            FrameLayout.LayoutParams pagerParams = WildCardConstructor.getLayoutParam(context, jsonLayer);
            // pagerParams is the same object that was set on the pager, so zeroing its margins
            // afterwards still affects the pager.
            viewPager.setLayoutParams(pagerParams);
            pagerParams.leftMargin = 0;
            pagerParams.topMargin = 0;
            target = viewPager;
            createdContainer = target;

            RepeatRuleViewPagerAdapter adapter = new RepeatRuleViewPagerAdapter(context, wcMeta);
            // For every sibling named targetNode (the last one wins if several match), the page
            // width becomes a fraction of the pager width. Example: a 300 px page in a 360 px
            // pager gives 0.833. The pager is then padded on both sides by the page's left margin,
            // with clipping off so neighbouring pages show in those strips.
            for(int i=0; i<layers.length(); i++) {
                if(layers.optJSONObject(i).optString("name").equals(targetNode)) {
                    FrameLayout.LayoutParams pageParams = WildCardConstructor.getLayoutParam(context, layers.optJSONObject(i));
                    adapter.setContentWidth((float) pageParams.width / (float) pagerParams.width);
                    viewPager.setPadding(pageParams.leftMargin, 0, pageParams.leftMargin, 0);
                    viewPager.setClipToPadding(false);
                }
            }


            viewPager.setAdapter(adapter);

            // The trigger is registered under this layer's name and the event "viewPagerChanged",
            // the same pair fired in onPageSelected below.
            if (triggerMap != null) {
                if (triggerMap.has("viewPagerChanged")) {
                    wcMeta.addTriggerAction(new Trigger(context, wcMeta, "viewPagerChanged", name, frame, triggerMap.optJSONArray("viewPagerChanged")));
                }
            }
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // The data array is the one applyRule tags on the pager; before the first
                    // applyRule the tag is unset, the loop is skipped and only the triggers run.
                    JSONArray data = (JSONArray) viewPager.getTag(StaticConfig.RidwcCorrespondingData);
                    try {
                        for (int i = 0; data != null && i < data.length(); i++) {
                            // Plain string pages have no selection flag to rewrite.
                            if (data.optJSONObject(i) == null) continue;
                            // Each object page is first reset to "N", then the selected one set to
                            // "Y". Example: three pages and position 1 give N, Y, N, so only one
                            // page ends up selected.
                            data.optJSONObject(i).put("WC_SELECTED", "N");
                            if (i == position) {
                                data.optJSONObject(i).put("WC_SELECTED", "Y");
                            }
                        }
                        // The flags are rewritten before the registered trigger actions run.
                        // Impression is recorded next, and video autoplay is posted to the main
                        // thread 300 ms later.
                        wcMeta.doAllActionOfTrigger(name, "viewPagerChanged");
                        viewPager.triggerImpression();
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WildCardVideoView.autoplay();
                            }
                        }, 300);
                    } catch (Exception e) {
                        // Any failure from the flag writes, the triggers or the impression is
                        // printed and does not stop the page change.
                        e.printStackTrace();
                    }
                }
            });

        }
        // Tag mode leaves target null, so nothing is added; in the other modes the new container
        // joins the frame as its last child.
        if(target != null)
            frame.addView(target);

    }
    /**
     * Removes every "#" before the lookup, so "#card" is searched as "card". The name is mapped to
     * a block id by the constructor singleton, which then returns that block's JSON.
     */
    public static JSONObject getReferenceBlock(String id) {
        id = id.replace("#", "");
        id = WildCardConstructor.getInstance().getBlockIdByName(id);
        return WildCardConstructor.getInstance().getBlockJson((id));
    }

    /**
     * Returns null for a null or empty name or missing layers. A name with a leading "#" always
     * resolves through the block lookup, never among siblings. Otherwise the first sibling with
     * that exact name is returned, or null when none matches.
     */
    public static JSONObject findChild(JSONArray layers, String targetNode) {
        if(targetNode == null || targetNode.equals("") || layers == null)
            return null;

        else if(targetNode.startsWith("#")) {
            return getReferenceBlock(targetNode);
        }
        for(int i=0; i<layers.length(); i++) {
            if (targetNode.equals(layers.optJSONObject(i).optString("name"))) {
                return layers.optJSONObject(i);
            }
        }
       return null;
    }

    /**
     * Reads frame.w of the layer and converts it to pixels; the layer must have a frame object.
     */
    public static float getLayerWidth(Context context, JSONObject layer){
        return WildCardConstructor.convertSketchToPixel(context, (float) layer.optJSONObject("frame").optDouble("w"));
    }

    /**
     * Same as getLayerWidth for frame.h; the tag mode uses it both for the area bounds and for
     * each tag's row height.
     */
    public static float getLayerHeight(Context context, JSONObject layer){
        return WildCardConstructor.convertSketchToPixel(context, (float) layer.optJSONObject("frame").optDouble("h"));
    }

    /**
     * Writes one width into the params of the view and of every descendant, so the whole tag takes
     * the measured width. Every view in the subtree must already have layout params. The change is
     * written in place, and the tag loop requests layout afterwards.
     */
    public static void fitTagWidth(Context context, View view, int width){
        view.getLayoutParams().width = width;
        if(!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup group = (ViewGroup)view;
        for(int i = 0; i < group.getChildCount(); i++){
            fitTagWidth(context, group.getChildAt(i), width);
        }
    }

    /**
     * Returns the widest text found among the TextViews in the subtree; other leaf views count as
     * 0, so a tag without text measures 0 and ends up as wide as its padding. On API 29 and up the
     * width is the text bounds from a Paint with the view's typeface and size. Earlier versions
     * use an unconstrained measure of the TextView, which includes its own padding.
     */
    public static float measureTagWidth(Context context, View view){
        float width = 0;

        if(view instanceof TextView) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());

            TextView tv = ((TextView)view);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Paint paint= new Paint();
                paint.setTypeface(tv.getTypeface());
                paint.setTextSize(tv.getTextSize());
                Rect bounds= new Rect();
                paint.getTextBounds(tv.getText(), 0, tv.getText().length(), bounds);
                width = bounds.width();
            } else {
                tv.measure(0, 0);
                width = tv.getMeasuredWidth();
            }
            tv.getMeasuredHeight();
        }

        if(!(view instanceof ViewGroup)) {
            return width;
        }

        ViewGroup group = (ViewGroup)view;
        for(int i = 0; i < group.getChildCount(); i++){
            float childBorder = measureTagWidth(context, group.getChildAt(i));
            if(childBorder > width) {
                width = childBorder;
            }
        }

        return width;
    }

    @Override
    public void applyRule(Context context, final WildCardMeta wcMeta, JSONObject jsonData) {
        JSONObject arrayContent = replaceJsonLayer.optJSONObject("arrayContent");
        final String targetNode = arrayContent.optString("targetNode");
        final String targetNodeSurfix = arrayContent.optString("targetNodeSurfix");
        final String targetNodeSurfixIf = arrayContent.optString("targetNodeSurfixIf");
        final String targetNodePrefix = arrayContent.optString("targetNodePrefix");
        final String targetNodePrefixIf = arrayContent.optString("targetNodePrefixIf");
        final String targetNodeSelected = arrayContent.optString("targetNodeSelected");
        final String targetNodeSelectedIf = arrayContent.optString("targetNodeSelectedIf");
        final String targetNode4 = arrayContent.optString("targetNode4");
        final String targetNode4If = arrayContent.optString("targetNode4If");
        final String targetNode5 = arrayContent.optString("targetNode5");
        final String targetNode5If = arrayContent.optString("targetNode5If");
        final String targetNode6 = arrayContent.optString("targetNode6");
        final String targetNode6If = arrayContent.optString("targetNode6If");
        String targetJson = arrayContent.optString("targetJson");
        String repeatType = arrayContent.optString("repeatType");
        // Kept in raw units; the linear and tag modes convert it at the point of use.
        final int margin = arrayContent.optInt("margin");

        // The path is split on ">", so "data>items" becomes the two keys data and items, walked
        // from jsonData. A missing array falls back to an empty one, which hides every cached view
        // in the linear and tag modes.
        String paths[] = targetJson.split(">");
        JSONArray dataArray = (JSONArray) MappingSyntaxInterpreter.getJsonFromString( jsonData, paths, 0);

        if(dataArray == null)
            dataArray = new JSONArray();

        // The anonymous template choosers below capture this array, which is why it is final. Each
        // applyRule installs new choosers bound to the current array.
        final JSONArray targetDataJson = dataArray;
        // Each object item gets its position as a string in WC_INDEX, such as "0" or "1". If the
        // first item is not an object, or already has WC_INDEX, stamping stops entirely, so an
        // array stamped once keeps its indices. A non-object later in the array fails the cast;
        // that is caught and traced, and stamping goes on.
        for (int i = 0; i< targetDataJson.length(); i++){
            Object d = targetDataJson.opt(i);
            if(i == 0 && (!(d instanceof JSONObject) || ((JSONObject) d).opt("WC_INDEX") != null)){
                break;
            }

            try {
                ((JSONObject) d).put("WC_INDEX", String.valueOf(i));
            } catch (Exception e) {
                WildCardTrace.e(e);
            }
        }

        // Templates are resolved once per call; an empty or unknown name yields null, and that
        // template is then never chosen.
        JSONArray layers = replaceJsonLayer.optJSONArray("layers");
        final JSONObject targetLayer = findChild(layers, targetNode);
        final JSONObject targetLayerSurfix = findChild(layers, targetNodeSurfix);
        final JSONObject targetLayerPrefix = findChild(layers, targetNodePrefix);
        final JSONObject targetLayerSelected = findChild(layers, targetNodeSelected);

        final JSONObject targetLayer4 = findChild(layers, targetNode4);
        final JSONObject targetLayer5 = findChild(layers, targetNode5);
        final JSONObject targetLayer6 = findChild(layers, targetNode6);

        // 이제 createdContainer 에 자식을 넣어준다.
        if(REPEAT_TYPE_RIGHT.equals(repeatType) || REPEAT_TYPE_BOTTOM.equals(repeatType)) {
            for(int i=0; targetDataJson != null && i<targetDataJson.length(); i++) {
                JSONObject templateLayer = targetLayer;
                int type = CreatedViewType.REPEAT_VIEW_TYPE_NORMAL;
                // The selected template is used only when it exists and its condition holds for
                // this item; prefix and suffix templates play no part in these two modes.
                if(targetLayerSelected != null && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, targetDataJson.optJSONObject(i))) {
                    templateLayer = targetLayerSelected;
                    type = CreatedViewType.REPEAT_VIEW_TYPE_SELECTED;
                }
                View createdView = null;
                // A cached view is reused only if it was built from the same template type.
                // Otherwise a new view replaces it at the same index in both the container and the
                // cache, keeping them aligned. Example: item 2 turning selected swaps its normal
                // view at index 2 for a selected one.
                if(i<createdRepeatView.size() && createdRepeatView.get(i).type == type) {
                    createdView = createdRepeatView.get(i).view;
                } else {
                    createdView = WildCardConstructor.constructLayer(context, null, templateLayer, wcMeta, repeatType, wcMeta.wildCardConstructorInstanceCallback);

                    // The margin is cleared on the params constructLayer created, before addView;
                    // the reads below cast to LinearLayout params, which only holds once the view
                    // sits in the LinearLayout container.
                    if(REPEAT_TYPE_RIGHT.equals(repeatType)) {
                        ((FrameLayout.LayoutParams) createdView.getLayoutParams()).leftMargin = 0;
                    } else {
                        ((FrameLayout.LayoutParams) createdView.getLayoutParams()).topMargin = 0;
                    }
                    if(i<createdRepeatView.size()) {
                        createdContainer.removeViewAt(i);
                        createdRepeatView.remove(i);
                    }
                    createdContainer.addView(createdView, i);
                    createdRepeatView.add(i, new CreatedViewType(createdView, type));
                }
                // The first item gets no gap and every later one gets the converted margin.
                // Example: a margin of 8 gives items at the container padding, then 8 px apart.
                // This is set on each pass, reused views included.
                if(i>0) {
                    int marginPx = WildCardConstructor.convertSketchToPixel(context, margin);
                    if(REPEAT_TYPE_RIGHT.equals(repeatType)) {
                        ((LinearLayout.LayoutParams) createdView.getLayoutParams()).leftMargin = marginPx;
                    } else {
                        ((LinearLayout.LayoutParams) createdView.getLayoutParams()).topMargin = marginPx;
                    }
                } else {
                    if(REPEAT_TYPE_RIGHT.equals(repeatType)) {
                        ((LinearLayout.LayoutParams) createdView.getLayoutParams()).leftMargin = 0;
                    } else {
                        ((LinearLayout.LayoutParams) createdView.getLayoutParams()).topMargin = 0;
                    }
                }
                // A reused view may have been hidden by an earlier call with fewer items, so it is
                // made visible again.
                createdView.setVisibility(View.VISIBLE);
                // Binds the item to the view; an item that is not an object is passed as null.
                WildCardConstructor.applyRule(context, createdView, targetDataJson.optJSONObject(i));

            }
            // Surplus views are hidden, not removed, so they can be reused when the data grows
            // again. Example: 5 cached views and 3 items hide indices 3 and 4.
            for(int i=targetDataJson.length(); i<createdRepeatView.size(); i++) {
                createdRepeatView.get(i).view.setVisibility(View.GONE);
            }
        } else if(REPEAT_TYPE_GRID.equals(repeatType)) {
            WildCardGridView target = ((WildCardGridView) createdContainer);
            RepeatRuleGridViewAdapter adapter = ((RepeatRuleGridViewAdapter) target.getAdapter());
            adapter.setTargetDataJson(targetDataJson);

            // Columns are the whole number of cells that fit the repeat layer's width, rounded up
            // when more than 0.7 of another cell fits. Example: 375 / 100 = 3.75 gives 4 columns,
            // and 360 / 100 = 3.6 gives 3.
            double cellWidth = targetLayer.optJSONObject("frame").optDouble("w");
            double targetWidth = replaceJsonLayer.optJSONObject("frame").optDouble("w");
            double columnRatio = targetWidth / cellWidth;
            int columnCount = (int)columnRatio;
            if(columnRatio - columnCount > 0.7f) {
                columnCount++;
            }
            // Rows are the item count divided by columns, rounded up: 10 items in 3 columns give 3
            // + 1 = 4 rows.
            int rowCount = (targetDataJson.length() / columnCount) + (targetDataJson.length() % columnCount > 0 ? 1 : 0);

            target.setColAndRow(columnCount, rowCount);
            ((RepeatRuleGridViewAdapter) target.getAdapter()).setCloudJsonGetter(new RepeatRuleGridViewAdapter.CloudJsonGetter() {
                @Override
                public JSONObject getCloudJson(int position) {
                    // Conditions are checked in the order selected, prefix, suffix, and the first
                    // match wins; here prefix and suffix depend on conditions, not on position.
                    if(targetLayerSelected != null && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, targetDataJson.optJSONObject(position))) {
                        return targetLayerSelected;
                    } else if(targetLayerPrefix != null && MappingSyntaxInterpreter.ifexpression(targetNodePrefixIf, targetDataJson.optJSONObject(position))) {
                        return targetLayerPrefix;
                    } else if(targetLayerSurfix != null && MappingSyntaxInterpreter.ifexpression(targetNodeSurfixIf, targetDataJson.optJSONObject(position))) {
                        return targetLayerSurfix;
                    } else {
                        return targetLayer;
                    }
                }

                @Override
                public int getCloudJsonType(int position) {
                    // The type codes 2, 0, 1 and 3 follow the same checks in the same order as
                    // getCloudJson, so each code matches the template chosen for that position.
                    if(targetLayerSelected != null && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, targetDataJson.optJSONObject(position))) {
                        return 2;
                    } else if(targetLayerPrefix != null && MappingSyntaxInterpreter.ifexpression(targetNodePrefixIf, targetDataJson.optJSONObject(position))) {
                        return 0;
                    } else if(targetLayerSurfix != null && MappingSyntaxInterpreter.ifexpression(targetNodeSurfixIf, targetDataJson.optJSONObject(position))) {
                        return 1;
                    } else {
                        return 3;
                    }
                }
            });
            // The data array is stored on the grid view as a tag, then the grid is refreshed to
            // pick up columns, rows, data and chooser.
            target.setTag(StaticConfig.RidwcCorrespondingData, targetDataJson);
            target.notifyDataSetChanged();
        } else if(REPEAT_TYPE_VIEWPAGER.equals(repeatType)) {
            final WildCardViewPager target = ((WildCardViewPager) createdContainer);
            // Auto-swipe is set again on every call and is on only for the exact value "Y".
            target.setAutoSwipe("Y".equals(arrayContent.optString("autoSwipe")));
            ((RepeatRuleViewPagerAdapter) target.getAdapter()).setTargetDataJson(targetDataJson);
            ((RepeatRuleViewPagerAdapter) target.getAdapter()).setCloudJsonGetter(new RepeatRuleViewPagerAdapter.CloudJsonGetter() {
                @Override
                public JSONObject getCloudJson(int position) {
                    // The prefix template is used only for the first page and the suffix only for
                    // the last. With a single page and both set, the prefix wins.
                    if(targetLayerPrefix != null && position == 0) {
                        return targetLayerPrefix;
                    } else if(targetLayerSurfix != null && position == targetDataJson.length() - 1){
                        return targetLayerSurfix;
                    } else {
                        return targetLayer;
                    }
                }
            });

            // If no item is marked "Y", the first item is marked. Example: three pages with no
            // selection make item 0 "Y", so the flag matches page 0.
            boolean hasSelected = false;
            for(int i=0; i<targetDataJson.length(); i++) {
                if(targetDataJson.optJSONObject(i) != null && "Y".equals(targetDataJson.optJSONObject(i).optString("WC_SELECTED"))) {
                    hasSelected = true;
                    break;
                }
            }
            if(hasSelected == false) {
                if(targetDataJson != null && targetDataJson.length()>0) {
                    try {
                        targetDataJson.optJSONObject(0).put("WC_SELECTED", "Y");
                    } catch (Exception e) {
                        WildCardTrace.e(e);
                    }
                }
            }
            // The tagged array is what onPageSelected reads and rewrites when the user changes
            // page.
            target.setTag(StaticConfig.RidwcCorrespondingData, targetDataJson);
            ((RepeatRuleViewPagerAdapter) target.getAdapter()).notifyDataSetChanged();
        } else if(REPEAT_TYPE_HLIST.equals(repeatType) || REPEAT_TYPE_VLIST.equals(repeatType)) {
            RecyclerView target = ((RecyclerView) createdContainer);
            ((RepeatRuleRecyclerViewAdapter) target.getAdapter()).setTargetDataJson(targetDataJson);


            ((RepeatRuleRecyclerViewAdapter) target.getAdapter()).setCloudJsonGetter(new RepeatRuleRecyclerViewAdapter.CloudJsonGetter() {
                @Override
                public JSONObject getCloudJson(int viewtype) {
                    if(viewtype == 2) {
                        return targetLayerSelected;
                    } else if(viewtype == 0) {
                        return targetLayerPrefix;
                    } else if(viewtype == 1) {
                        return targetLayerSurfix;
                    } else if(viewtype == 4) {
                        return targetLayer4;
                    } else if(viewtype == 5) {
                        return targetLayer5;
                    } else if(viewtype == 6) {
                        return targetLayer6;
                    } else {
                        return targetLayer;
                    }
                }

                @Override
                public int getCloudJsonType(int position) {
                    // Conditions are checked in a fixed order: selected, prefix, suffix, then the
                    // fourth, fifth and sixth templates. The first match wins, so an item meeting
                    // both the selected and the prefix condition gets type 2.
                    if(targetLayerSelected != null && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, targetDataJson.optJSONObject(position))) {
                        return 2;
                    } else if(targetLayerPrefix != null && MappingSyntaxInterpreter.ifexpression(targetNodePrefixIf, targetDataJson.optJSONObject(position))) {
                        return 0;
                    } else if(targetLayerSurfix != null && MappingSyntaxInterpreter.ifexpression(targetNodeSurfixIf, targetDataJson.optJSONObject(position))) {
                        return 1;
                    } else if(targetLayer4 != null && MappingSyntaxInterpreter.ifexpression(targetNode4If, targetDataJson.optJSONObject(position))) {
                        return 4;
                    } else if(targetLayer5 != null && MappingSyntaxInterpreter.ifexpression(targetNode5If, targetDataJson.optJSONObject(position))) {
                        return 5;
                    } else if(targetLayer6 != null && MappingSyntaxInterpreter.ifexpression(targetNode6If, targetDataJson.optJSONObject(position))) {
                        return 6;
                    } else {
                        return 3;
                    }
                }
            });
            target.setTag(StaticConfig.RidwcCorrespondingData, targetDataJson);

            RepeatRuleRecyclerViewAdapter adapter = ((RepeatRuleRecyclerViewAdapter) target.getAdapter());
            // A full refresh runs only when consumeNextUpdate returns false.
            if(!adapter.consumeNextUpdate()) {
                target.getAdapter().notifyDataSetChanged();
            }
        } else if(REPEAT_TYPE_TAG.equals(repeatType)){

            // The tags flow inside the repeat layer's own frame size, converted to pixels.
            float maxWidth = getLayerWidth(context, replaceJsonLayer);
            float maxHeight = getLayerHeight(context, replaceJsonLayer);


            // Tag padding starts at 4 raw pixels, adds the converted tagPadding, and is applied on
            // both sides. Example: 60 px of text with a total padding of 10 gives an 80 px tag.
            int padding = 4;

            if(arrayContent.has("tagPadding")) {
                padding += WildCardConstructor.convertSketchToPixel(context, arrayContent.optInt("tagPadding"));
            }

            int marginPx = WildCardConstructor.convertSketchToPixel(context, margin);

            // idx moves with i, but it survives the loop so hiding below starts at the first tag
            // that was not kept, also after a break.
            int idx = 0;

            float offsetX = tagOffsetX;
            float offsetY = tagOffsetY;

            if( targetDataJson != null){
                for (int i = 0; i < targetDataJson.length(); i++, idx++) {
                    JSONObject tagLayer = targetLayer;
                    int type = CreatedViewType.REPEAT_VIEW_TYPE_NORMAL;

                    if(targetLayerSelected != null && MappingSyntaxInterpreter.ifexpression(targetNodeSelectedIf, targetDataJson.optJSONObject(i))) {
                        tagLayer = targetLayerSelected;
                        type = CreatedViewType.REPEAT_VIEW_TYPE_SELECTED;
                    }
                    View tagView = null;
                    // Reused on the same terms as in the linear modes: same index and same
                    // template type, otherwise replaced at that index in frame and cache.
                    if (idx < createdRepeatView.size() && createdRepeatView.get(idx).type == type) {
                        tagView = createdRepeatView.get(idx).view;
                    } else {
                        tagView = WildCardConstructor.constructLayer(context, null, tagLayer, wcMeta, repeatType, wcMeta.wildCardConstructorInstanceCallback);

                        ((FrameLayout.LayoutParams) tagView.getLayoutParams()).leftMargin = 0;

                        if (idx < createdRepeatView.size()) {
                            createdContainer.removeViewAt(idx);
                            createdRepeatView.remove(idx);
                        }
                        createdContainer.addView(tagView, idx);
                        createdRepeatView.add(idx, new CreatedViewType(tagView, type));
                    }
                    ((FrameLayout.LayoutParams) tagView.getLayoutParams()).leftMargin = (int) offsetX;
                    ((FrameLayout.LayoutParams) tagView.getLayoutParams()).topMargin = (int) offsetY;
                    tagView.setVisibility(View.VISIBLE);

                    // Data is bound before measuring, so the width comes from the bound text
                    // rather than the template's text.
                    WildCardConstructor.applyRule(context, tagView, targetDataJson.optJSONObject(i));

                    float tagWidth = measureTagWidth(context, tagView) + padding + padding;
                    fitTagWidth(context, tagView, (int)tagWidth);

                    // Row height comes from the template's frame height, not from the measured
                    // view.
                    float tagHeight = getLayerHeight(context, tagLayer);

                    // The cursor moves past this tag and its margin. Example: start 10, width 100,
                    // margin 8 puts tags at 10, 118 and 226; the third moves the cursor to 334,
                    // which is not below a 300 max, so that tag wraps.
                    offsetX += tagWidth + marginPx;
                    if (!(offsetX < maxWidth)) {
                        // A wrap needs room for the current row, a margin and a full next row.
                        // Example: max 100, height 30, margin 8, row at 10: 10 + 30 + 8 + 30 = 78
                        // fits and the row moves to 48. From 48 the total is 116, so the loop
                        // stops.
                        if (!(offsetY + tagHeight + marginPx + tagHeight <= maxHeight)) {
                            // The break skips idx++, so this overflowing tag, although already
                            // placed and bound, is the first one hidden below.
                            break;
                        }
                        // The tag that crossed the edge moves to the start of the new row, and the
                        // cursor moves past it there.
                        offsetY += tagHeight + marginPx;
                        offsetX = tagOffsetX;
                        ((FrameLayout.LayoutParams) tagView.getLayoutParams()).leftMargin = (int) offsetX;
                        ((FrameLayout.LayoutParams) tagView.getLayoutParams()).topMargin = (int) offsetY;
                        offsetX += tagWidth + marginPx;
                    }
                    // Width and margins were changed in place on the params, so layout is
                    // requested for the changes to take effect.
                    createdRepeatView.get(idx).view.requestLayout();
                }
            }

            // Hides the overflowing tag, if any, and every cached tag beyond the data, with a
            // layout request for each.
            for(int i=idx; i<createdRepeatView.size(); i++) {
                createdRepeatView.get(i).view.setVisibility(View.GONE);
                createdRepeatView.get(i).view.requestLayout();
            }

        }
    }
}
