/*
 * Checks the singleton player DevilSound, the foreground DevilSoundService that shows its media
 * notification, and the receiver behind a notification tap. It uses a MediaPlayer shadow that
 * keeps playback params and a local HTTP server that serves artwork. The play helper calls sound,
 * waits for a newly made player to reach STARTED, then drains the main looper until a media
 * session exists, so each check begins from a playing session. The first test walks through the
 * transport calls and the tick and completion callbacks. The second follows metadata, notification
 * buttons and command extras into the control callback, and the third covers two overlapping calls
 * and a release while artwork is still downloading.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevilSoundTest.ShadowSpeedPlayer.class)
public class DevilSoundTest {

    /** ShadowMediaPlayer leaves the native playback params out; this keeps the last ones set. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedPlayer extends ShadowMediaPlayer {
        /**
         * Starts with default params and each set replaces them, so speed() reads exactly what
         * DevilSound last asked the player for.
         */
        PlaybackParams params = new PlaybackParams();
        @Implementation protected PlaybackParams getPlaybackParams() { return params; }
        @Implementation protected void setPlaybackParams(PlaybackParams p) { params = p; }
    }

    /** A started activity that is the current one, as FirstActivity/MainActivity make themselves in onResume. */
    private static Activity currentActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JevilInstance.getCurrentInstance().setActivity(activity);
        return activity;
    }

    /** A file the shadow player knows as 10 s long. */
    private static String audioFile(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "song.mp3");
        // The bytes give the file some content; the length the shadow player reports comes from
        // the media info registered next.
        Files.write(file.toPath(), new byte[]{0x49, 0x44, 0x33});
        // The info is keyed by the data source for this path, so it applies only if the player
        // opens the same path; 10000 ms is the 10 s seen in the tick checks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(file.getPath())),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        return file.getPath();
    }

    /**
     * sound() makes and starts the player on its own thread; the main looper is left alone until then
     * (the prepared event goes to it, and the listener is set only after create), then it runs what was posted.
     */
    private static DevilSound play(Activity activity, JSONObject param) throws Exception {
        DevilSound sound = DevilSound.getInstance();
        // The old player is remembered so that the first wait ends only on a newly made player,
        // not on one left by an earlier call.
        MediaPlayer old = sound.mediaPlayer;
        sound.sound(activity, param);
        // Each wait is capped at 500 rounds of 10 ms, about 5 s; on timeout the helper returns
        // anyway and the later assertions fail.
        for (int i = 0; i < 500 && (sound.mediaPlayer == old || sound.mediaPlayer == null
                || shadowOf(sound.mediaPlayer).getState() != ShadowMediaPlayer.State.STARTED); i++) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 500 && sound.getMediaSession() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sound;
    }

    /** Where the player is once the shadow has finished the seek it was asked for. */
    private static int position(DevilSound sound) {
        shadowOf(Looper.getMainLooper()).idle();
        return sound.getCurrentInfo().optInt("currentPosition");
    }

    private static float speed(MediaPlayer player) {
        // The class-level Config installs ShadowSpeedPlayer, so the extracted shadow can be cast
        // to it.
        return ((ShadowSpeedPlayer) Shadow.extract(player)).params.getSpeed();
    }

    @Test
    public void soundPlaysALocalFileAndControlsThePlayer() throws Exception {
        Activity activity = currentActivity();
        List<String> events = new ArrayList<>();
        DevilSound sound = DevilSound.getInstance();
        sound.setCallback(() -> events.add("complete"));
        sound.setTickCallback((position, duration) -> events.add("tick " + position + "/" + duration));
        sound.speed(1.5f); // no player yet: kept until prepared

        play(activity, new JSONObject().put("url", audioFile(activity)).put("start", 2));
        ShadowMediaPlayer player = shadowOf(sound.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // A start of 2 is in seconds: the player is expected at 2000 ms right after starting.
        assertEquals(2000, sound.mediaPlayer.getCurrentPosition());
        assertEquals(1.5f, speed(sound.mediaPlayer), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second on from the 2 s start gives a single tick, with position and duration in
        // whole seconds: 3 of 10.
        assertEquals(List.of("tick 3/10"), events);

        sound.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // The playing state is reported as the strings Y and N.
        assertEquals("N", sound.getCurrentInfo().optString("playing"));
        sound.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Y", sound.getCurrentInfo().optString("playing"));
        sound.seek(5);
        assertEquals(5000, position(sound));
        sound.move(-10); // not before the start
        // From 5 s, a move of -10 would give -5 s, which is clamped to 0.
        assertEquals(0, position(sound));
        sound.move(7);
        // Moves are relative to the current position: 0 plus 7 gives 7000 ms.
        assertEquals(7000, position(sound));
        sound.speed(2f);
        assertEquals(2f, speed(sound.mediaPlayer), 0);

        // plays to the end: completion reaches the callback once, a move past the end adds nothing
        events.clear();
        // Four seconds of looper time cover the 3 s left from 7 s, so the shadow reaches the end
        // of the 10 s file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        assertEquals("complete", events.get(events.size() - 1));
        int count = events.size();
        sound.move(20);
        // The count is unchanged, so the move after completion neither ticks nor completes again.
        assertEquals(count, events.size());

        sound.release();
        // release ends the player and drops both the current info and the media session.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(sound.getCurrentInfo());
        assertNull(sound.getMediaSession());
    }

    @Test
    public void notificationServiceShowsTheSessionAndItsButtonsReachDevilSound() throws Exception {
        Bitmap art = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back to build the artwork url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // The body length is sent up front so the reader can take in the whole PNG.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Activity activity = currentActivity();
            Application app = activity.getApplication();
            DevilSdk.setNotificationIconResource(R.drawable.devil_player_play);
            List<String> calls = new ArrayList<>();
            DevilSound sound = DevilSound.getInstance();
            sound.setSoundControlCallback(new DevilSound.DevilSoundControlCallback() {
                @Override public void prev() { calls.add("prev"); }
                @Override public void next() { calls.add("next"); }
                @Override public void stop() { calls.add("stop"); }
                @Override public void resume() { calls.add("resume"); }
                @Override public void pause() { calls.add("pause"); }
                @Override public void complete() { calls.add("complete"); }
            });
            play(activity, new JSONObject().put("url", audioFile(activity)).put("title", "Song").put("artist", "Band")
                    .put("artwork", "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png")
                    .put("notification", true).put("notification_url", "https://127.0.0.1/song/3"));

            // title, artist and the artwork from the server go to the session the notification shows
            // (the shadow session keeps no metadata, so it is read from the builder the session is given)
            MediaMetadataCompat meta = sound.builder.build();
            // The artwork downloads on its own, so the metadata is rebuilt from the builder each
            // round until the album art shows up, for at most about 5 s.
            for (int i = 0; i < 500 && meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                meta = sound.builder.build();
            }
            assertEquals("Song", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            assertEquals("Band", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            // The served image is 40 pixels wide, yet the session's art is 200 wide, so the
            // artwork is expected to be scaled before it is set.
            assertEquals(200, meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth());

            // play is expected to have started DevilSoundService; the test builds the service from
            // that intent and delivers start id 1 itself.
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(DevilSoundService.class.getName(), start.getComponent().getClassName());
            DevilSoundService service = Robolectric.buildService(DevilSoundService.class, start).create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            // The notification carries this session's token, which ties the media notification to
            // the session.
            assertEquals(sound.getMediaSession().getSessionToken().getToken(),
                    notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
            // The indexes 0 to 3 used below follow this button order.
            assertEquals(List.of("Reward", "Pause", "Forward", "stop"), titles(notification));

            // a tap on the notification is a broadcast to DevilSoundReceiver, which hands notification_url to DevilLink
            assertTrue(shadowOf(notification.contentIntent).isBroadcast());
            // The saved intent is the one the broadcast would carry, and delivering it by hand
            // checks the receiver's part without a broadcast.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(DevilSoundReceiver.class.getName(), tap.getComponent().getClassName());
            new DevilSoundReceiver().onReceive(app, tap);
            assertEquals(List.of("link: https://127.0.0.1/song/3"), ShadowLog.getLogsForTag("DevilLink").stream()
                    .map(l -> l.msg).collect(Collectors.toList()));

            // the notification's own buttons; pause and play swap the middle one
            press(service, notification.actions[1]);
            assertFalse(sound.isPlaying());
            assertEquals(List.of("Reward", "Play", "Forward", "stop"), titles(shadowOf(service).getLastForegroundNotification()));
            // The middle button is taken from the newest notification, which now shows Play.
            press(service, shadowOf(service).getLastForegroundNotification().actions[1]);
            assertTrue(sound.isPlaying());
            press(service, notification.actions[0]);
            // Reward and Forward reach the callback as prev and next.
            press(service, notification.actions[2]);
            // the same through the command extra
            for (String command : new String[]{"pause", "play", "prev", "next"}) {
                // The command strings pause, play, prev and next reach the same callbacks as the
                // buttons, with play arriving as resume.
                service.onStartCommand(new Intent(app, DevilSoundService.class).putExtra("command", command), 0, 3);
            }
            // The first four calls came from the buttons and the next four from the command
            // extras.
            assertEquals(List.of("pause", "resume", "prev", "next", "pause", "resume", "prev", "next"), calls);

            MediaPlayer player = sound.mediaPlayer;
            // The stop button releases the player, drops the session and stops the service, as
            // well as calling stop on the callback.
            press(service, notification.actions[3]);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            assertNull(sound.getMediaSession());
            assertEquals(DevilSoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            service.onStartCommand(new Intent(app, DevilSoundService.class).putExtra("command", "stop"), 0, 4);
            // Indexes 8 and 9 are the stop button's call and the command's call, which still
            // reaches the callback after release.
            assertEquals(List.of("stop", "stop"), calls.subList(8, calls.size()));
        } finally {
            // The server is stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void twoQuickCallsLeaveOnlyTheLastPlayerAndAStopBeforeTheArtworkIsSafe() throws Exception {
        Activity activity = currentActivity();
        String file = audioFile(activity);
        List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // The listener runs as each player is made, and sleeping 200 ms there keeps the first
        // player unfinished when the second sound call comes in.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            try { Thread.sleep(200); } catch (InterruptedException e) { } // a slow source
        });
        DevilSound sound = DevilSound.getInstance();
        sound.sound(activity, new JSONObject().put("url", file));
        sound.sound(activity, new JSONObject().put("url", file));
        // Waits up to about 5 s for the second player to start.
        for (int i = 0; i < 500 && (players.size() < 2
                || shadowOf(players.get(1)).getState() != ShadowMediaPlayer.State.STARTED); i++) {
            Thread.sleep(10);
        }
        // The first, overtaken player is expected to be released, and the second is the current
        // one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertSame(players.get(1), sound.mediaPlayer);

        // stopped while the artwork is still on its way
        CountDownLatch stopped = new CountDownLatch(1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", exchange -> {
            // The response is held back until the test counts the latch down after release, for at
            // most 5 s.
            try { stopped.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            play(activity, new JSONObject().put("url", file)
                    .put("artwork", "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png"));
            // release happens while the artwork request is still waiting on the latch.
            sound.release();
            stopped.countDown();
            // Waiting for the art to reach the builder shows that the download still finishes
            // after release.
            for (int i = 0; i < 500 && sound.builder.build().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) == null; i++) {
                Thread.sleep(10);
            }
            // The extra pause and drain let anything posted once the art arrived run before the
            // check.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // A late artwork must not bring the session back.
            assertNull(sound.getMediaSession());
        } finally {
            server.stop(0);
        }
    }

    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            // Titles are collected as strings for the list comparisons.
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** What the system does with a notification button: starts DevilSoundService with the button's intent. */
    private static void press(DevilSoundService service, Notification.Action action) {
        // The button's pending intent is expected to target DevilSoundService, and its saved
        // intent goes to onStartCommand with start id 2, as the system would start the service.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(DevilSoundService.class.getName(), intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, 2);
    }
}
