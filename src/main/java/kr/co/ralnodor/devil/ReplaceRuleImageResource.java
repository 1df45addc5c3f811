/*
 * Stores node name, view, layer and key under RULE_TYPE_RESOURCE_IMAGE; construct and applyRule
 * are inherited unchanged, so applying does nothing here.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleImageResource extends ReplaceRule {
    public ReplaceRuleImageResource(String nodeName, View replaceView, JSONObject jsonLayer, String replaceJsonKey) {
        super(nodeName, replaceView, ReplaceRuleImageResource.RULE_TYPE_RESOURCE_IMAGE, jsonLayer, replaceJsonKey);
    }
}
