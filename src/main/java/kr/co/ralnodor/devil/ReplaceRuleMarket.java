/*
 * Hands a layer to a market component. construct builds the component from the layer's "market"
 * object, makes the frame the replaced view and initializes the component with the meta. applyRule
 * then passes each data update to that component.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import kr.co.ralnodor.devil.market.MarketComponent;
import kr.co.ralnodor.devil.market.MarketInstance;

import org.json.JSONObject;

public class ReplaceRuleMarket extends ReplaceRule{

    MarketComponent marketComponent;

    @Override
    public void construct(final Context context, final WildCardMeta wcMeta, View layerContainer, final WildCardFrameLayout frame, JSONObject jsonLayer, int depth, Map<String,Object> instanceData) {
        super.construct(context,wcMeta,layerContainer,frame,jsonLayer,depth,instanceData);
        replaceJsonLayer = jsonLayer.optJSONObject("market");
        replaceView = frame;
        // The component only exists once construct has run, so construct must come before any
        // applyRule call.
        marketComponent = MarketInstance.getInstance().create(context,replaceJsonLayer);
        marketComponent.initialize(wcMeta);
    }

    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, JSONObject jsonData) {
        marketComponent.update(context,jsonData);
    }
}
