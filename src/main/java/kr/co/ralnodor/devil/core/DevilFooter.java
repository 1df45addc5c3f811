/*
 * Builds a footer block inside this layout through WildCardConstructor and keeps the root block's
 * meta, so the activity can later give it new data and re-render it. setFooterBlock must run
 * before setData, update or getMeta, because meta stays null until then. Each setFooterBlock call
 * constructs the block again with the given callback and applies rules with its data.
 */
package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;

import org.json.JSONObject;

public class DevilFooter extends WildCardFrameLayout {
    Context context;
    Activity activity;
    JSONObject block;
    View view;
    boolean inited;


    public DevilFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DevilFooter(Context context) {
        super(context);
        this.context = context;
    }

    public void setFooterBlock(Activity activity, JSONObject block, WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorCallback, JSONObject data) {
        this.activity  = activity;
        this.block = block;
        this.inited = false;
        view = (WildCardFrameLayout) WildCardConstructor.constructLayer(activity, this, block, wildCardConstructorCallback);
        // The built root view carries its meta as the R.id.wcMeta tag.
        meta = (WildCardMeta) view.getTag(R.id.wcMeta);
        WildCardConstructor.applyRule(activity, view,data);


    }

    WildCardMeta meta;

    public void setData(JSONObject data){
        meta.correspondData = data;
    }

    public void update(){
        meta.update(activity);
    }

    public WildCardMeta getMeta() {
        return meta;
    }
}
