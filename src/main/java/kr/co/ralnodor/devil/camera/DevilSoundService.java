/*
 * Runs a started, unbound service that shows a media-style foreground notification for DevilSound
 * playback and turns notification buttons and "command" extras into calls on the DevilSound
 * singleton. Every start intent passes through handleIntent. A bare intent records the url and
 * builds the notification, play and pause change playback and then rebuild it, prev and next only
 * fire callbacks, and stop releases the player. The buttons are PendingIntents aimed back at this
 * service, so each tap re-enters onStartCommand with its action string.
 */
package kr.co.ralnodor.devil.camera;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilSdk;

public class DevilSoundService extends Service {

    /**
     * Set only by an intent with neither action nor command; later play/pause rebuilds reuse it,
     * so it stays null if no such intent ever arrived.
     */
    String notification_url = null;

    /**
     * Action strings carried by the notification buttons; handleIntent compares them ignoring
     * case.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_STOP = "action_stop";

    public DevilSoundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getApplicationContext();
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app's task away ends the service, which also removes its foreground
        // notification.
        stopSelf();
    }


    /**
     * Rebuilt from scratch on every createNotification call; only the latest builder is kept.
     */
    NotificationCompat.Builder notifictaionBuilder;
    /**
     * Only on API 26 and later does this build and post anything. Every call posts under
     * foreground id 1, so it replaces the earlier notification rather than adding one. Exceptions,
     * for example a missing media session, are printed and swallowed, which leaves the previous
     * notification in place.
     */
    public void createNotification(Context context, String url) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel("devil_sound", "Devil Sound Notification", importance);
                channel.setDescription("Sound Play Status");
                channel.setSound(null, null);
                // Importance is lowered to LOW before the channel is registered, so updates arrive
                // without sound or a heads-up popup.
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }


            Intent intentContent = new Intent(context, DevilSoundReceiver.class);
            intentContent.setAction("kr.co.ralnodor.devil.action.DevilSound");
            intentContent.putExtra("url", url);
            // Request code 0 plus FLAG_UPDATE_CURRENT makes the existing broadcast PendingIntent
            // take the newest url; it serves as both the tap target and the MediaStyle cancel
            // intent.
            PendingIntent pintContent = PendingIntent.getBroadcast(context, 0, intentContent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The compact view's indices 0, 1, 2 follow the order in which actions are added:
                // previous, play/pause, next. The stop button, at index 3, shows only when
                // expanded. The progress bar is indeterminate, so its 1000 and 30 are not drawn.
                notifictaionBuilder = new NotificationCompat.Builder(context, "devil_sound")
                        .setSmallIcon(DevilSdk.getNotificationIconResource())
                        .setColorized(true).setColor(Color.RED)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(DevilSound.getInstance().getMediaSession().getSessionToken()).setShowActionsInCompactView(0, 1, 2).setCancelButtonIntent(pintContent))
                        .setContentIntent(pintContent)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false)
                        .setSound(null)
                        .setProgress(1000, 30, true)
                ;

                notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_prev, "Reward", ACTION_PREVIOUS));

                // The middle button reflects the state at build time: while playing it sends
                // ACTION_PAUSE, otherwise ACTION_PLAY.
                if(DevilSound.getInstance().isPlaying()) {
                    notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_pause, "Pause", ACTION_PAUSE));
                }
                else {
                    notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_play, "Play", ACTION_PLAY));
                }

                notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_next, "Forward", ACTION_NEXT));
                notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_close, "stop", ACTION_STOP));

                startForeground(1, notifictaionBuilder.build());
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each button restarts this service with its action. All share request code 1, but their
     * actions differ, so Android keeps them as separate PendingIntents instead of merging them.
     */
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), DevilSoundService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }



    // 노티의 버튼이나 기타 intent 의 성격을 판단하여 처리합니다.
    private void handleIntent(Intent intent) {
        // a sticky restart delivers a null intent
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        String command = intent.getStringExtra("command");
        if(action == null) {
            action = "";
        }

        // A command extra takes precedence, so only an intent with no action and no command counts
        // as the initial setup.
        if(action.equals("") && command == null) {
            notification_url = intent.getStringExtra("url");
            createNotification(getApplicationContext(), notification_url);
        }
        else if (action.equalsIgnoreCase(ACTION_PLAY) || "play".equals(command) || "resume".equals(command)) {
            DevilSound.getInstance().resume();
            DevilSound.getInstance().controlCallbackResume();
            createNotification(getApplicationContext(), notification_url);
        }
        else if (action.equalsIgnoreCase(ACTION_PAUSE) || "pause".equals(command)) {
            DevilSound.getInstance().pause();
            DevilSound.getInstance().controlCallbackPause();
            createNotification(getApplicationContext(), notification_url);
        }
        else if (action.equalsIgnoreCase(ACTION_FAST_FORWARD) || action.equalsIgnoreCase(ACTION_REWIND)) {
            // fast forward and rewind are ignored
        }
        else if (action.equalsIgnoreCase(ACTION_PREVIOUS) || "prev".equals(command)) {
            // Previous and next leave the player alone and only notify listeners; the notification
            // is not rebuilt.
            DevilSound.getInstance().controlCallbackPrev();
        }
        else if (action.equalsIgnoreCase(ACTION_NEXT) || "next".equals(command)) {
            DevilSound.getInstance().controlCallbackNext();
        }
        else if (action.equalsIgnoreCase(ACTION_STOP) || "stop".equals(command)) {
            // The player is released before listeners hear of the stop; the service itself keeps
            // running and its notification is not touched here.
            DevilSound.getInstance().release();
            DevilSound.getInstance().controlCallbackStop();
        }
    }

}
