/*
 * Handles broadcasts whose action is the DevilSound action by handing their "url" extra to
 * DevilLink's standard URL processing; it ignores all other actions.
 */
package kr.co.ralnodor.devil.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.ralnodor.devil.core.link.DevilLink;

public class DevilSoundReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("kr.co.ralnodor.devil.action.DevilSound".equals(action)) {
            String link = intent.getStringExtra("url");
            DevilLink.getInstance().standardUrlProcess(link);
        }
    }
}
