/*
 * Makes a layer's frame clickable and runs its configured expression on each tap. construct stores
 * the "clickContent" value, run through Action.parseAndConducts, or else the "clickJavascript"
 * value, run through Action.script, and installs a listener. applyRule copies that stored value
 * into the view's plain tag, and the listener reads the expression back from the tag at click
 * time, so applyRule must run before a click does anything useful.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONObject;

public class ReplaceRuleClick extends ReplaceRule {

    public ReplaceRuleClick() {

    }

    @Override
    public void construct(Context context, WildCardMeta wcMeta, View layerContainer, WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String, Object> instanceData) {
        super.construct(context, wcMeta, layerContainer, frame, jsonLayer, depth, instanceData);
        String name = jsonLayer.optString("name");
        this.replaceView = frame;
        // The presence of clickContent picks the parser; without it the listener uses
        // clickJavascript, which becomes an empty string when that key is missing too.
        if (jsonLayer.has("clickContent")) {
            this.replaceJsonKey = jsonLayer.optString("clickContent");
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A tag that is not a String throws ClassCastException, which is caught
                        // and traced like any other failure in the handler.
                        String expression = (String) v.getTag();
                        // Actions registered for this node's "nodeClicked" trigger run before the
                        // node's own expression.
                        wcMeta.doAllActionOfTrigger(name, "nodeClicked");
                        Action.parseAndConducts(
                                new Trigger(context, wcMeta, "nodeClicked", name, frame)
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
            this.replaceJsonKey = jsonLayer.optString("clickJavascript");
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String expression = (String) v.getTag();
                        wcMeta.doAllActionOfTrigger(name, "nodeClicked");
                        Action.script(
                                new Trigger(context, wcMeta, "nodeClicked", name, frame)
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

        frame.setFocusable(true);
        frame.setContentDescription(name);
        // The press effect stays on unless disableEffect is exactly "Y".
        if(!"Y".equals(jsonLayer.optString("disableEffect")))
            frame.setEffect(true);
        else
            frame.setEffect(false);
        frame.setClickable(true);
    }




    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonObject) {
        // The data object is not read; every bind writes the same stored expression into the tag
        // that the click listener reads.
        this.replaceView.setTag(replaceJsonKey);
    }

}
