/*
 * Icon rule built with RULE_TYPE_ICON. Its static update evaluates the key against data and shows
 * only the child frame whose wcName tag equals the result, hiding every other child. A null result
 * leaves all visibilities as they were.
 */
package kr.co.ralnodor.devil;

import android.view.View;

import org.json.JSONObject;

public class ReplaceRuleIcon extends ReplaceRule{
    public ReplaceRuleIcon(String nodeName, View replaceView, JSONObject replaceJsonLayer, String replaceJsonKey) {
        super(nodeName, replaceView, ReplaceRuleIcon.RULE_TYPE_ICON, replaceJsonLayer, replaceJsonKey);
    }

    public static void update(ReplaceRuleIcon replaceRuleIcon, JSONObject jsonObject) {
        String shownIcon = MappingSyntaxInterpreter.interpret(replaceRuleIcon.replaceJsonKey, jsonObject);
        if (shownIcon != null) {
            WildCardFrameLayout view = ((WildCardFrameLayout) replaceRuleIcon.replaceView);
            for (int i = 0 ; i < view.getChildCount() ; i ++) {
                // Every child of the target is cast to WildCardFrameLayout, so the icon container
                // must hold only such frames.
                WildCardFrameLayout icon = (WildCardFrameLayout) view.getChildAt(i);
                String iconName = (String) icon.getTag(R.id.wcName);
                if (shownIcon.equals(iconName)) {
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }
        }
    }
}
