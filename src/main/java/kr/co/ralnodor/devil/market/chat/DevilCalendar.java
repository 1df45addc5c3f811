/*
 * Calendar component that adds no behavior beyond what MarketComponent provides.
 */
package kr.co.ralnodor.devil.market.chat;

import android.content.Context;

import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONObject;

public class DevilCalendar extends MarketComponent {
    public DevilCalendar(Context context, JSONObject marketJson) {
        super(context, marketJson);
    }
}
