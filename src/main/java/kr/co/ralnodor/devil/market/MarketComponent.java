/*
 * Base class for market components, holding the component's JSON, the context, and the
 * WildCardMeta supplied by initialize. created runs the JSON's "created" script against
 * correspondData, so initialize must come first. The other lifecycle hooks do nothing unless a
 * subclass overrides them.
 */
package kr.co.ralnodor.devil.market;

import android.content.Context;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class MarketComponent {
    protected JSONObject marketJson;
    protected WildCardMeta meta;
    protected Context context;

    public MarketComponent(Context context, JSONObject marketJson){
        this.context = context;
        this.marketJson = marketJson;
    }

    public void initialize(WildCardMeta meta){
        this.meta = meta;
    }

    public void created(){
        try {
            String code = marketJson.optString("created");
            // Any error from the script call goes to DevilExceptionHandler, and the completion
            // result is ignored.
            meta.jevil.code(
                    JevilInstance.getCurrentInstance().getActivity(),
                    code, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                        @Override
                        public void complete(boolean state, String message) {
                        }
                    });
        }catch (Exception ex){
            DevilExceptionHandler.handle(ex);
        }
    }

    public void resume(){

    }

    public void pause(){

    }

    public void destory(){

    }

    public void update(Context context, JSONObject cmd){

    }
}
