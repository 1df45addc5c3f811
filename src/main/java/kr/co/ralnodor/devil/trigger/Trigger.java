package kr.co.ralnodor.devil.trigger;

import android.content.Context;
import android.view.View;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONArray;

/**
 * An event of a node (such as "nodeClicked" or "viewPagerChanged") with the actions to run when
 * it fires. Without actions it is only the context of a single action run.
 */
public class Trigger {

    private final Context context;
    private final WildCardMeta meta;
    private final String triggerType;
    private final String nodeName;
    private final View view;
    private final JSONArray actions;

    /**
     * Without actions this trigger only carries the view and names for one action run; doAllAction
     * then does nothing.
     */
    public Trigger(Context context, WildCardMeta meta, String triggerType, String nodeName, View view) {
        this(context, meta, triggerType, nodeName, view, null);
    }

    public Trigger(Context context, WildCardMeta meta, String triggerType, String nodeName, View view, JSONArray actions) {
        this.context = context;
        this.meta = meta;
        this.triggerType = triggerType;
        this.nodeName = nodeName;
        this.view = view;
        this.actions = actions;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public String getNodeName() {
        return nodeName;
    }

    public View getView() {
        return view;
    }

    /**
     * Conducts each action expression of the trigger in order.
     */
    public void doAllAction() {
        if (actions == null) {
            return;
        }
        // Actions run one after another in array order, each to completion before the next starts.
        for (int i = 0; i < actions.length(); i++) {
            // A missing entry gives null and is skipped; the rest still run.
            String expression = actions.optString(i, null);
            if (expression != null) {
                Action.parseAndConducts(this, expression, context, meta);
            }
        }
    }
}
