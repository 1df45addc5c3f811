/*
 * Fills a ViewPager with one FrameLayout page per data item. Each page's content is built from a
 * template JSON from the CloudJsonGetter and filled with that item's data. instantiateItem reuses
 * a pager child whose position tag matches, or creates and adds a new frame. It builds the layer
 * only when the frame has none and applies the data on every call. destroyItem removes a page only
 * when its index relative to the current item falls outside 0 to 2. getCount shows or hides the
 * pager that instantiateItem last saw.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepeatRuleViewPagerAdapter extends PagerAdapter {
    CloudJsonGetter cloudJsonGetter;
    JSONArray targetDataJson;
    Context context;
    WildCardMeta parentMeta;
    Map<String, List<View>> cache = new HashMap<String, List<View>>();
    float contentWidth = 0;
    /**
     * Set by instantiateItem and read by getCount to show or hide the pager; while it is null,
     * getCount leaves visibility alone.
     */
    ViewPager lastViewPager;

    static final String TYPE_BASE = "0";
    static final String TYPE_FIRST = "1";
    static final String TYPE_LAST= "2";


    public interface CloudJsonGetter {
        JSONObject getCloudJson(int position);
    }

    public void setCloudJsonGetter(CloudJsonGetter cloudJsonGetter) {
        this.cloudJsonGetter = cloudJsonGetter;
    }

    public void setTargetDataJson(JSONArray targetDataJson) {
        this.targetDataJson = targetDataJson;
    }


    public RepeatRuleViewPagerAdapter(Context context, WildCardMeta parentMeta) {
        this.context = context;
        this.parentMeta = parentMeta;
    }


    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
        // all pages go through destroyItem and instantiateItem again.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        //뷰 페이저에 자식 뷰를 준비하여 붙이는 영역


        FrameLayout targetFrameLayout = null;
        View targetLayer = null;

        // realPosition wraps the pager position into the data range with a modulo, e.g. position 4
        // with 3 items gives 1.
        int realPosition = 0;
        JSONObject itemData = null;
        try {
            //============================
            //View pager와 realPosisiton의 확보
            ViewPager vp = (ViewPager) container;
            lastViewPager = vp;
            //realPosition은 실제 데이터 위치가 되는 수 개체 위치입니다
            realPosition = position % targetDataJson.length();

            //============================
            //View pager에 대한 레이어 준비 - 추출시도
            for (int i = 0 ; i < vp.getChildCount() ; i ++ ) {
                // Looks for an attached child tagged with this same pager position so its frame is
                // reused; the tag is unboxed to int, so every child is expected to carry it.
                if ((int)vp.getChildAt(i).getTag(StaticConfig.RidwcVpPosition) == position ) {
                    targetFrameLayout = (FrameLayout) vp.getChildAt(i);
                }
            }

            //============================
            //View pager에 대한 레이어 없을 시 생성
            if(targetFrameLayout == null) {
                // A new frame is tagged and added to the container before the layer is built, so
                // constructLayer receives it as the parent.
                targetFrameLayout = new FrameLayout(context);
                targetFrameLayout.setTag(StaticConfig.RidwcVpPosition, position);
                container.addView(targetFrameLayout);
            } else {
                // A reused frame already holds the layer built earlier as its first child, so the
                // template is not rebuilt.
                targetLayer = targetFrameLayout.getChildAt(0);
            }

            //============================
            //cloud json 데이터 생성(액자 생성)
            if(targetLayer == null) {
                // Unlike the RecyclerView adapter, the template is chosen by the data position
                // rather than by a view type.
                targetLayer = WildCardConstructor.constructLayer(context, targetFrameLayout, cloudJsonGetter.getCloudJson(realPosition), parentMeta, ReplaceRuleRepeat.REPEAT_TYPE_VIEWPAGER, parentMeta.wildCardConstructorInstanceCallback);
            }


            //============================
            //치환규칙 시작
            //치환규칙 적용을 위한 대상 데이터 가져오기
            Object item = targetDataJson.opt(realPosition);
            // Object items are applied directly. A String item is wrapped as {"stump": value} so
            // rules can read it, and any other type gets no rule applied.
            if (item instanceof JSONObject) {
                itemData = (JSONObject)item;
                //치환규칙만 적용
                WildCardConstructor.applyRule(context, targetLayer, itemData);
            } else if (item instanceof String) {
                JSONObject stumpData = new JSONObject();
                stumpData.put("stump", item);
                //치환규칙만 적용
                WildCardConstructor.applyRule(context, targetLayer, stumpData);
            }

            //모든 치환 규칙이 적용된 이후 해당 레이어의 지역 편차 값을 클리어 합니다
            ((FrameLayout.LayoutParams) targetLayer.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams)targetLayer.getLayoutParams()).topMargin = 0;
            //============================
        } catch (Exception e) {
            // Any failure is only logged, and whatever frame was reached, possibly null, is still
            // returned.
            e.printStackTrace();
        }
        return targetFrameLayout;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        //뷰 페이져의 자식 뷰 제거 영역
        if(container == null) return;
        if(object == null) return;
        // Stops before the modulo below, which would divide by zero on empty data.
        if (targetDataJson.length() == 0) return;
        ViewPager vp = (ViewPager) container;
        int realPosition = position % targetDataJson.length();
        // disappearIndex starts as the data position; at current item 0 with children attached it
        // is used unchanged, so only pages 0 to 2 are kept.
        int disappearIndex = realPosition;

        //disappear 효과 적용인 경우 조금 복잡해 집니다
        if (vp.getCurrentItem() != 0 || vp.getChildCount() <= 0) {
            // When the current item is above 0, the index becomes relative to it. With current 5:
            // position 4 gives 0 and position 6 gives 2, so both are kept; position 7 gives 3 and
            // position 2 gives -2, so both are removed. With current 0 and no children the index
            // becomes 0, so nothing is removed.
            if (vp.getCurrentItem() > 0) {
                disappearIndex = disappearIndex - vp.getCurrentItem() + 1;
            } else {
                disappearIndex = 0;
            }
        }

        // Only pages whose index falls outside 0 to 2 are detached from the container; others stay
        // attached for reuse by instantiateItem.
        if (
                (disappearIndex < 0 || disappearIndex > 2)
        ) {
            container.removeView((FrameLayout)object);
        }
    }

    @Override
    public int getCount() {
        //Data 수에 따라 카운트 반환
        //Data가 0인 경우 viewpager 자체를 사라지게함
        int cnt = 0;
        // A null array counts as 0; the one-item and many-item branches both return the array
        // length.
        if(targetDataJson == null) cnt = 0;
        else if(targetDataJson.length() == 1) cnt = 1;
        else {
            cnt = targetDataJson.length();
        }
        // Runs on every count query: zero items hide the last pager and any item shows it again.
        if (cnt == 0 && lastViewPager != null) {
            lastViewPager.setVisibility(View.GONE);
        }
        if (cnt > 0 && lastViewPager != null) {
            lastViewPager.setVisibility(View.VISIBLE);
        }
        return cnt;
    }

    /**
     * Same count as getCount without touching pager visibility.
     */
    public int getRealCount() {
        //Data 수에 따라 카운트 반환
        int cnt = 0;
        if(targetDataJson == null) return 0;
        else {
            cnt = targetDataJson.length();
        }
        return cnt;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
        // instantiateItem returns the page frame itself, so a page view matches its key by
        // identity.
        return view == obj;
    }

    public void setContentWidth(float width) {
        this.contentWidth = width;
    }
}
