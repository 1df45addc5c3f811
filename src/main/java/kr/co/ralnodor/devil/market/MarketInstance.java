/*
 * Lazily created single factory that builds a MarketComponent subclass chosen by the "type" field
 * of a market JSON object.
 */
package kr.co.ralnodor.devil.market;

import android.content.Context;

import kr.co.ralnodor.devil.market.chat.DevilCalendar;
import kr.co.ralnodor.devil.market.chat.DevilChat;

import org.json.JSONObject;

public class MarketInstance {
    private static MarketInstance instance = null;
    public static MarketInstance getInstance(){
        if (instance == null)
            instance = new MarketInstance();
        return instance;
    }

    public MarketComponent create(Context context, JSONObject market){
        String type = market.optString("type");
        if (type.equals("chat"))
            return new DevilChat(context, market);
        else if (type.equals("calendar"))
            return new DevilCalendar(context, market);
        else if (type.equals("kr.co.ralnodor.picker"))
            return new DevilPicker(context, market);

        // Any other or missing type falls back to the plain base component, which only runs the
        // created script.
        return new MarketComponent(context, market);
    }
}
