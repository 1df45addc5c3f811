/*
 * Strip rule that passes RULE_TYPE_STRIP and no data key, because its data paths are read from the
 * layer's "strip" object.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleStrip extends ReplaceRule{
    public ReplaceRuleStrip(String replaceNode, View replaceView, JSONObject replaceJsonLayer) {
        super(replaceNode, replaceView, ReplaceRule.RULE_TYPE_STRIP, replaceJsonLayer, null);

    }
}
