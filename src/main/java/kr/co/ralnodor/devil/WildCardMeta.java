package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;

import org.json.JSONObject;

/**
 * Per-block metadata kept as the R.id.wcMeta tag of a constructed root: the node views by name,
 * the rules that bind data to them, the triggers, and the hNextTo / hPrevTo / vNextTo chains that
 * WildCardFrameLayout lays out. Metas are compared by identity.
 */
public class WildCardMeta {

    public JSONObject cloudJson;
    public JSONObject correspondData;
    public View rootView;
    public View lastClick;
    public WildCardMeta parentMeta;
    public List<WildCardMeta> childMetas;
    public Map<String, View> generatedViews = new HashMap<>();
    public List<ReplaceRule> replaceRules = new ArrayList<>();
    public WildCardConstructorInstanceCallback wildCardConstructorInstanceCallback;
    public JevilCtx jevil;

    /**
     * Chain heads and chain members other than the head; the value is the node name.
     */
    Map<View, String> nextChainHeaderNodes = new HashMap<>();
    Map<View, String> nextChainChildNodes = new HashMap<>();

    /**
     * Followers keyed by the view they follow; several followers of one target are each placed
     * from that target's bounds.
     */
    private final Map<View, List<ChainLink>> nextChain = new HashMap<>();
    private final List<Trigger> triggers = new ArrayList<>();

    public interface WildCardConstructorInstanceCallback {
        boolean onInstanceCustomAction(Context context, WildCardMeta meta, String action, List<String> params, View view);
    }

    /**
     * A follower placed next to (0), below (1) or before (2) its target.
     */
    private static class ChainLink {
        View view;
        /**
         * Gap in pixels between the target's edge and the follower.
         */
        int offset;
        int direction;

        ChainLink(View view, int offset, int direction) {
            this.view = view;
            this.offset = offset;
            this.direction = direction;
        }
    }

    public WildCardMeta() {
    }

    /**
     * The node's wrapper WildCardFrameLayout, or null.
     */
    public View getView(String nodeName) {
        return generatedViews.get(nodeName);
    }

    /**
     * The TextView that construction put inside the named text node's wrapper, or null.
     */
    public TextView getTextView(String nodeName) {
        View v = generatedViews.get(nodeName);
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (vg.getChildAt(i) instanceof TextView) {
                    return (TextView) vg.getChildAt(i);
                }
            }
        }
        return null;
    }

    void addNextChain(View target, View view, int offsetPx, int direction) {
        List<ChainLink> links = nextChain.get(target);
        if (links == null) {
            links = new ArrayList<>();
            nextChain.put(target, links);
        }
        links.add(new ChainLink(view, offsetPx, direction));

        // Chains may be registered out of order, so a follower that was a head stops being one.
        nextChainHeaderNodes.remove(view);
        nextChainChildNodes.put(view, nodeName(view));
        // A target already registered as a follower does not become a head; a head that later
        // becomes a follower is removed above.
        if (nextChainChildNodes.get(target) == null) {
            nextChainHeaderNodes.put(target, nodeName(target));
        }
    }

    private static String nodeName(View v) {
        Object name = v.getTag(StaticConfig.RidwcName);
        // Views without a name tag are recorded with an empty name.
        return name != null ? name.toString() : "";
    }

    /**
     * Puts the extent of the whole chain, relative to the parent's content origin, into size.
     */
    void getMeasureWidthOfChain(View head, int leftMargin, int topMargin, WildCardFrameLayout.Size size) {
        // A gone head takes no space but its margins still count: leftMargin 10 with a gone head
        // gives size.w 10, with a 50 px head 60.
        int w = head.getVisibility() == View.GONE ? 0 : head.getMeasuredWidth();
        int h = head.getVisibility() == View.GONE ? 0 : head.getMeasuredHeight();
        size.w = leftMargin + w;
        size.h = topMargin + h;
        placeFollowers(head, leftMargin, topMargin, leftMargin + w, topMargin + h, size, false);
    }

    /**
     * Moves the followers of a laid-out chain head next to or below their predecessors.
     */
    void fireOnLayout(View head, WildCardFrameLayout.Size size) {
        size.w = head.getRight();
        size.h = head.getBottom();
        placeFollowers(head, head.getLeft(), head.getTop(), head.getRight(), head.getBottom(), size, true);
    }

    private void placeFollowers(View prev, int l, int t, int r, int b, WildCardFrameLayout.Size size, boolean layout) {
        List<ChainLink> links = nextChain.get(prev);
        if (links == null) {
            return;
        }
        for (ChainLink link : links) {
            View v = link.view;
            if (v.getVisibility() == View.GONE) {
                // A gone member adds no size and no offset; its followers chain from its target.
                placeFollowers(v, l, t, r, b, size, layout);
                continue;
            }
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            int left, top;
            // Below the predecessor, keeping its own left margin: bottom 100 and offset 8 give top
            // 108.
            if (link.direction == 1) {
                left = p.leftMargin;
                top = b + link.offset;
            } else if (link.direction == 2) {
                left = l - link.offset - w;
                top = p.topMargin;
            } else {
                left = r + link.offset;
                top = p.topMargin;
            }
            // Measuring passes layout false and only grows size; only fireOnLayout moves views.
            if (layout) {
                v.layout(left, top, left + w, top + h);
            }
            // size only grows, ending as the largest right and bottom edge in the chain.
            size.w = Math.max(size.w, left + w);
            size.h = Math.max(size.h, top + h);
            // This member's own followers chain from its new position.
            placeFollowers(v, left, top, left + w, top + h, size, layout);
        }
    }

    public void addTriggerAction(Trigger trigger) {
        triggers.add(trigger);
    }

    /**
     * Runs the actions of every trigger registered for this node name and trigger type. Failures
     * are logged, never thrown.
     */
    public void doAllActionOfTrigger(String nodeName, String triggerType) {
        // Iterates over a copy, so an action that registers a trigger does not disturb the loop.
        for (Trigger trigger : new ArrayList<>(triggers)) {
            // Both names must match exactly.
            if (trigger.getNodeName().equals(nodeName) && trigger.getTriggerType().equals(triggerType)) {
                try {
                    trigger.doAllAction();
                } catch (Exception e) {
                    WildCardTrace.e(e);
                }
            }
        }
    }

    public void created() {
        // Only market rules have a lifecycle; other rules are skipped, here and in the three
        // methods below.
        for (ReplaceRule rr : replaceRules) {
            if (rr instanceof ReplaceRuleMarket) {
                ((ReplaceRuleMarket) rr).marketComponent.created();
            }
        }
    }

    public void resumed() {
        for (ReplaceRule rr : replaceRules) {
            if (rr instanceof ReplaceRuleMarket) {
                ((ReplaceRuleMarket) rr).marketComponent.resume();
            }
        }
    }

    public void paused() {
        for (ReplaceRule rr : replaceRules) {
            if (rr instanceof ReplaceRuleMarket) {
                ((ReplaceRuleMarket) rr).marketComponent.pause();
            }
        }
    }

    public void destroy() {
        for (ReplaceRule rr : replaceRules) {
            if (rr instanceof ReplaceRuleMarket) {
                ((ReplaceRuleMarket) rr).marketComponent.destory();
            }
        }
    }

    /**
     * Re-applies every rule to the current data, which is kept, not replaced.
     */
    public void update(Context context) {
        // Rules are applied in the order they were added.
        for (ReplaceRule rr : replaceRules) {
            WildCardConstructor.applyRuleCore(context, this, rr, correspondData);
        }
        // Root triggers of type "applyRuleAll" run only after every rule is applied.
        doAllActionOfTrigger("NODE_NAME_ROOT", "applyRuleAll");
    }

    public static boolean hasGravityBottom(int gravity) {
        // Horizontal bits are masked off, so BOTTOM | RIGHT counts as bottom.
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
    }

    public static boolean hasGravityCenterVertical(int gravity) {
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL;
    }
}
