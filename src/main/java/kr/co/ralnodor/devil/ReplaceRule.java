/*
 * Base class for rules that tie one layer of the JSON layout to a view. construct runs when the
 * layer is built and records the layer object and its name. applyRule runs with each data object
 * to push data into the view, and does nothing in this base class. Subclasses either override both
 * methods or only use the five-argument constructor to carry a type code, view, layer and key.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;

public class ReplaceRule {
    /**
     * Type codes stored in replaceType by the five-argument constructor.
     */
    public static final int RULE_TYPE_REPEAT = 4;
    public static final int RULE_TYPE_LOCAL_IMAGE = 5;
    public static final int RULE_TYPE_IMPRESSION = 6;
    public static final int RULE_TYPE_HIDDEN = 7;
    public static final int RULE_TYPE_REPLACE_URL = 9;
    public static final int RULE_TYPE_EXTENSION = 10;
    public static final int RULE_TYPE_RESOURCE_IMAGE = 12;
    public static final int RULE_TYPE_ICON = 15;
    public static final int RULE_TYPE_STRIP = 14;

    //대상 노드의 이름
    public String nodeName;

    //대상 Layer의 JSON 객체
    public JSONObject replaceJsonLayer = null;

    //대상 JSON의 키값
    public String replaceJsonKey;

    /**
     * Set only by the five-argument constructor; the no-argument constructor leaves it at 0.
     */
    public int replaceType;
    public View replaceView;


    public ReplaceRule() {
    }

    public ReplaceRule(String nodeName, View replaceView, int  replaceType, JSONObject replaceJsonLayer, String replaceJsonKey) {
        this.nodeName = nodeName;
        this.replaceView = replaceView;
        this.replaceType = replaceType;
        this.replaceJsonLayer = replaceJsonLayer;
        this.replaceJsonKey = replaceJsonKey;
    }

    //레이어 생성 시 규칙 초기화
    public void construct(Context context, WildCardMeta wcMeta, View layerContainer, WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String, Object> instanceData) {
        // optString gives an empty string when the layer has no name.
        nodeName = jsonLayer.optString("name");
        replaceJsonLayer = jsonLayer;
    }

    //데이터를 뷰에 적용
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonObject) {

    }

}
