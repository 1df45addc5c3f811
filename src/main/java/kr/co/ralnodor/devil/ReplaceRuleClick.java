package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONObject;

/**
 * Rule that makes a node clickable; the expression to run is read from the view tag, which
 * applyRule sets.
 */
public class ReplaceRuleClick extends ReplaceRule {

    public ReplaceRuleClick() {

    }

    @Override
    public void construct(Context context, WildCardMeta wcMeta, View targetStump, WildCardFrameLayout vv, JSONObject jo, int depth, Map<String, Object> instanceData) {
        super.construct(context, wcMeta, targetStump, vv, jo, depth, instanceData);
        String name = jo.optString("name");
        this.replaceView = vv;
        // clickContent is run as an action expression; otherwise clickJavascript is run as script.
        if (jo.has("clickContent")) {
            this.replaceJsonKey = jo.optString("clickContent");
            vv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Reads the tag at click time, so a click before applyRule passes whatever
                        // tag the view held then.
                        String expression = (String) v.getTag();
                        // Trigger actions for the node run before the node's own expression.
                        wcMeta.doAllActionOfTrigger(name, "nodeClicked");
                        Action.parseAndConducts(
                                new Trigger(context, wcMeta, "nodeClicked", name, vv)
                                , expression
                                , context
                                , wcMeta
                        );
                    } catch (Exception e ) {
                        WildCardTrace.e(e);
                    }
                }
            });
        } else {
            this.replaceJsonKey = jo.optString("clickJavascript");
            vv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String expression = (String) v.getTag();
                        wcMeta.doAllActionOfTrigger(name, "nodeClicked");
                        Action.script(
                                new Trigger(context, wcMeta, "nodeClicked", name, vv)
                                , expression
                                , context
                                , wcMeta
                        );
                    } catch (Exception e ) {
                        WildCardTrace.e(e);
                    }
                }
            });
        }

        vv.setFocusable(true);
        vv.setContentDescription(name);
        // The press effect stays on unless disableEffect is exactly "Y".
        if(!"Y".equals(jo.optString("disableEffect")))
            vv.setEffect(true);
        else
            vv.setEffect(false);
        vv.setClickable(true);
    }




    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonObject) {
        this.replaceView.setTag(replaceJsonKey);
    }

}
