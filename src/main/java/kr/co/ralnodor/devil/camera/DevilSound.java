/*
 * Plays one audio URL at a time through a shared MediaPlayer and mirrors it to a media session,
 * for lock-screen and headset controls, with an optional foreground notification service. sound
 * releases the earlier state and copies the parameters into currentInfo. Then, on a background
 * thread, it creates and starts the player under a lock, and posts session setup, the notification
 * and a one-second tick loop back to the main thread. Media keys and audio-focus changes route
 * into pause, resume, release and move. These update currentInfo's "playing" flag and the session
 * state, and forward to the control callback and the notification service.
 */
package kr.co.ralnodor.devil.camera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.URL;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

/**
 * Registered as the audio-focus listener in registPlayerControllerLockScreen, so focus changes
 * from the system drive pause and resume here.
 */
public class DevilSound implements AudioManager.OnAudioFocusChangeListener{
    /**
     * Copy of the last sound parameters plus a "playing" flag of "Y" or "N". getCurrentInfo adds
     * position and duration to it, and release sets it to null.
     */
    JSONObject currentInfo;

    public interface  DevilSoundCallback {
        void onComplete();
    }

    public interface DevilSoundTickCallback {
        /**
         * Both values are whole seconds, because tick divides the millisecond figures by 1000.
         */
        void onTick(int currentPosition, int duration);
    }

    public interface DevilSoundControlCallback {
        void prev();
        void next();
        void stop();
        void resume();
        void pause();
        void complete();
    }

    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private static DevilSound instance;
    MediaPlayer mediaPlayer;
    Context context;
    DevilSoundTickCallback tickCallback;
    DevilSoundCallback callback;
    DevilSoundControlCallback controlCallback;
    /**
     * Set only when a transient focus loss paused a player that was running. Regaining focus
     * therefore resumes only in that case.
     */
    boolean loss_playing = false;
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Bound to the main looper, so every tick callback runs on the main thread.
     */
    Handler tickHandler = new Handler(Looper.getMainLooper());
    public static DevilSound getInstance() {
        if(instance == null)
            instance = new DevilSound();

        return instance;
    }

    /**
     * Position and duration, in milliseconds, are written into currentInfo itself on each call.
     * The returned object is that same shared instance, and it is null when nothing has been
     * played or after release.
     */
    public JSONObject getCurrentInfo() {
        try {
            if (currentInfo != null && mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                currentInfo.put("currentPosition", currentPosition);
                currentInfo.put("duration", duration);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return currentInfo;
    }

    public void sound(final Activity activity,final JSONObject param) {
        try {
            // Runs on the calling thread before the worker starts. It drops currentInfo, the media
            // session, the prepared flag and the notification service.
            release();
            context = activity.getApplicationContext();
            // Copying through toString keeps the later "playing", position and duration writes off
            // the caller's own object.
            currentInfo = new JSONObject(param.toString());
            currentInfo.put("playing", "Y");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // one call at a time: a later call waits, then stops and releases the player made before it
                    synchronized (DevilSound.this) {
                        try {
                            String url = param.optString("url");

                            if(mediaPlayer != null) {
                                try {
                                    // The completion listener is detached first, so the outgoing
                                    // player can no longer report completion.
                                    mediaPlayer.setOnCompletionListener(null);
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }catch (Exception e) {

                                }finally {
                                    // The field is cleared even when stop throws, for instance
                                    // with IllegalStateException from a player that is already
                                    // released.
                                    mediaPlayer = null;
                                }
                            }
                            // MediaPlayer.create returns a player that is already prepared, or
                            // null on failure. With null, the next line throws and the outer catch
                            // prints it.
                            mediaPlayer = MediaPlayer.create(activity, Uri.parse(url));

                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    try {
                                        if(param.has("start")) {
                                            // "start" is given in seconds, so 90 seeks to 90000
                                            // ms.
                                            mp.seekTo(param.optInt("start") * 1000);
                                        }
                                        // prepared is what lets speed apply at once. A speed
                                        // reserved before this point is applied here and then
                                        // cleared.
                                        prepared = true;
                                        if(reservedSoundSpeed != -1) {
                                            speed(reservedSoundSpeed);
                                        }
                                        updatePlaybackState();
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // Both natural completion and move past the end come through
                                    // completeCallbackIf, which reports only once per player.
                                    completeCallbackIf(mp);
                                }
                            });

                            mediaPlayer.start();

                            // Session setup, the notification and the tick loop are posted to the
                            // main looper, after the player has started on this worker thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    registPlayerControllerLockScreen(activity.getApplicationContext(), param);

                                    boolean notificationUse = param.optBoolean("notification", false);
                                    if (notificationUse) {
                                        constructPlayNotification(context);
                                    }
                                    tick();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player whose completion was last reported. A second report for that same player is
     * skipped, while a new player is reported again.
     */
    MediaPlayer recentMediaPlayerCompleteCalled;
    public void completeCallbackIf(MediaPlayer mp) {
        try {
            // Clearing tickCallback ends the tick loop at its next run, because tick only
            // reschedules while a callback is set.
            tickCallback = null;

            if(recentMediaPlayerCompleteCalled != mp) {
                recentMediaPlayerCompleteCalled = mp;
                if(callback != null) {
                    callback.onComplete();
                }
                controlCallbackComplete();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // A permanent loss pauses without setting loss_playing, so a later gain does not
            // resume playback.
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //잠시동안 소리를 멈춰야 할때
                if(isPlaying()) {
                    loss_playing = true;
                    pause();
                }
                break;
            // A duckable loss also pauses without the flag, so playback stays paused after focus
            // returns.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                //전에 잃었던 AUDIO_FOCUS를 다시 얻게 될 때
                if(loss_playing) {
                    loss_playing = false;
                    resume();
                }
                break;

        }
    }
    private MediaSessionCompat mediaSession;
    private MediaBrowserService service;
    MediaMetadataCompat.Builder builder;

    public void registPlayerControllerLockScreen(final Context context, JSONObject param) {
        AudioManager audioSessionManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Passing this object here is what routes focus changes to onAudioFocusChange.
        audioSessionManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);

        MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                String intentAction = mediaButtonEvent.getAction();
                if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event == null) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }

                    int keycode = event.getKeyCode();
                    int action = event.getAction();
                    long eventtime = event.getEventTime();

                    // Only the first key-down acts. Repeats and key-ups are ignored, so holding a
                    // key toggles just once.
                    if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                        switch (keycode) {
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                pause();
                                updatePlaybackState();
                                controlCallbackPause();
                                sendIntentToService("pause");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                resume();
                                updatePlaybackState();
                                controlCallbackResume();
                                sendIntentToService("resume");
                                break;
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            // The headset hook and play/pause keys toggle on the current state,
                            // then publish the new state once after either branch.
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                if (isPlaying()) {
                                    pause();
                                    controlCallbackPause();
                                    sendIntentToService("pause");

                                } else {
                                    resume();
                                    controlCallbackResume();
                                    sendIntentToService("resume");
                                }
                                updatePlaybackState();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                // The stop key releases the player, the session and the
                                // notification through release.
                                release();
                                controlCallbackStop();
                                sendIntentToService("stop");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                // Next and previous jump 15 seconds forward or back within the
                                // current sound, then tell the control callback.
                                move(15);
                                if(controlCallback != null) {
                                    controlCallback.next();
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                move(-15);
                                if(controlCallback != null) {
                                    controlCallback.prev();
                                }
                                break;
                        }
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                AudioManager audioSessionManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                AudioAttributes attr = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                // Transport play only republishes the playback state; it does not start the
                // player.
                updatePlaybackState();
            }

            @Override
            public void onStop() {
                AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                // Gives up audio focus and deactivates the session, but leaves the player as it
                // is.
                audiomanager.abandonAudioFocus(DevilSound.this);
                mediaSession.setActive(false);
            }

            @Override
            public void onPause() {
                // onPause: 미디어 재생중인 상태(STATE_PLAYING)에서 일시정지 상태(STATE_PAUSED)로 전환될 때 호출
                AudioManager audioSessionManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                updatePlaybackState();
            }
        };

        ComponentName mediaButtonReceiver = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
        Intent mediaButtonIntent =  new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        // Tying the session to the MediaButtonReceiver component lets media-button intents reach
        // this callback.
        mediaSession = new MediaSessionCompat(context.getApplicationContext(), "DevilSession", mediaButtonReceiver, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(callback);
        mediaSession.setActive(true);

        builder = new MediaMetadataCompat.Builder();

        if(param.has("title"))
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,param.optString("title"));
        if(param.has("artist"))
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,param.optString("artist"));

        // The artwork is fetched and scaled to 200×200 off the main thread, then stored in the
        // shared builder. Later metadata builds therefore include it as well.
        if(param.has("artwork")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String artUrl = param.optString("artwork");
                        InputStream stream = (InputStream) FirebasePerfUrlConnection.getContent(new URL(artUrl));
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        bitmap = Bitmap.createScaledBitmap(bitmap, 200 , 200, false);

                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // playback may have been stopped before the artwork came
                                if(mediaSession != null)
                                    mediaSession.setMetadata(builder.build());
                            }
                        });
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }


        // Zero until updatePlaybackState writes the player's real duration into the same builder.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0);

        updatePlaybackState();
    }

    /**
     * Does nothing without a session. Otherwise it publishes PLAYING or PAUSED, taken from
     * isPlaying, with the current position at speed 1.0, then rewrites the duration into the
     * metadata. It is called after each play, pause and prepare change.
     */
    public void updatePlaybackState() {
        if(mediaSession != null) {
            Log.i("DevilSound", "updatePlaybackState");
            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_STOP |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SEEK_TO
                    )
                    .setState((isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED), mediaPlayer.getCurrentPosition(), 1.0f)
                    .build();
            mediaSession.setPlaybackState(state);

            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration());
            mediaSession.setMetadata(builder.build());

        }
    }

    /**
     * Schedules one check a second later. Each run reports seconds and reschedules only while the
     * player plays and a tick callback is set. For example, position 65400 ms and duration 180000
     * ms give onTick(65, 180). Pausing or clearing the callback ends the loop, and resume or
     * setTickCallback starts it again.
     */
    public void tick() {
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        if (tickCallback != null) {
                            tickCallback.onTick(getInstance().mediaPlayer.getCurrentPosition()/1000, getInstance().mediaPlayer.getDuration()/1000);
                            tick();
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    public void release() {
        currentInfo = null;
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
        if(mediaSession != null) {
            mediaSession.setPlaybackState(null);
            mediaSession.release();
            mediaSession = null;
        }
        // With prepared false, a speed set before the next player is ready gets reserved instead
        // of applied.
        prepared = false;
        // Uses the application context saved by the last sound call to stop the notification
        // service.
        hidePlayNotification(context);
    }

    public void pause() {
        try {
            if(mediaPlayer != null) {
                if(mediaPlayer.isPlaying())
                    mediaPlayer.pause();
            }
            if(currentInfo != null) {
                // The "playing" flag is set to "N" even when no player exists, so currentInfo
                // matches what the session is told.
                currentInfo.put("playing", "N");
            }
            updatePlaybackState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resume() {
        try {

            if(mediaPlayer != null) {
                // Starting a paused player continues from its position. tick restarts the loop
                // that stopped while it was paused.
                mediaPlayer.start();
            }
            if(currentInfo != null) {
                currentInfo.put("playing", "Y");
            }

            updatePlaybackState();
            tick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 means no speed is waiting to be applied.
     */
    float reservedSoundSpeed = -1;
    boolean prepared = false;
    /**
     * Below Android M nothing happens, since setPlaybackParams needs that level. speed(1.5f)
     * called before prepare stores 1.5, which onPrepared applies before resetting this field to
     * -1.
     */
    public void speed(float speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(mediaPlayer != null && prepared) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                reservedSoundSpeed = -1;
            }else {
                reservedSoundSpeed = speed;
            }
        }
    }

    /**
     * The offset is relative and the result is clamped at 0. Going past the end counts as
     * completion instead of a seek. For example, position 170000 ms and duration 180000 ms with
     * move(15) give 185000, which is over the duration, so completion fires.
     */
    public void move(int seconds) {
        if(mediaPlayer != null) {
            int pos = mediaPlayer.getCurrentPosition() + (seconds*1000);

            if(pos < 0) {
                pos = 0;
            }

            if(pos > mediaPlayer.getDuration()) {
                completeCallbackIf(mediaPlayer);
            }else {
                mediaPlayer.seekTo(pos);
            }
        }
    }

    public void seek(int sec) {
        if(mediaPlayer != null) {
            // Unlike move, the target here is an absolute position in seconds, with no clamping or
            // end check.
            mediaPlayer.seekTo(sec * 1000);
        }
    }

    /**
     * Returns false when there is no player, or when isPlaying throws IllegalStateException in the
     * player's current state.
     */
    public boolean isPlaying() {
        boolean playing = false;
        try {
            if(mediaPlayer!=null) {
                playing =mediaPlayer.isPlaying();
            }
        } catch (IllegalStateException e) {
        }

        return playing;
    }

    public void hidePlayNotification(Context context) {
        try {
            context.stopService(new Intent(context, DevilSoundService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void constructPlayNotification(Context context) {
        try {
            Intent intent = new Intent(context, DevilSoundService.class);
            // notification_url is passed to the service as its "url" extra only when it is
            // present.
            String notificationUrl = currentInfo.optString("notification_url", null);
            if(notificationUrl != null) {
                intent.putExtra("url", notificationUrl);
            }
            context.startForegroundService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendIntentToService(String command) {
        try {
            // Commands such as "pause", "resume" and "stop" are sent only when the current
            // parameters turned the notification on.
            if(currentInfo != null && currentInfo.optBoolean("notification", false)) {
                Intent intent = new Intent(context, DevilSoundService.class);
                intent.putExtra("command", command);
                context.startForegroundService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of these helpers does nothing while no control callback is set.
     */
    public void controlCallbackPrev() {
        if(controlCallback != null) {
            controlCallback.prev();
        }
    }
    public void controlCallbackNext() {
        if(controlCallback != null) {
            controlCallback.next();
        }
    }
    public void controlCallbackStop() {
        if(controlCallback != null) {
            controlCallback.stop();
        }
    }
    public void controlCallbackResume() {
        if(controlCallback != null) {
            controlCallback.resume();
        }
    }
    public void controlCallbackPause() {
        if(controlCallback != null) {
            controlCallback.pause();
        }
    }
    public void controlCallbackComplete() {
        if(controlCallback != null) {
            controlCallback.complete();
        }
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public void setCallback(DevilSoundCallback callback) {
        this.callback = callback;
    }

    /**
     * A non-null callback set during playback starts the tick loop at once. Setting null lets the
     * loop end at its next run.
     */
    public void setTickCallback(DevilSoundTickCallback tickCallback) {
        this.tickCallback = tickCallback;
        if(tickCallback != null) {
            if(isPlaying())
                tick();
        }
    }

    public void setSoundControlCallback(DevilSoundControlCallback controlCallback) {
        this.controlCallback = controlCallback;
    }
}
