/*
 * Rule of impression type that only passes its node name, target view, JSON layer and data key to
 * the ReplaceRule constructor.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleImpression extends ReplaceRule{
    public ReplaceRuleImpression(String replaceNode, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey) {
        super(replaceNode, replaceView, ReplaceRule.RULE_TYPE_IMPRESSION, replaceJsonLayer, replaceJsonKey);
    }
}
