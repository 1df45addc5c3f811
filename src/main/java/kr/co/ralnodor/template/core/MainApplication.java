package kr.co.ralnodor.template.core;

import android.app.Application;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardImageView;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.lang.Lang;
import kr.co.ralnodor.template.FirstActivity;
import kr.co.ralnodor.template.R;
import kr.co.ralnodor.volley.VolleyImageLoader;

/**
 * The process start: App.init must run before anything reaches App.getInstance, which the scan
 * service and the push service do without going through FirstActivity.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This has to come first: VolleyInstance builds its queue from App.getContext, and the
        // loader registered next sends through that queue.
        App.init(getApplicationContext());
        // From here on, network images and the SDK's HTTP calls go through Volley.
        WildCardConstructor.setOnNetworkImageCall(WildCardImageView.class, new VolleyImageLoader());
        DevilSdk.init(getApplicationContext());
        // The SDK's screens go back to the app's start when no project is loaded, and its sound
        // notification needs an icon.
        DevilSdk.setFirstActivity(FirstActivity.class);
        DevilSdk.setNotificationIconResource(R.mipmap.ic_launcher);
        // The SDK's texts are shown in the device language where assets/lang.json has it.
        Lang.init(getApplicationContext());
        WildCardConstructor.setTextTranslater(new WildCardConstructor.TextTranslater() {
            @Override
            public String trans(String text) {
                return Lang.trans(text);
            }
        });
    }
}
