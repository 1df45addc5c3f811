/*
 * Extension rule: it uses the five-argument base constructor with RULE_TYPE_EXTENSION and adds
 * three public fields that start at null, false and -1 and are never changed by this class.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleExtention extends ReplaceRule{
    public Object extensionHolder = null;
    public boolean constructed = false;
    public int extraInt = -1;
    public ReplaceRuleExtention(String nodeName, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey) {
        super(nodeName, replaceView, ReplaceRule.RULE_TYPE_EXTENSION, replaceJsonLayer, replaceJsonKey);
    }
}
