/*
 * Builds and refreshes a WildCardStrip from a layer description. construct adds the strip to the
 * frame and styles it from the layer's children: the child named by "offnode" sets the normal text
 * color and size, the child named by "onnode" sets the selected text style and side padding, and
 * that node's child named by "underline" sets the indicator color and height. update resolves the
 * list at the "listJson" path from the data, gives it to the strip together with the "textJson"
 * key, and hides the strip's parent when the list is empty.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.view.WildCardStrip;

import org.json.JSONArray;
import org.json.JSONObject;

public class WildCardConstructorStripMaker {

    public static WildCardStrip construct(Context context, JSONObject jsonLayer, WildCardFrameLayout frame) {
        WildCardStrip strip = new WildCardStrip(context);
        // The layer must have a "strip" object, because its fields are read without a null check.
        JSONObject stripObj = jsonLayer.optJSONObject("strip");
        frame.addView(strip,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

        String offnode = stripObj.optString("offnode");
        String onnode = stripObj.optString("onnode");
        String underline = stripObj.optString("underline");

        //offnode
        JSONObject offnodeObj = getChildLayer(jsonLayer,offnode);
        if(offnodeObj  != null) {
            // Only the first child whose _class is "text" is used, and its textSpec must hold a
            // textColor that Color.parseColor accepts.
            JSONObject textObj = getChildLayerByClass(offnodeObj,"text");
            if(textObj != null) {
                JSONObject textSpec = textObj.optJSONObject("textSpec");
                float textSize = WildCardConstructor.convertTextSize(textSpec.optInt("textSize"));
                // A registered textProcessCallback replaces the converted size and receives the
                // raw textSize value.
                if(WildCardConstructor.textProcessCallback != null) {
                    textSize = WildCardConstructor.textProcessCallback.getTextSizeDip(textSpec.optInt("textSize"));
                }
                strip.setTextColor(Color.parseColor(textSpec.optString("textColor")));
                strip.setTextSize(textSize);
            }
        }

        //onnode
        JSONObject onnodeObj = getChildLayer(jsonLayer,onnode);
        if(onnodeObj  != null) {
            JSONObject textObj = getChildLayerByClass(onnodeObj,"text");
            if(textObj != null) {
                JSONObject textSpec = textObj.optJSONObject("textSpec");
                float textSize = WildCardConstructor.convertTextSize(textSpec.optInt("textSize"));
                if(WildCardConstructor.textProcessCallback != null) {
                    textSize = WildCardConstructor.textProcessCallback.getTextSizeDip(textSpec.optInt("textSize"));
                }
                strip.setSelectedTextColor(Color.parseColor(textSpec.optString("textColor")));
                strip.setSelectedTextSize(textSize);
            }

            FrameLayout.LayoutParams lp = WildCardConstructor.getLayoutParam(context,onnodeObj);
            // The on node's left margin pads both sides, and turning clipToPadding off lets
            // content draw inside that padding.
            strip.setPadding(lp.leftMargin,0,lp.leftMargin,0);
            strip.setClipToPadding(false);
        }
        
        //underline
        if(onnodeObj != null) {
            // The underline is looked up among the on node's children, not among the strip layer's
            // children.
            JSONObject underlineObj = getChildLayer(onnodeObj,underline);
            if(underlineObj != null) {
                //indicator_color
                int bgColor = Color.parseColor(underlineObj.optString("backgroundColor"));
                FrameLayout.LayoutParams lp = WildCardConstructor.getLayoutParam(context,underlineObj);
                strip.setIndicatorColor(bgColor);
                // The underline layer's height from getLayoutParam becomes the indicator's
                // thickness.
                strip.setIndicatorHeight(lp.height);


            }
        }

        return strip;
    }

    private static JSONObject getChildLayer(JSONObject obj,String name) {
        JSONArray jLayers = obj.optJSONArray("layers");
        // "layers" must be present. When several children share the name, the first one wins; with
        // no match the method returns null.
        for(int i=0;i<jLayers.length();i++) {
            JSONObject childObj = jLayers.optJSONObject(i);
            if(childObj.optString("name").equals(name)) {
                return childObj;
            }

        }
        return null;
    }
    private static JSONObject getChildLayerByClass(JSONObject obj,String _class) {
        JSONArray jLayers = obj.optJSONArray("layers");
        for(int i=0;i<jLayers.length();i++) {
            JSONObject childObj = jLayers.optJSONObject(i);
            // Calling equals on the requested class means a child without _class, which gives ""
            // from optString, simply does not match.
            if(_class.equals(childObj.optString("_class"))) {
                return childObj;
            }

        }
        return null;
    }



    /**
     * replaceView must be the WildCardStrip that construct built, because it is cast here.
     */
    public static void update(Context context, ReplaceRuleStrip replaceRuleStrip, JSONObject jsonData) {

        JSONObject stripObj = replaceRuleStrip.replaceJsonLayer.optJSONObject("strip");
        String textJson = stripObj.optString("textJson");

        WildCardStrip strip = (WildCardStrip) replaceRuleStrip.replaceView;
        // Moves the strip above its sibling views in the frame.
        strip.bringToFront();

       // listJson is a path into the data, and the value found there must be a JSONArray.
       JSONArray jData = (JSONArray) MappingSyntaxInterpreter.getJsonWithPath(jsonData,stripObj.optString("listJson"));

       strip.setData(jData,textJson);

       // GONE hides the parent and removes it from layout, so an empty list takes no space.
       if(jData.length() == 0) {
           ((View)strip.getParent()).setVisibility(View.GONE);
       }
       else {
           ((View)strip.getParent()).setVisibility(View.VISIBLE);
       }

       // Called after setData and the visibility change, so the strip is notified of the new list.
       strip.notifyDataSetChanged();

    }

}
