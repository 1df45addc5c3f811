/*
 * Stores node name, view, layer and key under RULE_TYPE_HIDDEN, and overrides neither construct
 * nor applyRule.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleHidden extends ReplaceRule{
    public ReplaceRuleHidden(String nodeName, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey) {
        super(nodeName, replaceView, ReplaceRule.RULE_TYPE_HIDDEN, replaceJsonLayer, replaceJsonKey);
    }
}
