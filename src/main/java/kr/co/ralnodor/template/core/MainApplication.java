package kr.co.ralnodor.template.core;

import android.app.Application;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardImageView;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.volley.VolleyImageLoader;

/**
 * The process start: App.init must run before anything reaches App.getInstance, which the scan
 * service and the push service do without going through FirstActivity.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        App.init(getApplicationContext());
        WildCardConstructor.setOnNetworkImageCall(WildCardImageView.class, new VolleyImageLoader());
        DevilSdk.init(getApplicationContext());
    }
}
