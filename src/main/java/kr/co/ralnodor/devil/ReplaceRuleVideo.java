/*
 * Plays a video in a player that fills the layer's frame. construct adds a WildCardVideoView as
 * the replaced view. On each update, applyRule reads the "video" object of replaceJsonLayer,
 * resolves its preview and video URL mappings against the data, and sets the autoplay and
 * click-blocking flags.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

import kr.co.ralnodor.devil.view.WildCardVideoView;

import org.json.JSONObject;

public class ReplaceRuleVideo extends ReplaceRule {

    @Override
    public void construct(Context context, final WildCardMeta wcMeta, View layerContainer, WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String,Object> instanceData) {
        super.construct(context, wcMeta, layerContainer, frame, jsonLayer, depth, instanceData);

        // If creating the view fails, the failure is only printed and no view is added to the
        // frame.
        try {
            WildCardVideoView wcv = new WildCardVideoView(context);
            wcv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
            frame.addView(wcv);
            replaceView = wcv;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonData) {
        JSONObject videoObj = replaceJsonLayer.optJSONObject("video");
        String videoUrl = videoObj.optString("videoUrl");
        String previewUrl = videoObj.optString("previewUrl");
        // The flags are on only for the exact string "Y". A missing key gives "" from optString
        // and so false.
        String autoPlay = videoObj.optString("autoPlay");
        String blockClick = videoObj.optString("blockClick");

        // Only the two URLs go through the mapping interpreter; autoPlay and blockClick are taken
        // literally from the layer.
        previewUrl = MappingSyntaxInterpreter.interpret(previewUrl,jsonData);
        videoUrl = MappingSyntaxInterpreter.interpret(videoUrl,jsonData);


        ((WildCardVideoView)replaceView).setPreview(previewUrl);
        ((WildCardVideoView)replaceView).setVideo(videoUrl);
        ((WildCardVideoView)replaceView).setAutoPlay("Y".equals(autoPlay));
        ((WildCardVideoView)replaceView).blockClick("Y".equals(blockClick));

    }
}
