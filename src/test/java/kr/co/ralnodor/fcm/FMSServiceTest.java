/*
 * Exercises FMSService together with a GatewayHost whose requests list shows what was sent. A new
 * token is saved to preferences and posted to the push key endpoint. A notification message posts
 * one notification on the normal channel whose tap opens FirstActivity with the message's url. A
 * data-only message posts nothing, and a later message leaves the earlier notification's
 * PendingIntent intact.
 */
package kr.co.ralnodor.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import kr.co.ralnodor.ble.GatewayHost;
import kr.co.ralnodor.template.FirstActivity;
import kr.co.ralnodor.template.core.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FMSServiceTest {

    @Test
    public void tokenIsRegisteredAndNotificationMessagesOpenFirstActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host is stopped in the finally block even if an assertion fails.
        GatewayHost host = GatewayHost.start();
        try {
            FMSService service = Robolectric.buildService(FMSService.class).create().get();
            service.onNewToken("tok-1");
            assertEquals("tok-1", app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("FCM", null));
            assertEquals(1, host.requests.size());
            Request<?> r = host.requests.get(0);
            assertEquals(Request.Method.POST, r.getMethod());
            // The token and the device's udid travel in the query string, and the request has no
            // body.
            assertEquals(Config.HOST_API + "/push/key?fcm=tok-1&udid=0123456789abcdef&os=android", r.getUrl());
            assertNull(r.getBody());

            // As the FCM host hands it over: notification keys under gcm.notification.*, data beside them.
            Bundle b = new Bundle();
            // RemoteMessage reads keys under gcm.notification. as the notification part, while url
            // is an ordinary data entry.
            b.putString("from", "1234");
            b.putString("gcm.notification.e", "1");
            b.putString("gcm.notification.title", "알림");
            b.putString("gcm.notification.body", "기저귀를 확인해주세요");
            b.putString("url", "https://b2c.carelink.example/m/pushMain.do");
            service.onMessageReceived(new RemoteMessage(b));
            List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            // The first message posts exactly one notification.
            assertEquals(1, posted.size());
            Notification n = posted.get(0);
            assertEquals("normal", n.getChannelId());
            assertEquals("알림", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The body is shown as big text.
            assertEquals("기저귀를 확인해주세요", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(FirstActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals("https://b2c.carelink.example/m/pushMain.do", tap.getStringExtra("url"));

            // Built with data only and no notification keys, so the service posts nothing and the
            // count stays at 1.
            service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").addData("url", "x").build());
            assertEquals("data-only: no notification", 1,
                    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

            // a newer message leaves the older notification's tap and url working
            b.putString("url", "https://b2c.carelink.example/m/main.do");
            service.onMessageReceived(new RemoteMessage(b));
            // Both checks hold only if the second message got its own PendingIntent rather than
            // cancelling or rewriting the first one's.
            assertFalse(shadowOf(n.contentIntent).isCanceled());
            assertEquals("https://b2c.carelink.example/m/pushMain.do", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        } finally {
            host.stop();
        }
    }
}
