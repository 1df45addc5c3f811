/*
 * Sets the content description of a layer's frame from data. construct stores the layer's
 * "accessibility" expression and targets the frame. applyRule evaluates that expression against
 * each item with MappingSyntaxInterpreter.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;

public class ReplaceRuleAccessibility extends ReplaceRule {
    public ReplaceRuleAccessibility() {

    }

    @Override
    public void construct(Context context, WildCardMeta wcMeta, View layerContainer, WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String, Object> instanceData) {
        super.construct(context, wcMeta, layerContainer, frame, jsonLayer, depth, instanceData);
        this.replaceJsonKey = jsonLayer.optString("accessibility");
        this.replaceView = frame;
    }

    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonObject) {
        String description = MappingSyntaxInterpreter.interpret(replaceJsonKey, jsonObject);
        // A null result falls back to the layer's name; an empty result is still applied as an
        // empty description.
        if (description != null) {
            replaceView.setContentDescription(description);
        } else {
            replaceView.setContentDescription(this.replaceJsonLayer.optString("name"));
        }
    }
}
