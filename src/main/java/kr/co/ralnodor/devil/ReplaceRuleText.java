/*
 * Binds a mapped string into the frame's first child TextView and can emphasise one occurrence of
 * a second mapped string. construct reads the "textContent" mapping, the optional
 * "textContentHighLight" mapping and the optional color. applyRule resolves both mappings on each
 * update, trims and optionally translates the text, then applies a TextAppearanceSpan over the
 * matched range.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

public class ReplaceRuleText extends ReplaceRule {

    /**
     * Null unless the layer has "textContentHighLight", and while it is null applyRule skips
     * highlighting.
     */
    String textContentHighLightKey;
    int textContentHighLightColor;

    @Override
    public void construct(Context context, final WildCardMeta wcMeta, View layerContainer, WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String,Object> instanceData) {
        super.construct(context,wcMeta,layerContainer,frame,jsonLayer,depth,instanceData);

        // applyRule casts this child to TextView, so the frame's first child must be a TextView.
        replaceView = frame.getChildAt(0);
        replaceJsonKey = jsonLayer.optString("textContent");

        if(jsonLayer.has("textContentHighLight"))
            textContentHighLightKey = jsonLayer.optString("textContentHighLight");

        String colorString = jsonLayer.optString("textContentHighLightColor",null);
        // Color.parseColor throws on a malformed string; when no color is given, the highlight
        // color stays 0 and applyRule highlights in the view's own text color.
        if(colorString != null) textContentHighLightColor = Color.parseColor(colorString);
    }

    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonData) {
        String text = MappingSyntaxInterpreter.interpret(replaceJsonKey,jsonData);
        TextView tv = (TextView) replaceView;

        if(text != null) {
            // Trimming happens before translation, so the translater receives the text without
            // leading or trailing whitespace.
            text = WildCardConstructor.textTranslater != null ? WildCardConstructor.textTranslater.trans(text.trim()) : text.trim();
            // Ordinary spaces become non-breaking spaces, so the TextView does not wrap lines at
            // them.
            text = text.replace(" ", "\u00A0");
            tv.setText(text);
        }
        else tv.setText("");

        if(textContentHighLightKey != null && text != null) {
            String highText = MappingSyntaxInterpreter.interpret(textContentHighLightKey,jsonData);

            if(highText != null && !highText.isEmpty()) {
                SpannableString highlighted = new SpannableString(text);
                // A ColorStateList with a single empty state set applies the configured color in
                // every view state.
                ColorStateList csl = textContentHighLightColor == 0 ? tv.getTextColors() : new ColorStateList(
                        new int[][] { new int[0] },
                        new int[] { textContentHighLightColor }
                );
                // A null family and a size of -1 keep the view's own font family and size, and
                // bold carries over when the current typeface is bold.
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, (tv.getTypeface().isBold() ? Typeface.BOLD : 0), -1, csl, null);

                // The match is case-insensitive, and only the first occurrence is highlighted. The
                // term's spaces are made non-breaking like the displayed text's.
                int startIndex = text.toLowerCase().indexOf(highText.replace(" ", "\u00A0").toLowerCase());
                int endIndex = highText.length() + startIndex;
                // When the term is not found, the plain text set above stays without a highlight.
                if (startIndex < 0 || endIndex > text.length()) return;
                highlighted.setSpan(highlightSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(highlighted);
            }
        }
    }
}
