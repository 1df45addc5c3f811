/*
 * Rule of local image type that only passes its node name, target view, JSON layer and data key to
 * the ReplaceRule constructor.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleLocalImage extends ReplaceRule{
    public ReplaceRuleLocalImage(String replaceNode, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey) {
        super(replaceNode, replaceView, ReplaceRule.RULE_TYPE_LOCAL_IMAGE, replaceJsonLayer, replaceJsonKey);
    }
}
