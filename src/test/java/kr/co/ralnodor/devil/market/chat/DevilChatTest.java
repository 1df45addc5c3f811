/*
 * Starts a local mosquitto broker and connects a second MQTT client to it, then runs the chat
 * screen against that broker. It checks that connecting waits for resume, that retained and live
 * messages from other writers run the message script, and that the user's own messages are
 * skipped. It also checks that a room switch drops the old subscription, that the chat recovers
 * from a broker restart, and that finishing unbinds the MQTT service. startBroker and waitUntil
 * poll with short sleeps while idling the main looper, so work posted to it can run between
 * checks.
 */
package kr.co.ralnodor.devil.market.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the chat screen of json/market4c.json against a local mosquitto broker on PORT, the port
 * its mqtt_uri names.
 */
@RunWith(RobolectricTestRunner.class)
public class DevilChatTest {
    /**
     * Shared by startBroker and the outside client; a restarted broker reuses it, so the chat can
     * reconnect to the same address.
     */
    static final int PORT = 41883;

    @Test
    public void chatConnectsOnResumeAndRunsTheMessageScriptForOtherWriters() throws Exception {
        Process broker = startBroker();
        // A null persistence means this helper client keeps no message store of its own.
        MqttClient other = new MqttClient("tcp://127.0.0.1:" + PORT, MqttClient.generateClientId(), null);
        try {
            other.connect();
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric does not run bound services itself: bindService hands out the real
            // MqttService's binder
            MqttService service = Robolectric.setupService(MqttService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MqttService.class), service.onBind(new Intent()));

            WildCardConstructor.getInstance("market4c").initWithLocal(app, "market4c");
            ActivityController<DevilActivity> controller = Robolectric.buildActivity(DevilActivity.class,
                    new Intent(app, DevilActivity.class).putExtra("screen_id", "chat"));
            FlexScreen.init(controller.get());
            // Only create and start here: resume is held back, so the test can show nothing is
            // heard before it.
            DevilActivity activity = controller.create().start().get();
            assertEquals(true, activity.data.get("created"));

            // retained, so the room hands it to the chat when it subscribes after connecting
            other.publish("room4c", "/chat/other/hi".getBytes("utf-8"), 0, true);
            // The sleep and idle give any delivery time to arrive, so the missing heard key is
            // meaningful.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(activity.data.has("heard"));

            controller.resume();
            // Resuming connects the chat; the retained message arrives on subscribe and runs the
            // script once.
            waitUntil(() -> activity.data.has("heard"));
            assertEquals("room4c", activity.data.opt("room"));

            // live messages: this user's own is skipped, another writer's runs the script again
            other.publish("room4c", "/chat/me/mine".getBytes("utf-8"), 0, false);
            other.publish("room4c", "/chat/other/next".getBytes("utf-8"), 0, false);
            // After the second count, the pause and idle give a wrongly run script for the user's
            // own message the chance to show up as a third.
            waitUntil(() -> activity.data.optInt("heard") >= 2);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, activity.data.optInt("heard"));

            // another room: the old one is left, only the new one is heard
            activity.data.put("chat_room_id", "room2");
            // updateMeta applies the new chat_room_id, which moves the chat's subscription to
            // room2.
            activity.updateMeta();
            // Retained, so it reaches the chat whenever the new subscription is made, taking heard
            // from 2 to 3.
            other.publish("room2", "/chat/other/new".getBytes("utf-8"), 0, true);
            waitUntil(() -> activity.data.optInt("heard") >= 3);
            // This room4c message must not count: only the following room2 message raises heard to
            // 4, and the later pause confirms it stays there.
            other.publish("room4c", "/chat/other/old".getBytes("utf-8"), 0, false);
            other.publish("room2", "/chat/other/next".getBytes("utf-8"), 0, false);
            waitUntil(() -> activity.data.optInt("heard") >= 4);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, activity.data.optInt("heard"));

            // the broker restarts: the chat reconnects by itself and subscribes its room again
            other.disconnect();
            broker.destroy();
            // waitFor makes sure the old process has ended before a new broker starts on the same
            // port.
            broker.waitFor();
            broker = startBroker();
            other.connect();
            // Retained, so the chat gets it once it has reconnected and resubscribed on its own,
            // bringing heard to 5.
            other.publish("room2", "/chat/other/back".getBytes("utf-8"), 0, true);
            waitUntil(() -> activity.data.optInt("heard") >= 5);
            assertEquals(5, activity.data.optInt("heard"));

            // finishing unbinds the client's service
            assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
            activity.finish();
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        } finally {
            // The finally block stops the helper client and the broker process even when an
            // assertion fails.
            if (other.isConnected()) other.disconnect();
            other.close();
            broker.destroy();
            broker.waitFor();
        }
    }

    static Process startBroker() throws Exception {
        // Broker output is merged and discarded, so the process never blocks on an unread pipe.
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The broker counts as ready once a TCP connection to the port succeeds; each refused
        // attempt returns false and the loop tries again.
        waitUntil(() -> {
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        return broker;
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 250 tries, 20 ms apart, which is about five seconds. When time runs out it
        // returns quietly, leaving the caller's own assertion to report the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
