/*
 * Builds notifications that open MainActivity when tapped, both on the "Ble Scan" channel: one for
 * the ongoing service, which is only returned, and a warning, which is also posted. Both build
 * methods register the channel first on Android 8.0 and later, because a notification aimed at a
 * channel that does not exist is not shown there. The warning always goes out under the warning
 * id, so cancelWarn, or cancelNotification with that id, removes it, and each new warning replaces
 * the one before.
 */
package kr.co.ralnodor.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import kr.co.ralnodor.template.MainActivity;
import kr.co.ralnodor.template.R;

public class NotificationMaster {

    /**
     * Holds only the manager fetched by the most recent cancel call; both cancel methods fetch it
     * again from their Context before using it.
     */
    private NotificationManagerCompat mNotificationManager;
    /**
     * Each id is also used as a PendingIntent request code, so the two click intents, otherwise
     * identical, remain separate PendingIntents.
     */
    public static final int HYGERA_MAIN_SERVICE_NOTI_ID = 98765;
    public static final int HYGERA_MAIN_SERVICE_WARN_ID = 98766;

    /**
     * The notification is returned without being posted; showing it, for example as a foreground
     * service notification, is left to the caller.
     */
    public Notification createForegroundNotification(Context context) {
        // 1. 알림 채널 만들기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Ble Scan",
                    "Ble Scan",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Ble Scan");

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Registering a channel id that already exists does not create a second channel, so
            // repeating this on every build still leaves one channel.
            notificationManager.createNotificationChannel(channel);
        }

        // 2. 알림 클릭 시 실행될 Intent 만들기
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                HYGERA_MAIN_SERVICE_NOTI_ID,
                notificationIntent, 0);

        // 3. 알림 만들기
        return new NotificationCompat.Builder(context, "Ble Scan")
                .setContentTitle("하이제라 서비스")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("하이제라 기저귀 서비스 중..")
                .setContentIntent(pendingIntent)
                .build();
    }

    public Notification warning(Context context, String message) {
        // 1. 알림 채널 만들기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Ble Scan",
                    "Ble Scan",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Ble Scan");

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // 2. 알림 클릭 시 실행될 Intent 만들기
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                HYGERA_MAIN_SERVICE_WARN_ID,
                notificationIntent, 0);

        // 3. 알림 만들기
        Notification notification = new NotificationCompat.Builder(context, "Ble Scan")
                .setContentTitle("하이제라 서비스")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting under the fixed warning id replaces any warning still on screen instead of
        // stacking a new one.
        notificationManager.notify(HYGERA_MAIN_SERVICE_WARN_ID, notification);
        return notification;
    }

    public void cancelNotification(Context context, int notiId) {
        mNotificationManager = NotificationManagerCompat.from(context);
        mNotificationManager.cancel(notiId);
    }

    public void cancelWarn(Context context) {
        mNotificationManager = NotificationManagerCompat.from(context);
        mNotificationManager.cancel(HYGERA_MAIN_SERVICE_WARN_ID);
    }
}
