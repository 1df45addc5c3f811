/*
 * Recolors a layer's frame from data using the layer's "colorMapping" object, whose "b" and "f"
 * entries are expressions. construct targets the frame and replaces the stored layer with that
 * mapping object. applyRule then evaluates each present entry against the item and parses the
 * result with Color.parseColor. The "b" color fills the frame or sets its background. The "f"
 * color goes to a lone text child, a lone image child, the border, or the background.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

import org.json.JSONObject;

public class ReplaceRuleColor extends ReplaceRule {
    public ReplaceRuleColor() {

    }

    @Override
    public void construct(Context context, WildCardMeta wcMeta, View layerContainer, WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String, Object> instanceData) {
        super.construct(context, wcMeta, layerContainer, frame, jsonLayer, depth, instanceData);
        try {
            this.replaceView = frame;
            // From here on replaceJsonLayer is the mapping object, not the layer, and applyRule
            // needs it to be present.
            this.replaceJsonLayer = jsonLayer.optJSONObject("colorMapping");
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonObject) {
        JSONObject colorMapping = this.replaceJsonLayer;

        // A null or empty result leaves colors unchanged, and an unparsable string is logged and
        // skipped.
        if (colorMapping.has("b")) {
            String backgroundColor = MappingSyntaxInterpreter.interpret(colorMapping.optString("b"), jsonObject);
            if (backgroundColor != null) {
                try {
                    if (backgroundColor.length() > 0) {
                        int color = Color.parseColor(backgroundColor);
                        // This branch casts the target to WildCardFrameLayout without checking it.
                        WildCardFrameLayout frame = ((WildCardFrameLayout) this.replaceView);
                        // Without a fill paint the plain view background is used; otherwise the
                        // fill color is set and the frame redrawn.
                        if (frame.fillpaint == null) {
                            this.replaceView.setBackgroundColor(color);
                        } else {
                            frame.setFillColor(color);
                            this.replaceView.invalidate();


                            String fontMapping = colorMapping.optString("f");



                            // When there is no "f" mapping and the frame has a border, the border
                            // takes the background color too, e.g. b "#ff0000", no f, border width
                            // 2 gives a red fill and a red border.
                            if (fontMapping.length() == 0 && frame.borderWidth > 0) {
                                frame.setBorderColor(color, frame.borderWidth);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        if (colorMapping.has("f")) {
            String fontColor = MappingSyntaxInterpreter.interpret(colorMapping.optString("f"), jsonObject);
            if (fontColor != null) {
                if (fontColor.length() > 0) {
                    // As in the "b" branch, an invalid color string is printed and ignored.
                    int color;
                    try {
                        color = Color.parseColor(fontColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returning is enough here because the "f" branch is the last step of
                        // applyRule.
                        return;
                    }
                    if (this.replaceView instanceof WildCardFrameLayout) {
                        WildCardFrameLayout frame = (WildCardFrameLayout) this.replaceView;
                        //단일 자식 뷰를 가진 경우
                        if (frame.getChildCount() == 1 && frame.getChildAt(0) instanceof WildCardTextView) {
                            ((WildCardTextView)frame.getChildAt(0)).setTextColor(color);
                        } else if (frame.getChildCount() == 1 && frame.getChildAt(0) instanceof ImageView) {
                            ((ImageView)frame.getChildAt(0)).setColorFilter(color);
                        } else {
                            //border 색이 있으면 Border color만을 바꿔 줌
                            if (frame.borderColor != Color.WHITE) {
                                // A border color of Color.WHITE counts as having no border, so in
                                // that case the background is recolored instead.
                                frame.setBorderColor(color, frame.borderWidth);
                            } else {
                                this.replaceView.setBackgroundColor(color);
                            }
                        }

                    } else {
                        // Views other than WildCardFrameLayout only get a background color.
                        this.replaceView.setBackgroundColor(color);
                    }
                }
            }
        }
    }

}
