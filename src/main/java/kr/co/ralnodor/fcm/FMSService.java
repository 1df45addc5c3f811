/*
 * Receives Firebase Cloud Messaging events. It registers refreshed push tokens through the App
 * singleton and turns messages that carry a notification payload into system notifications. Each
 * notification opens FirstActivity in a fresh task, passing the message's "url" data value as an
 * extra. On Android 8 and later, the "normal" channel is created before each notification is
 * posted.
 */
package kr.co.ralnodor.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.co.ralnodor.template.FirstActivity;
import kr.co.ralnodor.template.R;
import kr.co.ralnodor.template.core.App;

public class FMSService extends FirebaseMessagingService {
    public static final String TAG = "FMSService";

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("Service", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Service", "onDestroy");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Every new token is passed to the app and registered with the server, so the server can
        // address this device.
        App.getInstance().savePushToken(token);
        App.getInstance().sendPush();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages are only logged; a notification is built only when the message has a
        // notification payload.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The id is a random number from 0 to 9999, and it serves both as the notification id
            // and as the PendingIntent request code. The url comes from the data map and is null
            // when absent.
            sendNotification(
                    (int) (Math.random() * 10000),
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getData().get("url")
            );
        }
    }


    private void sendNotification(int id, String title, String text, String url) {
        Intent intent = new Intent(getApplicationContext(), FirstActivity.class);
        // These flags clear any existing task, so tapping the notification restarts the app at
        // FirstActivity with the url extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", url);
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and url; FLAG_CANCEL_CURRENT replaces only one with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // 오레오 이상일 경우
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "normal";
            String channelName = "기본 알림";
            String channelDescription = "기본 알림 메세지를 받는 채널 입니다.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Creating a channel whose id already exists leaves its importance as the user set it,
            // so calling this on every notification is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The channel id passed here must match the one created above; Android 8 and later do not
        // show notifications posted to a channel that does not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "normal")

                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(id, builder.build());
    }
}
